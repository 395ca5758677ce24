package com.brirolio.misclib;

/**
 * One row of a list (ListAdapter): obj is the row payload, a Waypoint for the POI list.
 */
public class Liste
{
    public Object obj;

    public Liste()
    {
    }
}
