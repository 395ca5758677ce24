/*
 * Plain holder for a route's best map centre and zoom.
 */
package com.brirolio.maplib;

/**
 * Best view of a route: centre and zoom (also the smallest zoom the map accepts for it).
 */
public class Optim
{
    public double optilat;
    public double optilon;
    public float optizoom;
}
