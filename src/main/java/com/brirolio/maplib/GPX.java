/*
 * Parses the GPX text held in datagpx into tracks, segments and waypoints, then works out each
 * point's cumulative distance and a default camera position. After GPXload, diesefiltre moves the
 * "#" page points out of poi and builds the filter list. Carte then reads allsegs, todraw and
 * selectedline and fills markers, while the query methods find lines, the nearest points and named
 * points. memo is shared state: nearpoint and whichpoint set it, and memopoint returns it.
 * isreadytouse is true only once loading has finished and any loader thread stored in thread has
 * ended.
 */
package com.brirolio.maplib;

import android.app.Activity;
import android.location.Location;

import com.brirolio.misclib.Liste;
import com.brirolio.misclib.Misc;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A route read from a GPX 1.1 file (datagpx): metadata name/desc, trk/trkseg/trkpt, wpt.
 * Points: lat, lon, <ele>, <name>, <desc>, <type> (filter category), <link href="..."/> (or <link>text</link>).
 * The app's own settings are plain elements inside <extensions>:
 *  - route level (under <gpx> or <metadata>): <menu>true</menu>, <filesdir>dir</filesdir>,
 *    <modecarte>n</modecarte>, <optim lat="" lon="" zoom=""/>;
 *  - point level (under <wpt> or <trkpt>): <etape>n</etape> (stage start), <picto>file</picto>,
 *    <image>file</image>, <typeinfo>n</typeinfo>.
 * Filters are the distinct <type> values of the points. Points named "#..." (e.g. "#Credits") are pages:
 * diesefiltre takes them out of poi, existpoi still finds them.
 */
public class GPX
{
    /**
     * Zoom used when the route's extent is under 0.001 degree, for example a single point.
     */
    public static int POI_ZOOM = 15;
    /**
     * Each of these tags is read as one text value and is never pushed on the element stack.
     */
    static final java.util.List<String> LEAVES = java.util.Arrays.asList("name", "desc", "ele", "type", "etape", "picto", "image", "typeinfo", "menu", "filesdir", "modecarte");

    public String name, desc;
    public Track[] trk = null;
    public Waypoint[] poi = null;
    public String[] filters = new String[0];
    public boolean[] filterson = new boolean[0];
    public String filename = null;
    public String datagpx = null;
    public Thread thread = null;
    public boolean markerdraggable = false;
    /**
     * -1 means no line is chosen; Carte then draws every line in the same colour, and
     * givelineselected falls back to the first line.
     */
    public int selectedline = -1;
    /**
     * Track, segment and point indexes of the nearest point found by trackdistance; they index trk
     * directly, not allsegs.
     */
    public int memoi, memoj, memok;
    public double disttrack;
    public Optim optim = null;
    public GPXPref pref = new GPXPref();

    Activity activity;
    boolean loaded = false;
    /**
     * Off by default, so points with typeinfo 9 stay hidden until setwithgame(true) is called.
     */
    boolean withgame = false;
    Waypoint[] pages = new Waypoint[0];                          // points "#..."
    ArrayList<Waypoint> todraw = null;                           // points à dessiner (preparemarkers)
    HashMap<Marker, Waypoint> markers = new HashMap<Marker, Waypoint>();   // rempli par Carte
    public Waypoint memo = null;

    public GPX(Activity activit)
    {
        activity = activit;
    }

    /**
     * Reads datagpx; the argument is not used. A parse error is only logged: tracks and waypoints
     * whose end tag was reached before it are kept, and loaded is set either way.
     */
    public void GPXload(Object unused)
    {
        ArrayList<Track> tracks = new ArrayList<Track>();
        ArrayList<Segment> segs = null;
        ArrayList<Waypoint> pts = null;
        ArrayList<Waypoint> wpts = new ArrayList<Waypoint>();
        // Names of the open containers; the last entry is the parent that decides where a leaf
        // value goes.
        ArrayList<String> stack = new ArrayList<String>();
        String trkname = null, trkdesc = null;
        Waypoint cur = null;

        try
        {
            XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
            p.setInput(new StringReader(datagpx));
            int ev = p.getEventType();
            while(ev != XmlPullParser.END_DOCUMENT)
            {
                if(ev == XmlPullParser.START_TAG)
                {
                    String tag = p.getName();
                    // At the top level the parent is an empty string.
                    String parent = stack.isEmpty() ? "" : stack.get(stack.size() - 1);
                    if(tag.equals("trkpt") || tag.equals("wpt"))
                    {
                        cur = new Waypoint();
                        // lat and lon are required, because a missing one throws and ends the
                        // parse.
                        cur.latitude = Double.parseDouble(p.getAttributeValue(null, "lat"));
                        cur.longitude = Double.parseDouble(p.getAttributeValue(null, "lon"));
                        stack.add(tag);
                    }
                    else if(tag.equals("link"))
                    {
                        // href, sinon le texte; le contenu (<text>, <type>) est sauté
                        String href = p.getAttributeValue(null, "href");
                        StringBuilder sb = new StringBuilder();
                        int d = p.getDepth();
                        // Reads up to the end tag at the link's own depth, collecting text from
                        // nested children too; that end tag is consumed here, so no pop follows
                        // for link.
                        while(!((p.next() == XmlPullParser.END_TAG) && (p.getDepth() == d)))
                            if(p.getEventType() == XmlPullParser.TEXT)
                                sb.append(p.getText());
                        if(href == null)
                            href = sb.toString().trim();
                        // Links found outside a point, such as metadata links, are read and
                        // dropped.
                        if((cur != null) && (href.length() > 0))
                            cur.link = href;
                    }
                    else if(tag.equals("optim"))
                    {
                        // A stored optim replaces the computed camera position, and all three
                        // attributes are required.
                        optim = new Optim();
                        optim.optilat = Double.parseDouble(p.getAttributeValue(null, "lat"));
                        optim.optilon = Double.parseDouble(p.getAttributeValue(null, "lon"));
                        optim.optizoom = Float.parseFloat(p.getAttributeValue(null, "zoom"));
                        stack.add(tag);
                    }
                    else if(LEAVES.contains(tag))
                    {
                        // nextText also consumes the end tag, so leaves never reach the branch
                        // that pops the stack.
                        String t = p.nextText().trim();
                        boolean inpoint = parent.equals("wpt") || parent.equals("trkpt");
                        // A leaf goes where its parent says. name and desc go to the point, to the
                        // metadata, or to the first trk that has one. etape, typeinfo, picto and
                        // image need only a current point, while menu, filesdir and modecarte must
                        // be outside any point. Any other case, such as a name inside trkseg, is
                        // dropped.
                        if(tag.equals("name") && inpoint) cur.name = t;
                        else if(tag.equals("name") && parent.equals("metadata")) name = t;
                        else if(tag.equals("name") && parent.equals("trk") && (trkname == null)) trkname = t;
                        else if(tag.equals("desc") && inpoint) cur.desc = t;
                        else if(tag.equals("desc") && parent.equals("metadata")) desc = t;
                        else if(tag.equals("desc") && parent.equals("trk") && (trkdesc == null)) trkdesc = t;
                        else if(tag.equals("ele") && inpoint) cur.altitude = Double.parseDouble(t);
                        else if(tag.equals("type") && inpoint) cur.type = t;
                        else if(tag.equals("etape") && (cur != null)) cur.etape = Integer.parseInt(t);
                        else if(tag.equals("typeinfo") && (cur != null)) cur.typeinfo = Integer.parseInt(t);
                        else if(tag.equals("picto") && (cur != null)) cur.picto = t;
                        else if(tag.equals("image") && (cur != null)) cur.image = t;
                        else if(tag.equals("menu") && (cur == null)) pref.menu = t.equalsIgnoreCase("true") || t.equals("1");
                        else if(tag.equals("filesdir") && (cur == null)) pref.filesdir = t;
                        else if(tag.equals("modecarte") && (cur == null)) pref.modecarte = Integer.parseInt(t);
                    }
                    else
                    {
                        // trk and trkseg start fresh lists; other containers such as gpx, metadata
                        // or extensions are only pushed.
                        if(tag.equals("trk"))
                            segs = new ArrayList<Segment>();
                        if(tag.equals("trkseg"))
                            pts = new ArrayList<Waypoint>();
                        stack.add(tag);
                    }
                }
                else if(ev == XmlPullParser.END_TAG)
                {
                    String tag = p.getName();
                    // Each end tag seen here pops the one entry pushed by its start tag.
                    stack.remove(stack.size() - 1);
                    if(tag.equals("trkpt"))
                        pts.add(cur);
                    if(tag.equals("wpt"))
                        wpts.add(cur);
                    if(tag.equals("trkpt") || tag.equals("wpt"))
                        cur = null;
                    if(tag.equals("trkseg"))
                    {
                        Segment s = new Segment();
                        // Empty segments and tracks keep null arrays, and allsegs skips them.
                        s.wpt = pts.isEmpty() ? null : pts.toArray(new Waypoint[0]);
                        segs.add(s);
                    }
                    if(tag.equals("trk"))
                    {
                        Track t = new Track();
                        t.seg = segs.isEmpty() ? null : segs.toArray(new Segment[0]);
                        tracks.add(t);
                    }
                }
                ev = p.next();
            }
        }
        catch(Exception e)
        {
            Misc.debug("GPXload " + e, false);
        }

        // Metadata values win; the first track's name and desc fill in only when the metadata has
        // none.
        if(name == null)
            name = trkname;
        if(desc == null)
            desc = trkdesc;
        trk = tracks.isEmpty() ? null : tracks.toArray(new Track[0]);
        poi = wpts.isEmpty() ? null : wpts.toArray(new Waypoint[0]);

        // distance cumulée le long de chaque segment, bornes de tous les points
        double minlat = 90, maxlat = -90, minlon = 180, maxlon = -180;
        ArrayList<Waypoint> all = new ArrayList<Waypoint>(wpts);
        for(Segment s : allsegs())
        {
            for(int k = 0; k < s.wpt.length; k++)
            {
                // Distance restarts at 0 on each segment: if dist returns 100 and then 50, three
                // points get 0, 100 and 150.
                s.wpt[k].distance = (k == 0) ? 0 : s.wpt[k - 1].distance + Waypoint.dist(s.wpt[k - 1].latitude, s.wpt[k - 1].longitude, s.wpt[k].latitude, s.wpt[k].longitude);
                all.add(s.wpt[k]);
            }
        }
        for(Waypoint w : all)
        {
            // Page points are left out of the bounds, so a faraway "#Credits" point does not widen
            // the view.
            if(w.name != null && w.name.startsWith("#"))
                continue;
            minlat = Math.min(minlat, w.latitude);
            maxlat = Math.max(maxlat, w.latitude);
            minlon = Math.min(minlon, w.longitude);
            maxlon = Math.max(maxlon, w.longitude);
        }
        if(optim == null)
        {
            optim = new Optim();
            if(minlat > maxlat)
            {
                // With no counted point, only the zoom is set, to a world view of 2.
                optim.optizoom = 2;
            }
            else
            {
                // zoom où l'étendue tient dans ~360 degrés / 2^zoom
                optim.optilat = (minlat + maxlat) / 2;
                optim.optilon = (minlon + maxlon) / 2;
                double span = Math.max(maxlat - minlat, (maxlon - minlon) * Math.cos(Math.toRadians(optim.optilat)));
                // Longitude span is shrunk by cos(latitude). Example: a 0.1 latitude span and a
                // 0.2 longitude span at latitude 60 give span 0.1, log2(3600) is about 11.8, and
                // the floor gives zoom 11, kept within 2..18.
                optim.optizoom = (span < 0.001) ? POI_ZOOM : (float)Math.max(2, Math.min(18, Math.floor(Math.log(360.0 / span) / Math.log(2))));
            }
        }
        loaded = true;
    }

    /**
     * Must run after GPXload. It rebuilds poi without page points, stores those in pages, and
     * rebuilds filters from the remaining points' distinct types in first-seen order, all switched
     * on. A second call leaves pages empty, because the first call already took them out of poi.
     */
    public void diesefiltre()
    {
        // les points "#..." sont des pages, hors liste et carte
        ArrayList<Waypoint> keep = new ArrayList<Waypoint>();
        ArrayList<Waypoint> diese = new ArrayList<Waypoint>();
        ArrayList<String> types = new ArrayList<String>();
        if(poi != null)
        {
            for(Waypoint w : poi)
            {
                if((w.name != null) && w.name.startsWith("#"))
                    diese.add(w);
                else
                {
                    keep.add(w);
                    if((w.type != null) && (types.contains(w.type) == false))
                        types.add(w.type);
                }
            }
        }
        // A list with only pages, or no points at all, leaves poi null.
        poi = keep.isEmpty() ? null : keep.toArray(new Waypoint[0]);
        pages = diese.toArray(new Waypoint[0]);
        filters = types.toArray(new String[0]);
        filterson = new boolean[filters.length];
        java.util.Arrays.fill(filterson, true);
    }

    // segments qui ont des points, dans l'ordre des lignes
    ArrayList<Segment> allsegs()
    {
        // Rebuilt on every call, so nbsegs and hastrack walk the whole track tree each time.
        ArrayList<Segment> list = new ArrayList<Segment>();
        if(trk == null)
            return (list);
        for(Track t : trk)
            if(t.seg != null)
                for(Segment s : t.seg)
                    if((s.wpt != null) && (s.wpt.length > 0))
                        list.add(s);
        return (list);
    }

    // point visible: pas un point de jeu sans jeu, et type coché (ou sans type) si filtre
    boolean isshown(Waypoint w, boolean filtre)
    {
        // Game points are hidden without a game, whatever the filter says.
        if((w.typeinfo == 9) && (withgame == false))
            return (false);
        if((filtre == false) || (w.type == null))
            return (true);
        for(int i = 0; i < filters.length; i++)
            if(filters[i].equals(w.type))
                return (filterson[i]);
        // A type not present in filters is shown.
        return (true);
    }

    public boolean isempty()
    {
        // After diesefiltre, pages alone do not make the route non-empty.
        return (hastrack() == false) && ((poi == null) || (poi.length == 0));
    }

    public boolean hastrack()
    {
        return (nbsegs() > 0);
    }

    public boolean ismenu()
    {
        return (pref.menu);
    }

    public boolean isreadytouse()
    {
        // With no loader thread, loaded alone decides.
        return loaded && (thread == null || thread.isAlive() == false);
    }

    public boolean hasfilters()
    {
        return (filters != null) && (filters.length > 0);
    }

    public int nbsegs()
    {
        return (allsegs().size());
    }

    public Segment givelineselected()
    {
        ArrayList<Segment> list = allsegs();
        if(list.isEmpty())
            return (null);
        // An index out of range, including -1, falls back to the first line.
        if((selectedline < 0) || (selectedline >= list.size()))
            return (list.get(0));
        return (list.get(selectedline));
    }

    public int nbetape()
    {
        int nb = 0;
        Segment s = givelineselected();
        if(s != null)
            for(Waypoint w : s.wpt)
                if(w.etape != 0)
                    nb++;
        // At least 1, so a line with no marked stage counts as one stage.
        return Math.max(1, nb);
    }

    /**
     * Checks every track point. On success it stores the nearest distance in disttrack and its
     * indexes in memoi, memoj and memok; ties keep the first point found. With no points it
     * returns false and leaves them unchanged.
     */
    public boolean trackdistance(double lat, double lon)
    {
        double best = -1;
        if(trk == null)
            return (false);
        for(int i = 0; i < trk.length; i++)
        {
            if(trk[i].seg == null)
                continue;
            for(int j = 0; j < trk[i].seg.length; j++)
            {
                Waypoint[] w = trk[i].seg[j].wpt;
                if(w == null)
                    continue;
                for(int k = 0; k < w.length; k++)
                {
                    double d = Waypoint.dist(lat, lon, w[k].latitude, w[k].longitude);
                    if((best < 0) || (d < best))
                    {
                        best = d;
                        memoi = i;
                        memoj = j;
                        memok = k;
                    }
                }
            }
        }
        if(best < 0)
            return (false);
        disttrack = best;
        return (true);
    }

    public Waypoint nearpoint(Location location, int radius)
    {
        // le dernier point reste tant qu'on est dans son rayon
        if((memo != null) && (memo.typeinfo != 1) && (memo.distance(location) <= radius) && isshown(memo, false))
            return (memo);
        Waypoint near = null;
        // Starting best at radius makes radius an inclusive limit; because the test is <=, an
        // equal distance later in poi wins.
        double best = radius;
        if(poi != null)
        {
            for(Waypoint w : poi)
            {
                if((w.typeinfo == 1) || (isshown(w, false) == false))
                    continue;
                double d = w.distance(location);
                if(d <= best)
                {
                    best = d;
                    near = w;
                }
            }
        }
        // memo is kept when nothing is in range, so leaving every radius does not clear it.
        if(near != null)
            memo = near;
        return (near);
    }

    public Waypoint existpoi(String namepoi)
    {
        // poi is searched before pages, so a point wins over a page with the same name; namepoi
        // must not be null.
        for(Waypoint[] list : new Waypoint[][]{poi, pages})
            if(list != null)
                for(Waypoint w : list)
                    if(namepoi.equals(w.name))
                        return (w);
        return (null);
    }

    public Waypoint memopoint()
    {
        return (memo);
    }

    public Waypoint whichpoint(Marker marker)
    {
        Waypoint w = markers.get(marker);
        // A marker missing from the lookup is matched against poi by position within 1e-7 degree,
        // and the last match wins.
        if((w == null) && (poi != null))
        {
            LatLng pos = marker.getPosition();
            for(Waypoint p : poi)
                if((Math.abs(p.latitude - pos.latitude) < 1e-7) && (Math.abs(p.longitude - pos.longitude) < 1e-7))
                    w = p;
        }
        if(w != null)
            memo = w;
        return (w);
    }

    // withlines: les débuts de lignes nommés d'abord (choisir une ligne), withfiltre: filtres cochés
    public Liste[] listpoi(boolean withlines, Object unused, boolean withfiltre)
    {
        ArrayList<Liste> list = new ArrayList<Liste>();
        // Line starts are listed first, only when there are at least two lines, and only where the
        // first point has a name.
        if(withlines && (nbsegs() > 1))
        {
            for(Segment s : allsegs())
            {
                if(s.wpt[0].name == null)
                    continue;
                Liste l = new Liste();
                l.obj = s.wpt[0];
                list.add(l);
            }
        }
        if(poi != null)
        {
            for(Waypoint w : poi)
            {
                if(isshown(w, withfiltre) == false)
                    continue;
                Liste l = new Liste();
                l.obj = w;
                list.add(l);
            }
        }
        return list.isEmpty() ? null : list.toArray(new Liste[0]);
    }

    public void preparemarkers()
    {
        // Built from poi at call time without type filters; Carte builds it once and reuses it, so
        // later changes to poi or withgame are not seen until it is called again.
        todraw = new ArrayList<Waypoint>();
        if(poi != null)
            for(Waypoint w : poi)
                if(isshown(w, false))
                    todraw.add(w);
    }

    public void setwithgame(boolean game)
    {
        withgame = game;
    }

    public File GPXfindfile(String namefile)
    {
        // filesdir is tried first; otherwise the bare name is returned whether or not that file
        // exists.
        if((pref.filesdir != null) && Misc.givefile(pref.filesdir + "/" + namefile).exists())
            return (Misc.givefile(pref.filesdir + "/" + namefile));
        return (Misc.givefile(namefile));
    }
}
