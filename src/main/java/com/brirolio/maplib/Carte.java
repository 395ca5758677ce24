/*
 * Draws a GPX route on a Google Map. initmap chooses the base map type from mode_carte, attaches
 * an offline tile overlay read from app files, and calls resettrace to rebuild the polylines and
 * markers from the GPX. Camera helpers move, store and restore the view, restrictedmode keeps the
 * camera on the route's points, and redrawscale sizes a scale bar. gmap must be assigned from
 * outside first; while it is null every method returns without drawing. The lines and marks lists
 * own the drawn objects, which are removed before each redraw, and each drawn marker is also
 * recorded in the GPX's marker map.
 */
package com.brirolio.maplib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brirolio.misclib.Misc;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Map of a route: track lines, point markers, offline tiles, scale.
 * mode_carte: 0 n (no base map), 1 r (roadmap), 2 p (photo: hybrid), 3 s, 4 c, 5 t, 6 i (route tiles over no base map).
 * Offline tiles (any mode): files dir "tiles/tile<m>_<z>_<x>_<y>.png" (or .jpg), 256x256, x/y in the usual
 * web-mercator scheme (y from the north), <m> the mode letter above (5th character of the name).
 */
public class Carte
{
    /**
     * Indexed by mode_carte, and the chosen letter becomes the tile file prefix, so a mode outside
     * 0..6 gets no overlay.
     */
    static final String LETTERS = "nrpscti";

    public GoogleMap gmap = null;
    public CameraPosition campos = null;
    public SupportMapFragment mapFragment = null;
    public TileOverlay tileOverlay = null;
    public View view;
    public GPX gpx;
    public boolean withfiltre = false;
    public boolean gothere = false;
    public boolean compasson = false;
    public boolean drawmarkers = true;   // initmap dessine la trace tout de suite
    public boolean zoomon = false;
    public int mode_carte = 1;
    public double lat, lng, zoom;
    public int initmap = 0;

    Activity activity;
    TextView credits, scale;
    ArrayList<Polyline> lines = new ArrayList<Polyline>();
    ArrayList<Marker> marks = new ArrayList<Marker>();

    public Carte(Activity activit)
    {
        activity = activit;
        // Reads the stored compass choice and keeps the field's default of false when nothing is
        // stored.
        compasson = activity.getSharedPreferences("options", Activity.MODE_PRIVATE).getBoolean("compasson", compasson);
    }

    public void setgpx(GPX gp)
    {
        gpx = gp;
    }

    public void createMapFragment(int containerId)
    {
        // Creates a new fragment and commits its addition to the container; the activity must be
        // an AppCompatActivity or the cast fails.
        mapFragment = SupportMapFragment.newInstance();
        ((AppCompatActivity)activity).getSupportFragmentManager().beginTransaction().add(containerId, mapFragment).commit();
    }

    public boolean ismaploaded()
    {
        // Tells only whether a fragment was created, not whether gmap has been set.
        return (mapFragment != null);
    }

    public void initmap(int creditsViewId, int scaleViewId)
    {
        credits = (TextView)activity.findViewById(creditsViewId);
        scale = (TextView)activity.findViewById(scaleViewId);
        // The two text views are looked up before this check, so they are set even when the map is
        // not ready yet.
        if(gmap == null)
            return;

        int[] types = {GoogleMap.MAP_TYPE_NONE, GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID};
        // Only modes 0..2 have a Google base layer; every other mode shows no base map and leaves
        // the offline tiles as the only imagery. For example, mode 2 gives hybrid and mode 4 gives
        // none.
        gmap.setMapType((mode_carte >= 0 && mode_carte <= 2) ? types[mode_carte] : GoogleMap.MAP_TYPE_NONE);

        // The previous overlay is removed first, so calling initmap again does not stack overlays.
        if(tileOverlay != null)
            tileOverlay.remove();
        tileOverlay = null;
        File[] tiles = Misc.givefile("tiles").listFiles();
        // An overlay is added only when the tiles folder holds at least one file; listFiles
        // returns null when the folder is missing.
        if((tiles != null) && (tiles.length > 0) && (mode_carte >= 0) && (mode_carte < LETTERS.length()))
        {
            // For example, mode 2 gives the prefix "tilep_", so tile x=10, y=20 at zoom 5 is
            // looked up as tiles/tilep_5_10_20.png and then as .jpg.
            final String prefix = "tile" + LETTERS.charAt(mode_carte) + "_";
            tileOverlay = gmap.addTileOverlay(new TileOverlayOptions().zIndex(-1).tileProvider(new TileProvider()
            {
                @Override
                public Tile getTile(int x, int y, int z)
                {
                    for(String ext : new String[]{".png", ".jpg"})
                    {
                        File f = Misc.givefile("tiles/" + prefix + z + "_" + x + "_" + y + ext);
                        if(f.exists())
                        {
                            try
                            {
                                // The tile is always declared as 256x256, whatever the real size
                                // of the file.
                                return new Tile(256, 256, Files.readAllBytes(f.toPath()));
                            }
                            catch(Exception e)
                            {
                                // A file that exists but cannot be read gives NO_TILE without the
                                // .jpg being tried.
                                return (NO_TILE);
                            }
                        }
                    }
                    // With no file for this tile, NO_TILE tells the map there is nothing to draw
                    // here.
                    return (NO_TILE);
                }
            }));
        }
        if(credits != null)
            credits.setText((tileOverlay != null) ? "© tuiles du parcours" : "");

        // With drawmarkers false, nothing of the route is drawn until resettrace is called.
        if(drawmarkers)
            resettrace(true);
    }

    public void gotopoint(double latitude, double longitude, float zoomlevel, int ms, int step)
    {
        // step is stored even when there is no map.
        initmap = step;
        if(gmap == null)
            return;
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomlevel);
        // An ms of 0 jumps at once; any other value animates over that many milliseconds.
        if(ms == 0)
            gmap.moveCamera(cu);
        else
            gmap.animateCamera(cu, ms, null);
    }

    public void memopoint()
    {
        // Without a map, campos is used; if neither exists, lat, lng and zoom keep their old
        // values.
        CameraPosition cam = (gmap != null) ? gmap.getCameraPosition() : campos;
        if(cam == null)
            return;
        lat = cam.target.latitude;
        lng = cam.target.longitude;
        zoom = cam.zoom;
    }

    public void restorepoint()
    {
        // Jumps back without animation and records step 2.
        gotopoint(lat, lng, (float)zoom, 0, 2);
    }

    public void resettrace(boolean withmarkers)
    {
        if((gmap == null) || (gpx == null))
            return;
        // The old polylines are removed from the map before the list is cleared, so the indexes in
        // lines always follow the current allsegs order.
        for(Polyline p : lines)
            p.remove();
        lines.clear();

        // la ligne choisie est dessinée à part, par-dessus
        int nbl = 0;
        for(Segment s : gpx.allsegs())
        {
            // nbl counts only segments that have points, which is the same index that selectedline
            // and givelineselected use.
            boolean sel = (nbl == gpx.selectedline);
            // The selected line is orange, width 7 and z 2. When no line is selected (-1), every
            // line is red at width 4. Otherwise the other lines are half-transparent grey, so the
            // selected one stands out on top.
            PolylineOptions po = new PolylineOptions().clickable(true).width(Misc.givesize(sel ? 7 : 4)).zIndex(sel ? 2 : 1)
                    .color(sel ? Color.rgb(230, 80, 0) : ((gpx.selectedline == -1) ? Color.rgb(200, 0, 60) : Color.argb(150, 120, 120, 120)));
            for(Waypoint w : s.wpt)
                po.add(new LatLng(w.latitude, w.longitude));
            lines.add(gmap.addPolyline(po));
            nbl++;
        }

        // A redraw of lines only leaves the markers and gpx.markers untouched.
        if(withmarkers == false)
            return;
        for(Marker m : marks)
            m.remove();
        marks.clear();
        // gpx.markers is cleared together with marks, so whichpoint never maps a marker that was
        // removed.
        gpx.markers.clear();
        // todraw is built once and then reused; it already drops hidden game points, and isshown
        // below also applies the type filters when withfiltre is set.
        if(gpx.todraw == null)
            gpx.preparemarkers();
        for(Waypoint w : gpx.todraw)
        {
            if(gpx.isshown(w, withfiltre) == false)
                continue;
            MarkerOptions mo = new MarkerOptions().position(new LatLng(w.latitude, w.longitude)).title(w.name).draggable(gpx.markerdraggable);
            Bitmap icon = w.displaypicto(gpx);
            // Without a pictogram the default marker icon is kept.
            if(icon != null)
                mo.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(icon, Misc.givesize(32), Misc.givesize(32), true)));
            Marker m = gmap.addMarker(mo);
            marks.add(m);
            gpx.markers.put(m, w);
        }
    }

    public void restrictedmode(boolean on)
    {
        if(gmap == null)
            return;
        LatLngBounds.Builder b = LatLngBounds.builder();
        int nb = 0;
        // When off, or when no points are found, the bounds stay null, which lifts the camera
        // restriction.
        if(on && (gpx != null))
        {
            // Gathers track points and poi, so the bounds cover the whole route.
            ArrayList<Waypoint> all = new ArrayList<Waypoint>();
            for(Segment s : gpx.allsegs())
                java.util.Collections.addAll(all, s.wpt);
            if(gpx.poi != null)
                java.util.Collections.addAll(all, gpx.poi);
            for(Waypoint w : all)
            {
                b.include(new LatLng(w.latitude, w.longitude));
                nb++;
            }
        }
        // build() is called only when at least one point was included, because an empty builder
        // cannot build.
        gmap.setLatLngBoundsForCameraTarget((nb > 0) ? b.build() : null);
    }

    public void redrawscale()
    {
        if((gmap == null) || (scale == null))
            return;
        CameraPosition cam = gmap.getCameraPosition();
        // mètres par pixel écran (tuiles de 256 dp)
        double mpp = 156543.03392 * Math.cos(Math.toRadians(cam.target.latitude)) / Math.pow(2, cam.zoom) / Misc.density;
        double target = mpp * Misc.givesize(100);
        // p10 is the power of ten at or below target; if givesize(100) returns 200, target is
        // about 15287 and p10 is 10000.
        double p10 = Math.pow(10, Math.floor(Math.log10(target)));
        // Rounds down to 1, 2 or 5 times p10: 15287 is under 20000, so nice is 10000; a target of
        // 0.4 gives p10 0.1 and nice 0.2.
        double nice = (target >= 5 * p10) ? 5 * p10 : ((target >= 2 * p10) ? 2 * p10 : p10);
        // 1000 and up is shown in whole km, 1 to 999 in whole m, and anything below 1 as the raw
        // double in m, for example "10 km" or "0.2 m".
        scale.setText((nice >= 1000) ? ((int)(nice / 1000) + " km") : ((nice >= 1) ? ((int)nice + " m") : (nice + " m")));
        // The bar width is the rounded distance divided by mpp, here 10000 / 76.4, about 130
        // pixels, so it stays close to the target length.
        scale.setWidth((int)(nice / mpp));
    }

    public int findpolyline(Polyline polyline)
    {
        // Returns -1 for a polyline not drawn by the last resettrace; otherwise the index into
        // allsegs, which can be used as selectedline.
        return (lines.indexOf(polyline));
    }
}
