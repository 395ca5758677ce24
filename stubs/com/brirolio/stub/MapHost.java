/*
 * Lets tests see and drive the map: what the app sets on it is kept in public fields, tap and drag
 * play a user's gestures, and MapHost.last is the map the latest create made.
 */
package com.brirolio.stub;

// Stands in for Play services' map renderer (not installed under Robolectric): a real GoogleMap over
// a delegate that keeps the camera (web-mercator, restricted target, animations in time), the
// markers, polylines and tile overlays the app adds, fetches the visible tiles from the overlays,
// and calls the app's listeners as the renderer does (map loaded, camera move started / changed,
// marker, polyline and map taps found by hit-testing a tap on the map).

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzad;
import com.google.android.gms.internal.maps.zzag;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.zzal;
import com.google.android.gms.maps.internal.zzan;
import com.google.android.gms.maps.internal.zzat;
import com.google.android.gms.maps.internal.zzbh;
import com.google.android.gms.maps.internal.zzd;
import com.google.android.gms.maps.internal.zzn;
import com.google.android.gms.maps.internal.zzv;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.UnaryOperator;

public class MapHost implements InvocationHandler
{
    /** A marker, polyline or tile overlay the app added: its options, and the tiles fetched for an overlay. */
    public class Shape implements InvocationHandler
    {
        public Object options, proxy;
        public boolean removed = false, infoshown = false;
        public HashMap<String, Tile> tiles = new HashMap<String, Tile>();

        public Object invoke(Object p, Method m, Object[] a)
        {
            String n = m.getName();
            if(n.equals("equals") || n.equals("zzC") || (n.equals("zzB") && (a != null)) || n.equals("zzn") && (a != null))
                return (a[0] == p);
            if(n.equals("hashCode") || ((options instanceof MarkerOptions) && n.equals("zzg")) || ((options instanceof PolylineOptions) && n.equals("zzh"))
                    || ((options instanceof TileOverlayOptions) && n.equals("zzf")))
                return (System.identityHashCode(this));
            if(options instanceof MarkerOptions)
            {
                MarkerOptions o = (MarkerOptions)options;
                if(n.equals("zzi")) return (o.getPosition());
                if(n.equals("zzl")) return (o.getTitle());
                if(n.equals("zzB")) infoshown = true;
                if(n.equals("zzn")) remove(markers);
            }
            if(options instanceof PolylineOptions)
            {
                if(n.equals("zzn")) return (((PolylineOptions)options).getPoints());
                if(n.equals("zzf")) return (((PolylineOptions)options).getColor());
                if(n.equals("zzo")) remove(polylines);
            }
            if(options instanceof TileOverlayOptions)
            {
                if(n.equals("zzh")) { tiles.clear(); fetchtiles(); }
                if(n.equals("zzi")) remove(overlays);
            }
            return (def(m));
        }

        void remove(ArrayList<Shape> list)
        {
            removed = true;
            list.remove(this);
        }
    }

    public static MapHost last;
    public GoogleMap map;
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    public LatLngBounds bounds = null;
    public int maptype = GoogleMap.MAP_TYPE_NORMAL;
    public boolean loaded = false, mylocation = false;
    public ArrayList<Shape> markers = new ArrayList<Shape>(), polylines = new ArrayList<Shape>(), overlays = new ArrayList<Shape>();
    public int width, height;
    public float density;

    Object changelistener, movelistener, markerlistener, clicklistener, polylistener, loadedcallback;
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable animation = null;
    zzd animationcb = null;
    long busyuntil = 0;

    /** The map a host hands to onMapReady, sized as the screen. */
    public static GoogleMap create(Context context)
    {
        MapHost h = new MapHost();
        h.width = context.getResources().getDisplayMetrics().widthPixels;
        h.height = context.getResources().getDisplayMetrics().heightPixels;
        h.density = context.getResources().getDisplayMetrics().density;
        Object factory = Proxy.newProxyInstance(MapHost.class.getClassLoader(), new Class[]{ICameraUpdateFactoryDelegate.class, zzi.class}, h);
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate)factory);
        BitmapDescriptorFactory.zza((zzi)factory);
        h.map = new GoogleMap((IGoogleMapDelegate)Proxy.newProxyInstance(MapHost.class.getClassLoader(), new Class[]{IGoogleMapDelegate.class, IProjectionDelegate.class}, h));
        last = h;
        return (h.map);
    }

    public Object invoke(Object p, Method m, Object[] a) throws Exception
    {
        String n = m.getName();
        switch(n)
        {
            // camera updates (CameraUpdateFactory) and icons (BitmapDescriptorFactory)
            case "newLatLngZoom":
                LatLng t = (LatLng)a[0];
                float z = (Float)a[1];
                return ObjectWrapper.wrap((UnaryOperator<CameraPosition>)c -> new CameraPosition(t, z, c.tilt, c.bearing));
            case "newCameraPosition":
                return ObjectWrapper.wrap((UnaryOperator<CameraPosition>)c -> (CameraPosition)a[0]);
            case "zzg":
                return ObjectWrapper.wrap(a[0]);
            // the map
            case "getCameraPosition": return (camera);
            case "getProjection": return (p);
            case "getVisibleRegion": return (visibleregion());
            case "setMapType": maptype = (Integer)a[0]; break;
            case "getMapType": return (maptype);
            case "setMyLocationEnabled": mylocation = (Boolean)a[0]; break;
            case "setLatLngBoundsForCameraTarget": bounds = (LatLngBounds)a[0]; break;
            case "moveCamera": move((IObjectWrapper)a[0], 0, null); break;
            case "animateCamera": move((IObjectWrapper)a[0], 300, null); break;
            case "animateCameraWithCallback": move((IObjectWrapper)a[0], 300, (zzd)a[1]); break;
            case "animateCameraWithDurationAndCallback": move((IObjectWrapper)a[0], (Integer)a[1], (zzd)a[2]); break;
            case "addMarker": return (add(markers, a[0]));
            case "addPolyline": return (add(polylines, a[0]));
            case "addTileOverlay":
                Object o = add(overlays, a[0]);
                fetchtiles();
                return (o);
            case "setOnCameraChangeListener": changelistener = a[0]; break;
            case "setOnCameraMoveStartedListener": movelistener = a[0]; break;
            case "setOnMarkerClickListener": markerlistener = a[0]; break;
            case "setOnMapClickListener": clicklistener = a[0]; break;
            case "setOnPolylineClickListener": polylistener = a[0]; break;
            case "setOnMapLoadedCallback":
                // called once, when the map has rendered (after the running animation)
                loadedcallback = a[0];
                // onMapLoaded fires on a timer, 50 ms after any running animation, though nothing
                // is ever drawn.
                handler.postAtTime(() ->
                {
                    loaded = true;
                    zzan cb = (zzan)loadedcallback;
                    loadedcallback = null;
                    if(cb != null)
                        try { cb.zzb(); } catch(Exception e) { throw new RuntimeException(e); }
                }, Math.max(SystemClock.uptimeMillis(), busyuntil) + 50);
                break;
            case "equals": return (a[0] == p);
            case "hashCode": return (System.identityHashCode(p));
            default: break;
        }
        return (def(m));
    }

    static Object def(Method m)
    {
        Class<?> r = m.getReturnType();
        // Any delegate call not handled above does nothing and returns false, 0, 0f or null.
        // clear(), for one, leaves every shape in the lists, whereas GoogleMap.clear removes all
        // markers, polylines and overlays.
        return (r == boolean.class) ? (Object)false : (r == int.class) ? (Object)0 : (r == float.class) ? (Object)0f : null;
    }

    Object add(ArrayList<Shape> list, Object options)
    {
        Shape s = new Shape();
        s.options = options;
        Class<?> c = (list == markers) ? zzx.class : ((list == polylines) ? zzad.class : zzag.class);
        s.proxy = Proxy.newProxyInstance(MapHost.class.getClassLoader(), new Class[]{c}, s);
        list.add(s);
        return (s.proxy);
    }

    // camera: set at once (move) or at the end of the animation; target kept in bounds, zoom 2..21
    @SuppressWarnings("unchecked")
    void move(IObjectWrapper w, int ms, zzd cb) throws Exception
    {
        CameraPosition c = ((UnaryOperator<CameraPosition>)ObjectWrapper.unwrap(w)).apply(camera);
        LatLng t = c.target;
        if(bounds != null)
            t = new LatLng(Math.max(bounds.southwest.latitude, Math.min(bounds.northeast.latitude, t.latitude)),
                    Math.max(bounds.southwest.longitude, Math.min(bounds.northeast.longitude, t.longitude)));
        final CameraPosition to = new CameraPosition(t, Math.max(2f, Math.min(21f, c.zoom)), c.tilt, c.bearing);
        if(animation != null)
        {
            handler.removeCallbacks(animation);
            if(animationcb != null)
                animationcb.zzc();
        }
        animation = null;
        animationcb = null;
        if(movelistener != null)
            ((zzv)movelistener).zzb(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        if(ms == 0)
        {
            camera = to;
            handler.post(() -> settled(null));
            return;
        }
        animationcb = cb;
        animation = () ->
        {
            animation = null;
            animationcb = null;
            camera = to;
            settled(cb);
        };
        busyuntil = SystemClock.uptimeMillis() + ms;
        handler.postDelayed(animation, ms);
    }

    void settled(zzd cb)
    {
        fetchtiles();
        try
        {
            if(changelistener != null)
                ((zzn)changelistener).zzb(camera);
            if(cb != null)
                cb.zzb();
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** A user's drag of the map by dx, dy screen pixels. */
    public void drag(float dx, float dy) throws Exception
    {
        if(movelistener != null)
            ((zzv)movelistener).zzb(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        double[] c = world(camera.target);
        camera = new CameraPosition(latlng(c[0] - dx, c[1] - dy), camera.zoom, camera.tilt, camera.bearing);
        settled(null);
    }

    /** A user's tap on the map at a place: the marker there, else a clickable line there, else the map. */
    public void tap(LatLng at) throws Exception
    {
        double[] p = world(at);
        for(int i = markers.size() - 1; i >= 0; i--)
        {
            Shape s = markers.get(i);
            double[] q = world(((MarkerOptions)s.options).getPosition());
            // the icon stands above its point
            if((Math.abs(p[0] - q[0]) < 16 * density) && (q[1] - p[1] > -4 * density) && (q[1] - p[1] < 36 * density))
            {
                if((markerlistener == null) || (((zzat)markerlistener).zzb((zzx)s.proxy) == false))
                {
                    s.infoshown = true;
                    move(ObjectWrapper.wrap((UnaryOperator<CameraPosition>)c -> new CameraPosition(((MarkerOptions)s.options).getPosition(), c.zoom, c.tilt, c.bearing)), 300, null);
                }
                return;
            }
        }
        // the topmost clickable line within reach, the nearest among equals
        Shape best = null;
        double bestz = -1e9, bestd = 1e9;
        for(Shape s : polylines)
        {
            PolylineOptions o = (PolylineOptions)s.options;
            List<LatLng> pts = o.getPoints();
            for(int k = 1; o.isClickable() && (k < pts.size()); k++)
            {
                double d = segdist(p, world(pts.get(k - 1)), world(pts.get(k)));
                if((d < o.getWidth() / 2 + 12 * density) && ((o.getZIndex() > bestz) || ((o.getZIndex() == bestz) && (d < bestd))))
                {
                    best = s;
                    bestz = o.getZIndex();
                    bestd = d;
                }
            }
        }
        if((best != null) && (polylistener != null))
            ((zzbh)polylistener).zzb((zzad)best.proxy);
        else if(clicklistener != null)
            ((zzal)clicklistener).zzb(at);
    }

    static double segdist(double[] p, double[] a, double[] b)
    {
        double dx = b[0] - a[0], dy = b[1] - a[1];
        double l = dx * dx + dy * dy;
        double u = (l == 0) ? 0 : Math.max(0, Math.min(1, ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / l));
        return (Math.hypot(p[0] - a[0] - u * dx, p[1] - a[1] - u * dy));
    }

    // web mercator, in screen pixels at the camera's zoom (tiles of 256 dp)
    double worldsize(double zoom)
    {
        return (256 * density * Math.pow(2, zoom));
    }

    double[] world(LatLng l)
    {
        double s = Math.sin(Math.toRadians(l.latitude));
        return new double[]{(l.longitude + 180) / 360 * worldsize(camera.zoom), (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldsize(camera.zoom)};
    }

    LatLng latlng(double x, double y)
    {
        double ws = worldsize(camera.zoom);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / ws)))), x / ws * 360 - 180);
    }

    VisibleRegion visibleregion()
    {
        double[] c = world(camera.target);
        double r = Math.toRadians(camera.bearing);
        LatLng[] k = new LatLng[4];
        int[][] sg = {{-1, 1}, {1, 1}, {-1, -1}, {1, -1}};     // near left, near right, far left, far right
        LatLngBounds.Builder b = LatLngBounds.builder();
        for(int i = 0; i < 4; i++)
        {
            double dx = sg[i][0] * width / 2.0, dy = sg[i][1] * height / 2.0;
            k[i] = latlng(c[0] + dx * Math.cos(r) - dy * Math.sin(r), c[1] + dx * Math.sin(r) + dy * Math.cos(r));
            b.include(k[i]);
        }
        return new VisibleRegion(k[0], k[1], k[2], k[3], b.build());
    }

    // the overlays' tiles for the visible region, as the renderer asks its tile providers
    void fetchtiles()
    {
        // This stub asks for tiles at once on the main thread each time the camera settles, while
        // Play services calls tile providers on background threads. Each tile is asked for once
        // per overlay, until clearing the overlay's cache empties the map.
        int z = (int)Math.floor(camera.zoom);
        LatLngBounds v = visibleregion().latLngBounds;
        for(Shape s : overlays)
        {
            TileOverlayOptions o = (TileOverlayOptions)s.options;
            double n = Math.pow(2, z), ws = worldsize(camera.zoom);
            double[] sw = world(v.southwest), ne = world(v.northeast);
            for(int x = (int)(sw[0] / ws * n); x <= (int)(ne[0] / ws * n); x++)
                for(int y = (int)Math.max(0, ne[1] / ws * n); y <= (int)Math.min(n - 1, sw[1] / ws * n); y++)
                    if(s.tiles.containsKey(z + "/" + x + "/" + y) == false)
                        s.tiles.put(z + "/" + x + "/" + y, o.getTileProvider().getTile(x, y, z));
        }
    }
}
