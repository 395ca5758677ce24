/*
 * Drives MainActivity under Robolectric against a StubServer that serves route archives from a
 * temporary folder. It checks when a stored route is kept or downloaded again, how a route is
 * opened by a typed code, how nested routes stack and unwind with back, and the notice about a
 * store version. The tests start the activity, often several times, and the helpers wait until
 * MainActivity.gpx holds the expected file and is ready, then idle the main looper and dismiss
 * leftover dialogs. Freshness is tested through last-modified times: the served archive's date is
 * set against the stored copy, whose time is overwritten with MARK so that an untouched copy can
 * be recognised.
 */
package com.brirolio.krkinter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirolio.maplib.Parcours;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Routes by code and nested routes, against the stand-in route server. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest
{
    /**
     * The rule gives each test a new folder and deletes it afterwards, so archives written by one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The folder StubServer serves; zip() writes archives here and the tests copy asset archives
     * into it.
     */
    File routes;

    @Before
    public void before() throws Exception
    {
        routes = tmp.newFolder("routes");
        // Every app request goes to the address StubServer.start returns; tests that need a silent
        // server overwrite redirect afterwards.
        HTTPManager.redirect = StubServer.start(routes);
        // Cleared so that only newerstoreversionistold has a store version served.
        StubServer.storeversion = null;
        // Granted before any activity is built, because every test starts MainActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void after()
    {
        // Stops the server after each test, so the next before() starts it again on that test's
        // own folder.
        StubServer.stop();
    }

    // noons (UTC) of 2021-06-01, 2023-06-01, 2024-06-01: the same day in any time zone
    static final long Y2021 = 1622548800000L, Y2023 = 1685620800000L, Y2024 = 1717243200000L, MARK = 1000000000000L;

    /** A route archive name.zip in the stand-in's folder: name.gpx, one point linking link, a track or a menu. */
    File zip(String name, String link, boolean menu, long date) throws Exception
    {
        // The archive name.zip holds name.gpx; the app's stored copy is compared with it by date
        // and by size.
        File f = new File(routes, name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f)))
        {
            out.putNextEntry(new ZipEntry(name + ".gpx"));
            // A menu route carries <menu>true</menu> and no track, while a plain route gets a
            // two-point track. The single waypoint Suite carries the link, so a link such as
            // CODE@walk2/5/walk2.gpx makes that point open another route.
            out.write(("<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">" + (menu ? "<menu>true</menu>" : "")
                    + "<wpt lat=\"43.2\" lon=\"2.3\"><name>Suite</name><link href=\"" + link + "\"/></wpt>"
                    + (menu ? "" : "<trk><trkseg><trkpt lat=\"43.2\" lon=\"2.3\"><ele>1</ele></trkpt><trkpt lat=\"43.21\" lon=\"2.31\"><ele>2</ele></trkpt></trkseg></trk>")
                    + "</gpx>").getBytes(StandardCharsets.UTF_8));
        }
        // Set only after the stream is closed, because writing would move the time again; this
        // date is what the app compares with its stored copy.
        f.setLastModified(date);
        return f;
    }

    static boolean loaded(String gpx)
    {
        // True only once the loaded route has this filename and reports ready, so a previous route
        // still held in MainActivity.gpx doesn't count.
        return MainActivity.gpx != null && gpx.equals(MainActivity.gpx.filename) && MainActivity.gpx.isreadytouse();
    }

    static void waitfor(String gpx) throws Exception
    {
        // Start.run is given a 20000 limit and the condition; the assertion after it fails,
        // labelled with the file name, if the route never loads.
        Start.run(20000, () -> loaded(gpx));
        assertTrue(gpx, loaded(gpx));
        // Four seconds of main-looper time let work posted with a delay during loading run before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    MainActivity start(String gpx) throws Exception
    {
        // setup() takes the activity through create, start and resume, which begins the route load
        // that waitfor then awaits.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitfor(gpx);
        // Dialogs shown at start-up are dismissed, so later lookups of the latest dialog see only
        // those the test opens.
        closedialogs();
        return a;
    }

    static void closedialogs()
    {
        for (Dialog d : ShadowDialog.getShownDialogs())
            d.dismiss();
        // Runs the callbacks posted by the dismissals.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(Dialog d)
    {
        TextView t = d.findViewById(android.R.id.message);
        // Returns "" for a closed dialog or one with no message view, so the polling conditions
        // can call equals on the result without a null check.
        return (d.isShowing() && t != null) ? t.getText().toString() : "";
    }

    /** On the page of the CODE@? point: its button, the code typed, OK. */
    static void typecode(MainActivity a, String code) throws Exception
    {
        a.findViewById(R.id.hasgpx).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The code goes into the first EditText found depth-first in the dialog's views.
        find(d.getWindow().getDecorView(), EditText.class).setText(code);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until either the route named after the code is loaded (walk1 gives walk1.gpx) or
        // the latest dialog shows the txt_avis2 alert, whichever comes first.
        Start.run(5000, () -> loaded(code + ".gpx") || message(ShadowDialog.getLatestDialog()).equals(a.getString(R.string.txt_avis2)));
    }

    static void back(MainActivity a, String gpx) throws Exception
    {
        a.onBackPressed();
        // The route below must be loaded again after back, not just shown.
        waitfor(gpx);
    }

    /** From the home menu: the point list, the point's page, its route button. */
    static void openpoint(MainActivity a, String name)
    {
        a.findViewById(R.id.poi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = find(MainActivity.mainview, ListView.class);
        // The rows of MainActivity.liste and of the ListView share indexes, so the row whose
        // Waypoint bears the name is the one clicked.
        for (int i = 0; i < MainActivity.liste.length; i++)
            if (name.equals(((Waypoint) MainActivity.liste[i].obj).name))
                lv.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.hasgpx).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T> T find(View v, Class<T> c)
    {
        // Depth-first, the root itself included; a matching child subtree is searched twice, once
        // to test it and once to return the result, and null comes back when nothing matches.
        if (c.isInstance(v))
            return c.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (find(((ViewGroup) v).getChildAt(i), c) != null)
                    return find(((ViewGroup) v).getChildAt(i), c);
        return null;
    }

    /** Start-up: the stored route is kept while the server's copy is not newer, downloaded again when it is. */
    @Test
    public void startupkeepsunchangedroutedownloadsnewer() throws Exception
    {
        File served = new File(routes, "@krkxl2.zip");
        Files.copy(RuntimeEnvironment.getApplication().getAssets().open("@krkxl2.zip"), served.toPath());
        served.setLastModified(Y2021);
        start("krkxl2.gpx");
        File stored = Misc.givefile("@krkxl2.zip");
        // After the first start has downloaded the older served archive, the stored copy is marked
        // with MARK; the second start leaving MARK in place shows that the copy was kept.
        stored.setLastModified(MARK);
        start("krkxl2.gpx");
        assertEquals(MARK, stored.lastModified());

        // Once the served date is later than the stored one, the next start replaces the copy, so
        // its time is no longer MARK.
        served.setLastModified(Y2023);
        start("krkxl2.gpx");
        assertNotEquals(MARK, stored.lastModified());
        Parcours p = new Parcours();
        // The route's saved preferences record the size of the downloaded archive and the day of
        // its served date.
        p.loadpref(Misc.activity, 0);
        assertEquals(served.length(), p.size);
        assertEquals(Misc.strtodate("2023-06-01", 2), p.creation);
    }

    /** Rules: another size downloads, the same size and date keep, a server that does not answer lets the start go on after 3 s. */
    @Test
    public void startupothersizedownloadssamekeepsnoanswergoeson() throws Exception
    {
        File served = new File(routes, "@krkxl2.zip");
        Files.copy(RuntimeEnvironment.getApplication().getAssets().open("@krkxl2.zip"), served.toPath());
        served.setLastModified(Y2023);
        start("krkxl2.gpx");
        start("krkxl2.gpx");
        // Same date, but a different size: the next start loads @krkxl2.gpx, so a size change
        // alone brings a download.
        zip("@krkxl2", "x", false, Y2023);
        start("@krkxl2.gpx");
        // Now size and date both match the served archive, so MARK must survive the next start.
        Misc.givefile("@krkxl2.zip").setLastModified(MARK);
        start("@krkxl2.gpx");
        assertEquals(MARK, Misc.givefile("@krkxl2.zip").lastModified());

        // The socket is bound but never accepts or answers, so requests hang instead of failing at
        // once.
        try (ServerSocket mute = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")))
        {
            HTTPManager.redirect = "http://127.0.0.1:" + mute.getLocalPort();
            Robolectric.buildActivity(MainActivity.class).setup();
            // One second in, the route is not yet loaded, so the start is waiting on the server.
            Start.run(1000, () -> loaded("@krkxl2.gpx"));
            assertFalse(loaded("@krkxl2.gpx"));
            // After three seconds of main-looper time, the start gives up on the server and goes
            // on with the stored copy.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            waitfor("@krkxl2.gpx");
        }
    }

    /** A CODE@? point: a wrong code and an empty one show the alert, a right one opens the fetched route. */
    @Test
    public void codepointopensfetchedroute() throws Exception
    {
        // Only the code walk1 has an archive on the server.
        zip("walk1", "x", false, Y2023);
        MainActivity a = start("krkxl2.gpx");
        openpoint(a, "Autres balades");
        // Both a code with no archive and an empty code must end on the txt_avis2 alert.
        typecode(a, "nope");
        assertEquals(a.getString(R.string.txt_avis2), message(ShadowDialog.getLatestDialog()));
        closedialogs();
        typecode(a, "");
        assertEquals(a.getString(R.string.txt_avis2), message(ShadowDialog.getLatestDialog()));
        closedialogs();
        typecode(a, "walk1");
        // A right code loads the route named after it, and its archive is stored as walk1.zip.
        assertTrue(loaded("walk1.gpx"));
        assertEquals("walk1", Parcours.parcoursnouv.name);
        assertTrue(Misc.givefile("walk1.zip").exists());
    }

    /** Nested routes: one shipped in the assets, one by code inside one by code; back leaves each for the one below. */
    @Test
    public void nestedroutesopenandbackleaveseach() throws Exception
    {
        // walk1 is a menu route whose single point links to walk2 in the CODE@walk2/5/walk2.gpx
        // form.
        zip("walk1", "CODE@walk2/5/walk2.gpx", true, Y2023);
        zip("walk2", "x", false, Y2023);
        MainActivity a = start("krkxl2.gpx");
        // This point links a route shipped in the assets, which opens without the server.
        openpoint(a, "La bastide du Pech");
        waitfor("bastide.gpx");
        back(a, "krkxl2.gpx");
        // The second back, taken inside krkxl2.gpx, must not leave it.
        back(a, "krkxl2.gpx");

        openpoint(a, "Autres balades");
        typecode(a, "walk1");
        waitfor("walk1.gpx");
        // The menu cell tagged 0 is walk1's first and only point, the one linking walk2.
        MainActivity.mainview.findViewWithTag(0).performClick();
        waitfor("walk2.gpx");
        // The first stored route record carries the code it was fetched with.
        assertEquals("walk2", Parcours.loadall().get(0).code);
        back(a, "walk1.gpx");
        back(a, "krkxl2.gpx");
    }

    /** A stored coded route: kept when unchanged or without answer, fetched again when newer (CODE@code/file.gpx form). */
    @Test
    public void codedroutekeptorrefreshed() throws Exception
    {
        // The short CODE@code/file.gpx form, without the middle part.
        zip("walk1", "CODE@walk2/walk2.gpx", true, Y2023);
        File served = zip("walk2", "x", false, Y2023);
        MainActivity a = start("krkxl2.gpx");
        openpoint(a, "Autres balades");
        typecode(a, "walk1");
        waitfor("walk1.gpx");
        MainActivity.mainview.findViewWithTag(0).performClick();
        waitfor("walk2.gpx");
        File stored = Misc.givefile("walk2.zip");
        // MARK identifies the stored copy from here on.
        stored.setLastModified(MARK);
        back(a, "walk1.gpx");

        MainActivity.mainview.findViewWithTag(0).performClick();
        waitfor("walk2.gpx");
        // Unchanged on the server, so opening the route again keeps the stored copy.
        assertEquals(MARK, stored.lastModified());
        back(a, "walk1.gpx");

        String server = HTTPManager.redirect;
        // A closed local port gives no answer, and the stored copy must still open untouched.
        HTTPManager.redirect = "http://127.0.0.1:9";
        MainActivity.mainview.findViewWithTag(0).performClick();
        waitfor("walk2.gpx");
        assertEquals(MARK, stored.lastModified());
        back(a, "walk1.gpx");

        HTTPManager.redirect = server;
        // A newer date on the server makes the next open fetch the archive again.
        served.setLastModified(Y2024);
        MainActivity.mainview.findViewWithTag(0).performClick();
        waitfor("walk2.gpx");
        assertNotEquals(MARK, stored.lastModified());
        // A refresh replaces the stored record rather than adding a second one; its creation
        // follows the new served date.
        assertEquals(1, Parcours.loadall().size());
        assertEquals(Misc.strtodate("2024-06-01", 2), Parcours.loadall().get(0).creation);
    }

    /** The store page naming a newer version than the installed one is told to the user. */
    @Test
    public void newerstoreversionistold() throws Exception
    {
        // With this store version, no dialog mentions a version.
        StubServer.storeversion = "1.0.0";
        Robolectric.buildActivity(MainActivity.class).setup();
        waitfor("krkxl2.gpx");
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> message(d).contains("version")));
        closedialogs();
        StubServer.storeversion = "1.2.0";
        Robolectric.buildActivity(MainActivity.class).setup();
        // The newer store version appears in a dialog, in parentheses.
        Start.run(5000, () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> message(d).contains("1.2.0")));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> message(d).contains("(1.2.0)")));
    }
}
