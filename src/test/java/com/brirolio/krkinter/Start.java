/*
 * Runs the whole app inside one Robolectric test and records the result. launch() starts
 * MainActivity and drives the main looper until the map fragment and the route are ready, fix()
 * hands in locations, and print() and the PNG dump show the final screen. launch, fix and run are
 * static so other tests reuse them, and they follow the app's progress only through MainActivity's
 * static fields (carte, gpx, status) and MapHost.last.
 */
package com.brirolio.krkinter;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.brirolio.stub.MapHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher: runs the app in its host, Robolectric, as a user would start it.
 *   mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * Grants the permissions, starts MainActivity, lets the workers and the main looper run until the
 * bundled route is loaded and its first screens have shown, hands it the map (stand-in MapHost) as
 * Play services would, walks the fixes of -Dfixes=file (lines "lat,lon") if given, prints the screen
 * and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start
{
    @Test
    public void start() throws Exception
    {
        MainActivity activity = launch();
        // -Dfixes=file: walk the route, one fix "lat,lon" a line, a second apart
        if (System.getProperty("fixes") != null)
        {
            activity.findViewById(R.id.parcours).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (String line : Files.readAllLines(Paths.get(System.getProperty("fixes"))))
            {
                // Lines with fewer than two fields, such as blank ones, are skipped, and fields
                // after the longitude are ignored; a field that is not a number throws
                // NumberFormatException and fails the test.
                String[] ll = line.split(",");
                if (ll.length < 2)
                    continue;
                fix(activity, Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()));
                System.out.println("[fix] " + line + " -> status " + MainActivity.status);
            }
        }
        MapHost map = MapHost.last;
        System.out.println("[map] " + map.polylines.size() + " lines, " + map.markers.size() + " markers, " + map.overlays.size() + " tile overlays, " + map.camera);
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // Sized as the decor view after layout, which follows the @Config qualifiers: 411x891 dp
        // at xxhdpi, 3 px per dp, so about 1233x2673 px; a zero size would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory, the project root under mvn, where target already
        // exists; without it the stream throws FileNotFoundException.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + png.getAbsolutePath());
    }

    /** Starts the app as a user would, lets it load the bundled route, then hands it the map as Play services would. */
    static MainActivity launch() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so its start-up permission checks already find
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACTIVITY_RECOGNITION);
        // the stand-in servers (stubs/com/brirolio/stub), serving the bundled archives by code
        com.brirolio.misclib.HTTPManager.redirect = com.brirolio.stub.StubServer.start(new File("target/assets"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Play services hands the map once the map fragment has asked for it
        run(5000, () -> MainActivity.carte.mapFragment != null);
        activity.onMapReady(MapHost.create(activity));
        // Up to 20 s of wall-clock time for the worker threads to read the route; the GPX object
        // must exist, have a file name and report itself ready.
        run(20000, () -> MainActivity.gpx != null && MainActivity.gpx.filename != null && MainActivity.gpx.isreadytouse());
        // the intro goes on by itself after 3 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // getShownDialogs also keeps dismissed dialogs, hence the isShowing check; each open one
        // is printed by its message and then closed.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
            {
                System.out.println("[dialog] " + ((TextView) d.getWindow().getDecorView().findViewById(android.R.id.message)).getText());
                d.dismiss();
            }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Hands a location fix to the app as Play services would, then lets a second pass. */
    static void fix(MainActivity activity, double lat, double lon)
    {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        // A Location's time is 0 unless set.
        l.setTime(System.currentTimeMillis());
        activity.onLocationChanged(l);
        // One second of looper time lets the delayed tasks this location started run before the
        // caller reads the state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper, letting worker threads post to it, until done holds or time runs out. */
    static void run(long ms, java.util.function.BooleanSupplier done) throws InterruptedException
    {
        // The limit uses the wall clock, not the looper clock, because the worker threads run in
        // real time and idle() alone does not advance them.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the visible views: class, id name, text. */
    static void print(View v, String indent)
    {
        // Invisible and gone views are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE)
            return;
        String id = "";
        // Ids of 0 or below (NO_ID is -1) are skipped; ids with no resource entry, such as
        // generated ones, throw, and the name stays empty.
        if (v.getId() > 0)
        {
            try { id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { }
        }
        String text = (v instanceof TextView) ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
