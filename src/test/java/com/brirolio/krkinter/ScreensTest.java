/*
 * Drives MainActivity under Robolectric on the bundled krkxl2.gpx route, with every request sent
 * to an unreachable local port. The tests walk the intro, home menu, point list, point pages,
 * relief profile, settings, route info, filters, code entry and quit screens, checking the status
 * constant and the texts under mainview after each step. Each test begins with start() or menu(),
 * which builds a fresh activity and waits until MainActivity.gpx is ready; the helpers then click
 * views and idle the main looper so posted work finishes before the asserts. The tests read
 * MainActivity's static fields directly, and several alter the loaded route's data in place to set
 * up their case.
 */
package com.brirolio.krkinter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.brilabex.walk.Common;
import com.brirolio.maplib.Segment;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Liste;
import com.brirolio.misclib.Misc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.brirolio.krkinter.MainActivity.gpx;
import static com.brirolio.krkinter.MainActivity.mainview;
import static com.brirolio.krkinter.MainActivity.status;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The screens driven from the app's start on the bundled route, then their rules. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    /**
     * The activity built by the latest start(); each call replaces it.
     */
    MainActivity a;

    /** Starts the app (no network: requests go to a closed local port) and leaves it on the intro. */
    void start() throws Exception
    {
        HTTPManager.redirect = "http://127.0.0.1:9";
        // Replaced before each start, so settingskeptafterrestart only sees its toggles again if
        // the app restores them itself.
        Common.options = new Common.Options();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to the 20000 limit for a named and ready route.
        Start.run(20000, () -> gpx != null && gpx.filename != null && gpx.isreadytouse());
        ShadowDialog.getLatestDialog().dismiss();   // no Play services
    }

    void menu() throws Exception
    {
        start();
        // A tap on the intro moves on to the home menu.
        mainview.performClick();
        idle();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The n-th button of the bottom bar, empty slots skipped. */
    View bar(int n)
    {
        // The first three children of the bottom bar are not counted as buttons, so button n is
        // child 3 + n; introthenmenu relies on the same offset.
        return ((ViewGroup) a.findViewById(R.id.bottombar)).getChildAt(3 + n);
    }

    static List<String> texts(View v, List<String> out)
    {
        // Depth-first; buttons are collected too, because Button extends TextView.
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static List<String> shown()
    {
        return texts(mainview, new ArrayList<String>());
    }

    void tap(int id)
    {
        a.findViewById(id).performClick();
        idle();
    }

    static void row(int n)
    {
        ((ListView) mainview.getChildAt(1)).performItemClick(null, n, n);
        idle();
    }

    static String message(Dialog d)
    {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static AlertDialog dialog()
    {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void introthenmenu() throws Exception
    {
        start();
        // Right after start, the intro is shown and the home menu's buttons don't exist yet.
        assertEquals(a.STATE_MENUWALK, status);
        assertEquals(3, mainview.getChildCount());   // map layout, background, logo
        assertNull(a.findViewById(R.id.poi));
        mainview.performClick();
        idle();
        // One tap later, the three menu buttons are built and visible.
        for (int id : new int[] { R.id.parcours, R.id.poi, R.id.relief })
            assertTrue(a.findViewById(id).isShown());
        assertTrue(shown().contains("Balade de Castelbrune"));
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.bottombar)).getChildCount() - 3);   // settings, credits
    }

    @Test
    public void listshowseveryplacebutpages() throws Exception
    {
        menu();
        tap(R.id.poi);
        ListView lv = (ListView) mainview.getChildAt(1);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            rows.add(texts(lv.getAdapter().getView(i, null, lv), new ArrayList<String>()).get(0));
        assertEquals(List.of("Départ : place de la Halle", "Boucle des vignes", "Retour par le ruisseau", "La halle aux grains", "Le lavoir",
                "Le vieux chêne", "Point de vue sur la vallée", "Fontaine", "Parking du stade", "La bastide du Pech", "Autres balades", "L'énigme du meunier", "Le moulin en images"), rows);
        // a line's first point selects the line and shows the map
        lv.performItemClick(null, 1, 1);
        idle();
        assertEquals(a.STATE_WALK, status);
        assertEquals(1, gpx.selectedline);
        assertTrue(a.findViewById(R.id.relativemap).isShown());
        // a route that is a menu shows a cell per point, the cell's tag its index
        a.onBackPressed();
        // After going back, the route is marked as a menu in place, so the next list is built as a
        // grid.
        gpx.pref.menu = true;
        tap(R.id.poi);
        ViewGroup grid = (ViewGroup) ((ViewGroup) mainview.getChildAt(1)).getChildAt(0);
        ViewGroup cell = (ViewGroup) ((ViewGroup) grid.getChildAt(1)).getChildAt(1);
        // Row 1, cell 1 carries tag 3, so rows hold two cells each: 1 × 2 + 1 = 3.
        assertEquals(3, cell.getTag());
        int cells = 0;
        for (int r = 0; r < grid.getChildCount(); r++)
            cells += ((ViewGroup) grid.getChildAt(r)).getChildCount();
        // Every point gets exactly one cell.
        assertEquals(gpx.poi.length, cells);
        cell.performClick();
        idle();
        assertEquals(a.STATE_POIWALKFROMLIST, status);
        assertTrue(shown().contains(gpx.poi[3].name));
    }

    /** The list's rule: line starts first, pages never, and a type ticked off hides its places only. */
    @Test
    public void listfollowsfilters() throws Exception
    {
        start();
        // The count with the filters as loaded.
        int all = gpx.listpoi(true, null, true).length;
        int i = java.util.Arrays.asList(gpx.filters).indexOf("patrimoine");
        gpx.filterson[i] = false;
        Liste[] l = gpx.listpoi(true, null, true);
        // The bundled route has three places of that type, so the list shrinks by exactly three.
        assertEquals(all - 3, l.length);
        for (Liste e : l)
            assertNotEquals("patrimoine", ((Waypoint) e.obj).type);
        // With both flags false, and patrimoine still unticked, the count is expected to be all
        // minus nbsegs().
        assertEquals(all - gpx.nbsegs(), gpx.listpoi(false, null, false).length);
    }

    @Test
    public void pointpageandback() throws Exception
    {
        menu();
        tap(R.id.poi);
        // Row 3, La halle aux grains, has a text and a picture but no linked route.
        row(3);
        assertEquals(a.STATE_POIWALKFROMLIST, status);
        List<String> t = shown();
        assertTrue(t.contains("La halle aux grains"));
        assertTrue(t.stream().anyMatch(s -> s.startsWith("Construite au temps des foires")));
        // The page is a ScrollView whose inner layout holds the picture as its second child.
        ImageView picture = (ImageView) ((ViewGroup) ((ScrollView) mainview.getChildAt(1)).getChildAt(0)).getChildAt(1);
        assertNotNull(picture.getDrawable());
        assertNull(a.findViewById(R.id.hasgpx));
        bar(0).performClick();               // back button: the list again
        idle();
        assertEquals(a.STATE_LISTPOIWALK, status);
        assertTrue(mainview.getChildAt(1) instanceof ListView);
        // Row 9, La bastide du Pech, links a route, so its route button is wired.
        row(9);
        assertTrue(shown().contains("La bastide du Pech"));
        assertTrue(a.findViewById(R.id.hasgpx).hasOnClickListeners());
        a.onBackPressed();                   // back key: list, then home menu
        a.onBackPressed();
        idle();
        assertEquals(MainActivity.STATE_MENUNEW, status);
        assertNotNull(a.findViewById(R.id.poi));
    }

    @Test
    public void creditsafteralinkedpoint() throws Exception
    {
        menu();
        tap(R.id.poi);
        row(9);   // a page with a linked route
        // The first back returns to the list and the second to the home menu, where button 1 of
        // the bar is credits.
        a.onBackPressed();
        a.onBackPressed();
        idle();
        bar(1).performClick();
        idle();
        assertEquals(MainActivity.STATE_CREDITS, status);
        // The credits screen shows the description of the #Credits page point.
        assertTrue(shown().contains(gpx.existpoi("#Credits").desc));
        a.onBackPressed();
        idle();
        assertEquals(MainActivity.STATE_MENUNEW, status);
        // Leaving credits rebuilds the home menu.
        assertNotNull(a.findViewById(R.id.relief));
    }

    /** A tap on the relief's right-hand strip, down the profile, until it meets a point's icon. */
    void taprelief()
    {
        ImageView iv = a.findViewById(R.id.relief);
        assertNotNull(iv.getDrawable());
        // A single column near the right edge; y then steps down by givesize(5) until a tap
        // changes the status or the screen height is passed.
        int x = Misc.width - Misc.givesize(20) - Misc.givesize(10);
        for (int y = 0; y < Misc.height && status == a.STATE_RELIEF; y += Misc.givesize(5))
        {
            iv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            idle();
        }
        // Fails if the whole column was tapped without meeting an icon.
        assertEquals(a.STATE_POIWALKFROMRELIEF, status);
    }

    @Test
    public void reliefandtaponicon() throws Exception
    {
        menu();
        tap(R.id.relief);
        assertEquals(a.STATE_RELIEF, status);
        taprelief();
        assertTrue(shown().contains(MainActivity.currentwpt.name));
        a.onBackPressed();
        idle();
        // Back from a point opened on the relief returns to the relief, with its scroll view
        // rebuilt.
        assertEquals(a.STATE_RELIEF, status);
        assertNotNull(a.findViewById(R.id.scroll));
    }

    /** The relief of a selected line: its first mark opens that line's start, not line 0's. */
    @Test
    public void reliefofselectedline() throws Exception
    {
        menu();
        tap(R.id.poi);
        row(1);                              // "Boucle des vignes" selects line 1
        // Going back keeps gpx.selectedline at 1 for the relief.
        a.onBackPressed();
        idle();
        tap(R.id.relief);
        taprelief();
        assertEquals("Boucle des vignes", MainActivity.currentwpt.name);
        assertTrue(shown().contains("Boucle des vignes"));
    }

    /** A line whose distances start further on: its marks, the position's dot and its stage's scroll start at the top. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reliefoflinenotstartingatzero() throws Exception
    {
        menu();
        Waypoint[] w = gpx.trk[0].seg[0].wpt;
        // Every distance is shifted by the line's last distance: a line running 0 to 3000 m then
        // runs 3000 to 6000 m, and its first mark must still sit at the top.
        double start = w[w.length - 1].distance;
        for (Waypoint p : w)
            p.distance += start;
        tap(R.id.relief);
        ImageView iv = a.findViewById(R.id.relief);
        // A tap givesize(30) in from the right edge and from the top must hit the first mark.
        iv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, Misc.width - Misc.givesize(30), Misc.givesize(30), 0));
        idle();
        assertEquals(a.STATE_POIWALKFROMRELIEF, status);
        assertSame(w[0], MainActivity.currentwpt);
        Location here = new Location("");   // a last fix on the line's second point
        here.setLatitude(w[1].latitude);
        here.setLongitude(w[1].longitude);
        // The profile is drawn once without a position and once with one, so the only pixels that
        // differ belong to the position's dot (NATIVE mode draws real pixels).
        MainActivity.profil.show(0, gpx, null);
        Bitmap before = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        MainActivity.profil.show(0, gpx, here);
        Bitmap after = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        // getmsy must equal givesize(30), which the test's comment ties to the stage's scroll
        // starting at the top.
        assertEquals(Misc.givesize(30), MainActivity.profil.getmsy());
        int dot = 0;
        for (int y = 0; y < after.getHeight(); y++)
            for (int x = 0; x < after.getWidth(); x++)
                if (after.getPixel(x, y) != before.getPixel(x, y))
                {
                    // Every changed pixel lies in the top half, so the dot for the second point
                    // sits near the top.
                    assertTrue(y < after.getHeight() / 2);
                    dot++;
                }
        assertTrue(dot > 0);
    }

    @Test
    public void settingskeptafterrestart() throws Exception
    {
        menu();
        // In the home menu, bar button 0 opens the settings dialog of six switches, each toggled
        // once.
        bar(0).performClick();
        idle();
        ViewGroup ll = (ViewGroup) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals(6, ll.getChildCount());
        for (int i = 0; i < 6; i++)
            ((Switch) ll.getChildAt(i)).toggle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Saving applies the toggles at once: the distance alert is now off and the compass on.
        assertFalse(Common.options.alertloin);
        assertTrue(MainActivity.carte.compasson);
        // The restart rebuilds the activity, so these values are read back from what the app
        // saved.
        start();
        Common.Options o = Common.options;
        assertFalse(o.alertloin || o.followgps || o.poiauto || o.sonok);
        assertTrue(o.modeeco);
        assertTrue(MainActivity.carte.compasson);
    }

    @Test
    public void infomatchesroute() throws Exception
    {
        menu();
        tap(R.id.poi);
        // On the list screen, bar button 1 opens the route info.
        bar(1).performClick();
        idle();
        double length = 0, gain = 0;
        for (Segment s : gpx.trk[0].seg)
            for (int k = 1; k < s.wpt.length; k++)
            {
                android.location.Location l = new android.location.Location("");
                l.setLatitude(s.wpt[k - 1].latitude);
                l.setLongitude(s.wpt[k - 1].longitude);
                length += s.wpt[k].distance(l);
                gain += Math.max(0, s.wpt[k].altitude - s.wpt[k - 1].altitude);
            }
        String msg = message(dialog());
        // The French locale writes a decimal comma, so 1234 m gives "Longueur : 1,2 km".
        assertTrue(msg, msg.contains(String.format(Locale.FRANCE, "Longueur : %.1f km", length / 1000)));
        assertTrue(msg, msg.contains("Dénivelé positif : " + Math.round(gain) + " m"));
        assertTrue(msg, msg.contains("Points d'intérêt : " + gpx.poi.length));
        android.location.Location here = new android.location.Location("");
        here.setLatitude(43.2);             // the start of the track
        here.setLongitude(2.35);
        // Called with a position at the start of the track, the info must end with a zero
        // distance.
        MainActivity.common.popupinfo(here, gpx);
        assertTrue(message(dialog()).endsWith("\nDistance : 0 m"));
    }

    @Test
    public void filterleavingnothingwarnsandreopens() throws Exception
    {
        menu();
        // a route with unnamed lines whose places all have a type, so that the filters can hide them all
        for (Segment s : gpx.trk[0].seg)
            s.wpt[0].name = null;
        for (Waypoint w : gpx.poi)
            if (w.type == null)
                w.type = gpx.filters[0];
        tap(R.id.poi);
        // On the list screen, bar button 2 opens the filters; clicking every row unticks them all.
        bar(2).performClick();
        idle();
        AlertDialog filters = dialog();
        for (int i = 0; i < gpx.filters.length; i++)
            filters.getListView().performItemClick(null, i, i);
        filters.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The warning is the second-to-last dialog shown, because the filter dialog reopened after
        // it is the last.
        AlertDialog warn = (AlertDialog) shown.get(shown.size() - 2);
        assertEquals("Aucun point ne correspond aux filtres.", message(warn));
        assertNotSame(filters, dialog());
        // The reopened dialog lists every filter again.
        assertEquals(gpx.filters.length, dialog().getListView().getCount());
        // ticking one again lists its places
        dialog().getListView().performItemClick(null, 0, 0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // One type ticked again gives a non-empty list.
        assertTrue(mainview.getChildAt(1) instanceof ListView);
        assertTrue(MainActivity.liste.length > 0);
    }

    @Test
    public void codeentryemptyanswer() throws Exception
    {
        menu();
        // The link is changed in place to CODE@?, so the route button asks for a code.
        gpx.existpoi("La bastide du Pech").link = "CODE@?";
        tap(R.id.poi);
        row(9);
        a.findViewById(R.id.hasgpx).performClick();
        idle();
        AlertDialog ask = dialog();
        // The code field opens empty and is confirmed as it is.
        assertEquals("", ((EditText) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until another dialog replaces the code dialog; with no server reachable, it is the
        // unknown code alert.
        Start.run(15000, () -> dialog() != ask);
        assertEquals("Code inconnu ou pas de connexion.", message(dialog()));
        // The bundled route stays loaded after the failed code.
        assertEquals("krkxl2.gpx", gpx.filename);
    }

    @Test
    public void backattopconfirmsquitandsaves() throws Exception
    {
        menu();
        // Back in the home menu asks whether to quit; the negative button keeps the activity open.
        a.onBackPressed();
        idle();
        assertEquals("Voulez-vous quitter ?", message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        idle();
        SecurityManager sm = System.getSecurityManager();
        // Quitting is expected to call System.exit: checkExit throws so the JVM running the tests
        // survives, while checkPermission allows everything else, including setting the old
        // manager back.
        System.setSecurityManager(new SecurityManager()
        {
            public void checkPermission(java.security.Permission p) { }
            public void checkExit(int status) { throw new SecurityException("exit"); }
        });
        try
        {
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            fail();
        }
        catch (RuntimeException e)
        {
            // The exception may arrive wrapped by the click handler.
            assertTrue(String.valueOf(e), e instanceof SecurityException || e.getCause() instanceof SecurityException);
        }
        finally
        {
            System.setSecurityManager(sm);
        }
        assertTrue(a.isFinishing());
        // Before exiting, the app saves the route's file name and the current status under GPXname
        // and Status.
        assertEquals("krkxl2.gpx", PreferenceManager.getDefaultSharedPreferences(a).getString("GPXname", null));
        assertEquals(status, PreferenceManager.getDefaultSharedPreferences(a).getInt("Status", 0));
    }

    @Test
    public void getlanguagepicksdevicelanguage()
    {
        Locale old = Locale.getDefault();
        try
        {
            // Entries are picked by device language, German falls back to the first entry, text
            // without language tags comes back unchanged, and null gives "".
            Locale.setDefault(Locale.ENGLISH);
            assertEquals("Hello", Misc.getlanguage("fr:Bonjour|en:Hello", null));
            Locale.setDefault(Locale.FRENCH);
            assertEquals("Bonjour", Misc.getlanguage("fr:Bonjour|en:Hello", null));
            Locale.setDefault(Locale.GERMAN);
            assertEquals("Bonjour", Misc.getlanguage("fr:Bonjour|en:Hello", null));
            assertEquals("Office de tourisme", Misc.getlanguage("Office de tourisme", null));
            assertEquals("", Misc.getlanguage(null, null));
        }
        finally
        {
            // Restored so that other tests keep their locale.
            Locale.setDefault(old);
        }
    }
}
