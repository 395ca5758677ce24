/*
 * Builds routes from GPX text held in memory, with no file or network, and checks the GPX and
 * Waypoint methods the walk uses. load wraps a body in a gpx element, sets it on datagpx and calls
 * GPXload and diesefiltre before any query. ROUTE holds four points of different kinds, a #Credits
 * page and a track of two lines, and the tests assert exact distances from their coordinates.
 */
package com.brirolio.maplib;

import android.location.Location;

import com.brirolio.misclib.Liste;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The rules the walk rests on, over a small route read as the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class GPXTest
{
    /**
     * Numbers print as Java doubles, so 45.0003 stays 45.0003, and more goes in unescaped.
     */
    static String wpt(double lat, double lon, String name, String more)
    {
        return "<wpt lat=\"" + lat + "\" lon=\"" + lon + "\"><name>" + name + "</name>" + more + "</wpt>";
    }

    static GPX load(String body)
    {
        // No context and no file: the text is set directly on datagpx before parsing.
        GPX g = new GPX(null);
        g.datagpx = "<gpx version=\"1.1\">" + body + "</gpx>";
        g.GPXload(null);
        g.diesefiltre();
        return g;
    }

    static Location at(double lat, double lon)
    {
        Location l = new Location("");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    // 0.0001 degree of latitude is 11.12 m
    static final String ROUTE = wpt(45.0, 6.0, "A", "<desc>a</desc><type>t1</type>")
            + wpt(45.0003, 6.0, "D", "<desc>d</desc><type>t2</type>")
            + wpt(45.01, 6.0, "F", "<desc>f</desc><extensions><typeinfo>1</typeinfo></extensions>")
            + wpt(45.02, 6.0, "G", "<desc>g</desc><link href=\"seq1\"/><extensions><typeinfo>9</typeinfo></extensions>")
            + wpt(45.03, 6.0, "#Credits", "<desc>c</desc>")
            + "<trk><trkseg><trkpt lat=\"45.0\" lon=\"6.0\"><ele>100</ele><name>L1</name></trkpt><trkpt lat=\"45.001\" lon=\"6.0\"><ele>110</ele></trkpt></trkseg>"
            + "<trkseg><trkpt lat=\"45.001\" lon=\"6.0\"><name>L2</name></trkpt><trkpt lat=\"45.001\" lon=\"6.001\"/><trkpt lat=\"45.002\" lon=\"6.001\"/></trkseg></trk>";

    /** nearpoint: within 35 m, kept while near even when another is nearer; never typeinfo 1, game points without game, pages. */
    @Test
    public void nearpoint()
    {
        GPX g = load(ROUTE);
        assertNull(g.nearpoint(at(44.999, 6.0), 35));                 // 111 m
        Waypoint a = g.nearpoint(at(45.0001, 6.0), 35);
        assertEquals("A", a.name);
        assertSame(a, g.nearpoint(at(45.00028, 6.0), 35));            // 31 m from A, 2 m from D
        assertEquals("D", g.nearpoint(at(45.00045, 6.0), 35).name);   // 50 m from A
        assertNull(g.nearpoint(at(45.01, 6.0), 35));                  // typeinfo 1
        g.memo = g.existpoi("F");                                     // even when its marker was tapped last
        assertNull(g.nearpoint(at(45.01, 6.0), 35));
        assertNull(g.nearpoint(at(45.02, 6.0), 35));                  // a game point, no game
        g.setwithgame(true);
        assertEquals("G", g.nearpoint(at(45.02, 6.0), 35).name);
        assertNull(g.nearpoint(at(45.03, 6.0), 35));                  // #Credits is a page
    }

    /** trackdistance: nearest track point and indices, false without track; distances, altitudes, best view. */
    @Test
    public void trackanddistances()
    {
        GPX g = load(ROUTE);
        // The nearest track point is (45.001, 6.001), 11 m south and 16 m west of the location,
        // about 19 m away; 0/1/1 reads track 0, its second line, and that line's second point.
        assertTrue(g.trackdistance(45.0011, 6.0012));
        assertEquals("0/1/1", g.memoi + "/" + g.memoj + "/" + g.memok);
        assertEquals(Waypoint.dist(45.0011, 6.0012, 45.001, 6.001), g.disttrack, 1e-9);
        assertFalse(load(wpt(45.0, 6.0, "A", "")).trackdistance(45.0, 6.0));
        Waypoint[] w = g.trk[0].seg[1].wpt;
        // Distances add up along the line: 78.6 m for 0.001 degree east at 45° (111.2 m × cos
        // 45°), then 111.2 m more for 0.001 degree north.
        assertEquals(78.6, w[1].distance, 0.2);                       // 0.001 degree of longitude at 45°
        assertEquals(78.6 + 111.2, w[2].distance, 0.3);
        assertEquals(110, g.trk[0].seg[0].wpt[1].altitude, 0);
        // 0.0006 degree north of A is 66.7 m, under the 70 m at which an open page closes; 0.0007
        // degree is 77.8 m.
        assertEquals(66.7, g.poi[0].distance(at(45.0006, 6.0)), 0.1);  // a page stays open
        assertTrue(g.poi[0].distance(at(45.0007, 6.0)) > 70);          // and closes
        assertSame(g.trk[0].seg[0], g.givelineselected());            // none selected
        // 45.01 is the midpoint of 45.0 and 45.02, the latitudes of A and G; with #Credits at
        // 45.03 counted, it would be 45.015.
        assertEquals(45.01, g.optim.optilat, 1e-9);                    // the bounds, pages left out
        GPX v = load("<extensions><optim lat=\"44\" lon=\"5\" zoom=\"13\"/><menu>true</menu></extensions>");
        assertEquals(13f, v.optim.optizoom, 0);
        // A route of extensions only: the optim zoom is taken as written and the menu flag is
        // read, with no point and no track.
        assertTrue(v.ismenu() && v.isempty() && !v.hastrack());
    }

    /** Links: an archive name, CODE@?, CODE@code/tol/file.gpx lead to routes (at once without a page); others are game keys. */
    @Test
    public void links()
    {
        Waypoint w = new Waypoint();
        assertFalse(w.hasgpx());
        assertNull(w.immediategpx());
        for (String l : new String[]{"bastide.gpx", "CODE@?", "CODE@abc/50/walk.gpx"})
        {
            w.link = l;
            w.desc = null;
            assertTrue(w.hasgpx());
            assertEquals(l, w.immediategpx());
            // With a description, the point's page comes first, so no route loads at once.
            w.desc = "page";
            assertNull(w.immediategpx());
        }
        // toloadgpx ignores the description, which is still "page" here.
        assertEquals("CODE@abc/50/walk.gpx", w.toloadgpx());
        w.link = "bastide.gpx";
        assertEquals("bastide.gpx", w.toloadgpx());
        // A link that is not a route, a game key here, gives no route to load.
        w.link = "seq1";
        assertFalse(w.hasgpx());
        assertNull(w.toloadgpx());
        // An empty description counts as none.
        w.desc = "";
        assertFalse(w.hascomment());
    }

    /** Filters: the points' types; one off leaves the list, untyped points stay; nothing left: null; named lines first. */
    @Test
    public void filters()
    {
        GPX g = load(ROUTE);
        g.setwithgame(true);
        // A, D, F and G; the #Credits page is left out.
        assertEquals(4, g.listpoi(false, null, true).length);
        // filterson follows the types in order, t1 first: A leaves the list, D comes first, and
        // the untyped F and G stay.
        g.filterson[0] = false;
        Liste[] l = g.listpoi(false, null, true);
        assertEquals(3, l.length);
        assertEquals("D", ((Waypoint) l[0].obj).name);
        // With true, the list starts with the lines, each named by its first track point.
        l = g.listpoi(true, null, true);
        assertEquals("L1", ((Waypoint) l[0].obj).name);
        assertEquals("L2", ((Waypoint) l[1].obj).name);
        GPX t = load(wpt(45.0, 6.0, "A", "<type>t1</type>"));
        t.filterson[0] = false;
        // With its only point filtered out, the list is null, not an empty array.
        assertNull(t.listpoi(false, null, true));
    }
}
