/*
 * Plain holder for the ordered points of one track segment.
 */
package com.brirolio.maplib;

/**
 * One <trkseg>: its points in order, distance increasing (null when it has none).
 */
public class Segment
{
    public Waypoint[] wpt;
}
