/*
 * One Robolectric test of the app's cold start with location allowed. It waits up to 20000 ms for
 * the bundled route to be loaded and ready, then checks its file name, its track, that it has more
 * than three points and a "#Credits" point. It then advances the main looper four seconds and
 * checks that the home menu's buttons and bottom bar exist.
 */
package com.brirolio.krkinter;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /** Started with location granted, the app opens the bundled route and reaches its home menu. */
    @Test
    public void startopensbundledroute() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // filename is checked for null before isreadytouse, so a half-built route does not end the
        // wait.
        Start.run(20000, () -> MainActivity.gpx != null && MainActivity.gpx.filename != null && MainActivity.gpx.isreadytouse());

        assertEquals("krkxl2.gpx", MainActivity.gpx.filename);
        assertTrue(MainActivity.gpx.hastrack());
        assertTrue(MainActivity.gpx.poi.length > 3);
        assertNotNull(MainActivity.gpx.existpoi("#Credits"));

        // The home menu is only present after this virtual delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNotNull(activity.findViewById(R.id.parcours));
        assertNotNull(activity.findViewById(R.id.poi));
        assertNotNull(activity.findViewById(R.id.relief));
        assertNotNull(activity.findViewById(R.id.bottombar));
    }
}
