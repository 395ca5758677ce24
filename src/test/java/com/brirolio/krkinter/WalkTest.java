/*
 * Checks the walk screen end to end. Each test starts the app with Start.launch (walk() also opens
 * the walk screen from the home menu). It then plays locations, taps, drags, sensor events and
 * clicks, and reads back MainActivity's static state and what the app put on the MapHost map.
 * setup runs before each test: it fixes the screen brightness, adds a rotation-vector sensor,
 * gives every MediaPlayer a 500 ms duration and counts the players created in sounds.
 */
package com.brirolio.krkinter;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirolio.gamelib.Game;
import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Segment;
import com.brirolio.stub.MapHost;
import com.brilabex.walk.Common;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The walk screen through MainActivity, with the map and the fixes handed in as Play services would. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brirolio.krkinter")    // the app's clock follows the looper's
public class WalkTest
{
    MainActivity activity;
    MapHost map;
    /**
     * Counts MediaPlayer objects created, not plays; JUnit makes a new test instance per method,
     * so it starts at 0 in each test.
     */
    int sounds;

    @Before
    public void setup()
    {
        Context app = RuntimeEnvironment.getApplication();
        // ecoandfollow expects this 0.8 in the window until eco mode dims it.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 204);   // of 255: 80 %
        // Without an added sensor, getDefaultSensor finds no rotation vector in Robolectric; the
        // compass test sends its events to this one.
        shadowOf((SensorManager)app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        // Every data source reports a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> sounds++);
    }

    /** Starts the app, then the walk screen from the home menu. */
    void walk() throws Exception
    {
        activity = Start.launch();
        map = MapHost.last;
        // The home menu's walk button; two seconds of looper time let the walk screen set up its
        // map.
        activity.findViewById(R.id.parcours).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The walk screen: a polyline per line, a marker per point; bar: back (home), info (route figures), filters. */
    @Test
    public void walkscreen() throws Exception
    {
        walk();
        assertEquals(activity.STATE_WALK, MainActivity.status);
        assertEquals(3, map.polylines.size());
        assertEquals(MainActivity.gpx.poi.length, map.markers.size());
        assertEquals("La halle aux grains", ((MarkerOptions) map.markers.get(0).options).getTitle());
        assertEquals("500 m", ((TextView) activity.findViewById(R.id.scale)).getText().toString());
        // The camera ends at the route's own zoom, taken from gpx.optim.
        assertEquals(MainActivity.gpx.optim.optizoom, map.camera.zoom, 0.01);
        ViewGroup bar = activity.findViewById(R.id.bottombar);
        // Separators sit at 0 to 2, so back is child 3, info is 4 and filters is 5, the indices
        // clicked below.
        assertEquals(6, bar.getChildCount());     // 3 separators; back, info, filters
        bar.getChildAt(4).performClick();
        assertEquals("Balade de Castelbrune", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        ShadowDialog.getLatestDialog().dismiss();
        bar.getChildAt(5).performClick();
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        ShadowDialog.getLatestDialog().dismiss();
        bar.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(activity.findViewById(R.id.parcours));
    }

    /** Fixes: on the track nothing opens; within 35 m a page opens, with sound; past 70 m it closes; 40 m off: one alert. */
    @Test
    public void fixes() throws Exception
    {
        walk();
        MainActivity.game = new Game();          // a route without a game opens its points by itself
        // The options are static and setup does not reset them, so they stay set for any test run
        // afterwards.
        Common.options.poiauto = Common.options.sonok = Common.options.alertloin = true;
        Start.fix(activity, 43.201429, 2.350857);
        Start.fix(activity, 43.202857, 2.351714);
        assertEquals(activity.STATE_WALK, MainActivity.status);
        // Two locations on the track, away from the points: no page opens and no sound plays.
        assertEquals(0, sounds);
        Start.fix(activity, 43.204286, 2.352571);
        // The third location comes within 35 m of Le lavoir, whose page opens with its sound, the
        // first MediaPlayer.
        assertEquals(activity.STATE_POIWALK, MainActivity.status);
        assertEquals("Le lavoir", MainActivity.currentwpt.name);
        assertEquals(1, sounds);
        Start.fix(activity, 43.205583, 2.353833);        // 160 m away: closes
        assertEquals(activity.STATE_WALK, MainActivity.status);
        Start.fix(activity, 43.206167, 2.354667);
        // 0.005333 degree of longitude at 43.2° is about 430 m east of the last location; the
        // off-track alert is the second sound.
        Start.fix(activity, 43.206167, 2.360000);        // off the track
        assertEquals(2, sounds);
        Start.fix(activity, 43.206167, 2.360100);
        // About 8 m further and still off the track: the alert is not repeated.
        assertEquals(2, sounds);
    }

    /** Eco mode dims after 15 s without a touch; follow-GPS recentres after 10 s without map interaction. */
    @Test
    public void ecoandfollow() throws Exception
    {
        walk();
        Common.options.modeeco = Common.options.followgps = true;
        Common.options.poiauto = false;
        // The tap counts as a touch for eco mode, and the drag, reported as a gesture, counts as
        // map interaction for follow-GPS.
        map.tap(new LatLng(43.2120, 2.3450));       // a touch, then a drag of the map
        map.drag(100, 0);
        LatLng before = map.camera.target;
        Start.fix(activity, 43.2062, 2.3547);
        // In looper time, with the touch and drag at 0: this location ends at 1 s and the next at
        // 13 s, past follow-GPS's 10 s but short of eco mode's 15 s. The last ends at 24 s, so
        // only it sees the screen dimmed.
        assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        assertEquals(before, map.camera.target);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Start.fix(activity, 43.2062, 2.3547);
        assertEquals(43.2062, map.camera.target.latitude, 1e-6);
        assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 0.001);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Start.fix(activity, 43.2062, 2.3547);
        float b = activity.getWindow().getAttributes().screenBrightness;
        // Dimmed, but neither kept at 0.8 nor brought down to 0.1.
        assertTrue(b < 0.8f && b > 0.1f);
    }

    /** Taps: a marker opens its page, a game point runs its game; a line is selected, the map clears it. */
    @Test
    public void taps() throws Exception
    {
        walk();
        // Near Le lavoir's marker; MapHost hit-tests markers before lines, so the marker's page
        // opens.
        map.tap(new LatLng(43.2042, 2.3525));
        assertEquals(activity.STATE_POIWALK, MainActivity.status);
        assertEquals("Le lavoir", MainActivity.gpx.memopoint().name);
        activity.changestatus(activity.STATE_WALK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        map.tap(new LatLng(43.2019, 2.3688));    // typeinfo 1: nothing opens
        assertEquals(activity.STATE_WALK, MainActivity.status);
        map.tap(new LatLng(43.207875, 2.360000));
        assertEquals(1, MainActivity.gpx.selectedline);
        assertEquals(2f, ((PolylineOptions) map.polylines.get(1).options).getZIndex(), 0);
        // An empty spot: the map tap clears the selection to -1.
        map.tap(new LatLng(43.2120, 2.3450));
        assertEquals(-1, MainActivity.gpx.selectedline);
        map.tap(new LatLng(43.2056, 2.362));
        assertTrue(Game.isrunning());
        // Ends the game the last tap started; Game.isrunning reads static state.
        MainActivity.game.forceend();
    }

    /** A nested route's selected line: its info button opens the line's start, whatever was tapped before; back, the map. */
    @Test
    public void selectedlineinfo() throws Exception
    {
        activity = Start.launch();
        map = MapHost.last;
        // Opens a nested route with RoutesTest's helpers instead of walk(), waiting for
        // bastide.gpx.
        RoutesTest.openpoint(activity, "La bastide du Pech");
        RoutesTest.waitfor("bastide.gpx");
        GPX gpx = MainActivity.gpx;
        Segment line = new Segment();                 // a second line, from the track's fourth point
        // Arrays.copyOfRange copies references: points 3 to 5 of the track, the same Waypoint
        // objects, so the name and description set below also land on the track's fourth point.
        line.wpt = java.util.Arrays.copyOfRange(gpx.trk[0].seg[0].wpt, 3, 6);
        line.wpt[0].name = "Le chemin de ronde";
        line.wpt[0].desc = "Le long des remparts.";
        // A two-line array, so that line index 1 exists.
        gpx.trk[0].seg = new Segment[] {gpx.trk[0].seg[0], line};
        // This tap leaves La tour de guet as the last point opened, which the info button must
        // then ignore.
        map.tap(new LatLng(43.2162, 2.3418));         // "La tour de guet" opens, then back to the map
        assertEquals("La tour de guet", MainActivity.currentwpt.name);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        gpx.selectedline = 1;
        activity.changestatus(activity.STATE_WALK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup bar = activity.findViewById(R.id.bottombar);
        bar.getChildAt(4).performClick();            // back, info, filters
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.STATE_POIWALK, MainActivity.status);
        assertEquals("Le chemin de ronde", MainActivity.currentwpt.name);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.STATE_WALK, MainActivity.status);
        // isShown needs the map view and all its ancestors to be visible.
        assertTrue(activity.findViewById(R.id.relativemap).isShown());
    }

    /** The route's tiles: the letter at index 4 of their name is the map mode; the overlay reads them. */
    @Test
    public void tiles() throws Exception
    {
        // Tile numbers at zoom 14 (n = 16384) for 43.204, 2.359: x = 182.359 / 360 * 16384 = 8299
        // and y = 6007.
        double n = 1 << 14, lat = Math.toRadians(43.204);
        int x = (int) ((2.359 + 180) / 360 * n), y = (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
        File tiles = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tiles");
        tiles.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(tiles, "tiles_14_" + x + "_" + y + ".png")))
        {
            // Three bytes, not an image: the length check below shows the provider hands back the
            // file's bytes as they are.
            out.write(new byte[]{1, 2, 3});
        }
        walk();
        assertEquals(3, MainActivity.carte.mode_carte);
        // Mode 3 with tiles turns the base map off, so only the overlay is drawn.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.maptype);
        assertEquals(1, map.overlays.size());
        TileProvider tp = ((TileOverlayOptions) map.overlays.get(0).options).getTileProvider();
        assertEquals(3, tp.getTile(x, y, 14).data.length);
        // There is no file for x + 1, so the provider answers NO_TILE rather than an empty tile.
        assertSame(TileProvider.NO_TILE, tp.getTile(x + 1, y, 14));      // not in the route
        assertEquals(0f, map.camera.zoom % 1f, 0);
    }

    /** The compass turns the map while walking with the compass option on. */
    @Test
    public void compass() throws Exception
    {
        walk();
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor rv = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // device turned 90 degrees: rotation about z by -90 (quaternion z = -sin 45)
        float[] v = {0f, 0f, (float) -Math.sin(Math.PI / 4), (float) Math.cos(Math.PI / 4)};
        MainActivity.carte.compasson = false;
        // With compasson off, the event leaves the bearing at its starting 0.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rv).setValues(v).build());
        assertEquals(0f, map.camera.bearing, 0.01);
        MainActivity.carte.compasson = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rv).setValues(v).build());
        assertEquals(90f, map.camera.bearing, 5);
        // compasson is static; it is put back off so later tests start without the compass.
        MainActivity.carte.compasson = false;
    }
}
