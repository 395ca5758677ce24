/*
 * Plain holder for the segments of one route track.
 */
package com.brirolio.maplib;

/**
 * One <trk> of a route: its segments in file order (null when it has none).
 */
public class Track
{
    public Segment[] seg;
}
