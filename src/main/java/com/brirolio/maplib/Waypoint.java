/*
 * Holds one route point with its text, media and link, and decides from the link whether the point
 * opens another route. toloadgpx is the single test that hasgpx and immediategpx build on.
 * distance measures from a device location with the haversine formula.
 */
package com.brirolio.maplib;

import android.graphics.Bitmap;
import android.location.Location;

import com.brirolio.misclib.Misc;

/**
 * A point of a route: a <wpt> (point of interest) or a <trkpt> (point of a line).
 * link forms: "CODE@..." = route fetched by code (toloadgpx), "name.gpx" = route shipped as name.zip,
 * anything else = a key for the game (typeinfo 9).
 */
public class Waypoint
{
    /**
     * Shared by all points; this class never writes it.
     */
    public static Location currentlocation = null;

    public double latitude, longitude, altitude, distance;
    public String name;
    public String desc;
    public String image;
    public String picto;
    public String type;
    public String link;
    public int typeinfo;
    public int etape;
    public boolean alreadyseen = false;

    public boolean hascomment()
    {
        // An image alone is enough for a page, even when desc is null or empty.
        return ((desc != null) && (desc.length() > 0)) || (image != null);
    }

    public Bitmap displaypicto(GPX gpx)
    {
        if(picto == null)
            return (null);
        return (Misc.loadbitmap(gpx.GPXfindfile(picto)));
    }

    // parcours à charger : "CODE@?", "CODE@code/tol/file.gpx" ou "file.gpx" (stocké ou dans les assets)
    public String toloadgpx()
    {
        // Only the .gpx suffix is matched case-insensitively; "CODE@" must match exactly, so
        // "code@x" is not a route link.
        if((link != null) && (link.startsWith("CODE@") || link.toLowerCase().endsWith(".gpx")))
            return (link);
        return (null);
    }

    // un point sans page qui mène à un parcours l'ouvre tout de suite
    public String immediategpx()
    {
        // A route link on a point that has a page returns null, so the page is shown instead of
        // opening the route directly.
        if((toloadgpx() != null) && (hascomment() == false))
            return (link);
        return (null);
    }

    public boolean hasgpx()
    {
        return (toloadgpx() != null);
    }

    public double distance(Location location)
    {
        return (dist(latitude, longitude, location.getLatitude(), location.getLongitude()));
    }

    // haversine, en mètres
    static double dist(double lat1, double lon1, double lat2, double lon2)
    {
        double dlat = Math.toRadians(lat2 - lat1);
        double dlon = Math.toRadians(lon2 - lon1);
        // a is the squared half-chord. For two points one degree of latitude apart on the same
        // meridian, the result is about 111195 m on the 6371 km sphere.
        double a = Math.sin(dlat/2)*Math.sin(dlat/2) + Math.cos(Math.toRadians(lat1))*Math.cos(Math.toRadians(lat2))*Math.sin(dlon/2)*Math.sin(dlon/2);
        return (6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }
}
