/*
 * Robolectric tests play games from the app's real start. A local HTTP server records every
 * request and answers the paths the games call. setup opens that server on a free loopback port,
 * points HTTPManager.redirect at it and clears static route and user state, so each test's start()
 * waits for a freshly loaded route. After that, the helpers read and drive the children of
 * Game.fl_run.fl, the frame the running game draws in: views, find, tap and touch act on it, wait
 * polls the request log, and idle advances the paused main looper's virtual clock.
 */
package com.brirolio.krkinter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.brirolio.gamelib.*;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.HTTPManager;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Games played as a user would, from the app's start; a local server answers. */
@RunWith(RobolectricTestRunner.class)
public class GameTest
{
    HttpServer server;
    /**
     * Copy-on-write because the server thread adds entries while the test thread streams over them
     * in wait.
     */
    List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<String>();
    /**
     * Server-side survey rows shared across requests: replaced by surveydelete, appended to by
     * surveyinsertkb and surveychange, and returned by surveylist; tests may also add rows
     * directly.
     */
    JSONArray survey = new JSONArray();

    @Before
    public void setup() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Each request is logged as "METHOD uri body"; an empty body leaves a trailing space,
            // as in "GET /krkxl2/hello.txt?nom=JEANPIERRE ".
            String uri = ex.getRequestURI().toString(), body = new String(ex.getRequestBody().readAllBytes(), "UTF-8"), rep = "";
            asked.add(ex.getRequestMethod() + " " + uri + " " + body);
            // The appended "&" lets the last parameter match too;
            // "prop=&game=krkxl2&var=score&value=1&" becomes ["score", "1"]. A query without var
            // and value stays whole, and only the insert and change branches read q.
            String[] q = (ex.getRequestURI().getQuery() + "&").replaceAll(".*var=([^&]*)&value=([^&]*)&.*", "$1 $2").split(" ");
            try
            {
                // Independent ifs on URI prefixes, not else-if; rep stays empty for paths that
                // have no answer.
                if (uri.startsWith("/krkxl2/hello.txt")) rep = "bonjour";
                if (uri.startsWith("/krkxl2/user")) rep = new JSONObject().put("Pseudo", body).put("Team", "B").toString();
                if (uri.startsWith("/surveydelete")) survey = new JSONArray();
                if (uri.startsWith("/surveyinsertkb") || uri.startsWith("/surveychange")) survey.put(new JSONObject().put("Var", q[0]).put("Value", q[1]));
                if (uri.startsWith("/surveylist")) rep = survey.toString();
            } catch (Exception e) {}
            // A length of -1 tells HttpServer there is no body; otherwise the length is the UTF-8
            // byte count, not the character count.
            ex.sendResponseHeaders(200, rep.isEmpty() ? -1 : rep.getBytes("UTF-8").length);
            ex.getResponseBody().write(rep.getBytes("UTF-8"));
            ex.close();
        });
        server.start();
        HTTPManager.redirect = "http://127.0.0.1:" + server.getAddress().getPort();
        // Static state from an earlier test is cleared so start() waits for a new route and the
        // game sees no stored user.
        MainActivity.gpx = null;
        Game.derbyuser = null;
    }

    @After
    public void stop() { server.stop(0); }

    MainActivity start() throws Exception
    {
        // Location is granted before the activity is built so that its start path does not stop at
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 20000 ms limit for the route to exist and report ready.
        Start.run(20000, () -> MainActivity.gpx != null && MainActivity.gpx.isreadytouse());
        // Four seconds of virtual time let posts delayed at start run; a dialog left open is then
        // dismissed so later clicks reach the game frame.
        idle(4000);
        if (ShadowDialog.getLatestDialog() != null)
            ShadowDialog.getLatestDialog().dismiss();
        idle(0);
        return a;
    }

    /**
     * idleFor runs every main-looper task due within ms of virtual time; idle(0) runs only those
     * already due.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static FrameLayout fl() { return Game.fl_run.fl; }

    /**
     * Direct children only, in drawing order; nested views are not searched.
     */
    static <T extends View> List<T> views(Class<T> c)
    {
        List<T> l = new ArrayList<T>();
        for (int i = 0; i < fl().getChildCount(); i++)
            if (c.isInstance(fl().getChildAt(i)))
                l.add(c.cast(fl().getChildAt(i)));
        return l;
    }

    /**
     * First TextView, subclasses included, whose text equals the key or whose tag equals it (an
     * Integer tag matches find(2)). Passing MultiTouch.class matches a MultiTouch tag instead.
     * Returns null when none matches, so callers fail on the click.
     */
    static View find(Object textortag)
    {
        for (TextView v : views(TextView.class))
            if (v.getText().toString().equals(textortag) || textortag.equals(v.getTag()) || ((textortag == MultiTouch.class) && (v.getTag() instanceof MultiTouch)))
                return v;
        return null;
    }

    static void tap() { fl().getChildAt(fl().getChildCount() - 1).performClick(); }      // the wait overlay: last view

    /**
     * Two pointer slots with ids 0 and 1 and all coordinates zero; n picks how many are sent, so n
     * = 1 uses only pointer 0. A pointer index can be shifted into action.
     */
    static void touch(View v, int action, int n)
    {
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pp[0].id = 0;
        pp[1].id = 1;
        // Down and event times are 0, meta and button state are 0, precision is 1, and device,
        // edge flags, source and flags are 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static FrameLayout.LayoutParams lp(View v) { return (FrameLayout.LayoutParams) v.getLayoutParams(); }

    /**
     * Returns the first logged request starting with the prefix, or null if none came within the
     * 10000 ms limit.
     */
    String wait(String start) throws Exception
    {
        Start.run(10000, () -> asked.stream().anyMatch(s -> s.startsWith(start)));
        return asked.stream().filter(s -> s.startsWith(start)).findFirst().orElse(null);
    }

    /** The bundled game, started from its point on the map, played through every action it uses. */
    @Test
    public void playbundledgame() throws Exception
    {
        MainActivity a = start();
        a.findViewById(R.id.parcours).performClick();
        idle(0);
        Waypoint w = MainActivity.gpx.existpoi("L'énigme du meunier");
        // The Marker wraps a dynamic proxy. The call named zzi is answered with the waypoint's
        // coordinates, int-returning calls with 0 because null cannot unbox, and anything else
        // with null.
        assertTrue(a.onMarkerClick(new Marker((zzx) Proxy.newProxyInstance(zzx.class.getClassLoader(), new Class[]{zzx.class},
                (p, m, args) -> m.getName().equals("zzi") ? new LatLng(w.latitude, w.longitude) : m.getReturnType() == int.class ? 0 : null))));
        Game g = MainActivity.game;
        // Starting the game clears its survey on the server first.
        assertNotNull(wait("GET /surveydelete.php?prop=&game=krkxl2"));
        survey.put(new JSONObject("{Var:autre,Value:x}")).put(new JSONObject("{Var:autre,Value:y}"));
        idle(0);
        tap();
        find("Blanc").performClick();
        idle(2000); // #D2
        // Spaces and lowercase on purpose: the requests below carry "JEANPIERRE", trimmed, joined
        // and uppercased.
        views(EditText.class).get(0).setText(" jean pierre ");
        views(ImageView.class).get(0).performClick(); // OK: #U#B
        View z2 = find(MultiTouch.class);
        touch(z2, MotionEvent.ACTION_DOWN, 1);
        // A single finger lifted leaves cote unset; the next gesture adds a second finger.
        touch(z2, MotionEvent.ACTION_UP, 1); // one finger is not enough
        touch(z2, MotionEvent.ACTION_DOWN, 1);
        // ACTION_POINTER_DOWN with pointer index 1 shifted into the action, reported with two
        // pointers.
        touch(z2, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2);
        assertEquals("0", g.givevarvalue("cote"));
        touch(z2, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2);
        assertEquals("0", g.givevarvalue("cote"));   // a finger still down
        touch(z2, MotionEvent.ACTION_UP, 1);
        // cote is set only when the last finger is lifted, to 2 after two fingers were down.
        assertEquals("2", g.givevarvalue("cote"));
        idle(0);

        // puzzle 3x2: piece k (added column by column) belongs in slot k, read from its margins
        List<ImageView> p = views(ImageView.class);
        // Every piece has the first piece's size. x0 and y0 start at 1 << 20 (1048576), above any
        // margin, so the minimums give the grid's top-left corner.
        int lw = lp(p.get(0)).width, lh = lp(p.get(0)).height, x0 = 1 << 20, y0 = 1 << 20;
        for (ImageView v : p)
        {
            x0 = Math.min(x0, lp(v).leftMargin);
            y0 = Math.min(y0, lp(v).topMargin);
        }
        // Slot s is column + 3 * row, read from the margins. The piece meant for it is index (s %
        // 3) * 2 + s / 3 because pieces were added column by column; for example slot 4 (column 1,
        // row 1) needs piece 3. When another piece sits there, the right one is long-clicked and
        // dropped on it, and layout params are read again on each pass.
        for (int s = 0; s < 6; s++)
            for (ImageView there : p)
                if (((lp(there).leftMargin - x0) / lw + 3 * ((lp(there).topMargin - y0) / lh) == s) && (there != p.get((s % 3) * 2 + s / 3)))
                {
                    p.get((s % 3) * 2 + s / 3).performLongClick();
                    there.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 0, 0, 0, 0, 0, null, null, null, null, null, false));
                    break;
                }
        // A solved puzzle removes every image from the frame.
        assertTrue(views(ImageView.class).isEmpty());

        assertEquals("GET /krkxl2/hello.txt?nom=JEANPIERRE ", wait("GET /krkxl2/hello.txt"));
        assertEquals("POST /krkxl2/user JEANPIERRE", wait("POST /krkxl2/user"));
        // 23 is the length of "POST /uploadfiledirect " (method, space, 17-character path, space),
        // so the rest is the JSON body.
        JSONObject up = new JSONObject(wait("POST /uploadfiledirect").substring(23));
        assertEquals("JEANPIERRE.png", up.getString("file"));
        // The decoded Base64 payload has exactly the byte length of the route's logo.png.
        assertEquals(MainActivity.gpx.GPXfindfile("logo.png").length(), android.util.Base64.decode(up.getString("text"), android.util.Base64.DEFAULT).length);
        assertNotNull(wait("GET /surveyinsertkb.php?prop=&game=krkxl2&var=score&value=1"));
        assertNotNull(wait("GET /surveychange.php?prop=&game=krkxl2&var=nom&value=JEANPIERRE"));
        // reponse holds the server's answer to hello.txt.
        assertEquals("bonjour", g.givevarvalue("reponse"));
        idle(1000); // #D1
        // Waits until the survey read has merged both "autre" rows.
        Start.run(10000, () -> g.givevarvalue("autre").equals("x;y"));
        assertNotNull(find("Bravo JEANPIERRE : 1 point(s), côté 2")); // #Pseudo# from DERBY@INIT
        assertEquals("x;y", g.givevarvalue("autre")); // GETADD: a repeated name becomes a list
        // The user JSON from the server, with Team "B", is kept in the "game" preferences under
        // "derbyuser".
        assertTrue(a.getSharedPreferences("game", Activity.MODE_PRIVATE).getString("derbyuser", "").contains("\"Team\":\"B\"")); // DERBY@UPDATE, kept
        tap();
        // The final tap opens the route's web page as a VIEW intent's data.
        assertEquals("https://www.example.com/krkxl2/", shadowOf(a).getNextStartedActivity().getDataString());
        assertFalse(Game.isrunning());
        assertNull(a.findViewById(R.id.framerun)); // back on the map
    }

    /** A point's game left with the back key (home menu) ends; a later tap on its point plays it again from its start. */
    @Test
    public void pointgameleftwithbackplaysagain() throws Exception
    {
        MainActivity a = start();
        Waypoint w = MainActivity.gpx.existpoi("L'énigme du meunier");
        // The same proxy marker is reused for both rounds.
        Marker m = new Marker((zzx) Proxy.newProxyInstance(zzx.class.getClassLoader(), new Class[]{zzx.class},
                (p, method, args) -> method.getName().equals("zzi") ? new LatLng(w.latitude, w.longitude) : method.getReturnType() == int.class ? 0 : null));
        // Two rounds: the second proves that leaving with back did not leave the game mid-way,
        // since it shows the start screen again.
        for (int i = 0; i < 2; i++)
        {
            a.findViewById(R.id.parcours).performClick();
            idle(0);
            assertTrue(a.onMarkerClick(m));
            idle(0);
            // The running game's frame is the view with id framerun.
            assertSame(fl(), a.findViewById(R.id.framerun));
            assertNotNull(find("Petit jeu du parcours : touchez l'écran pour commencer"));
            // Back on this point's game ends it and removes the frame.
            a.onBackPressed();
            idle(0);
            assertNull(a.findViewById(R.id.framerun));
            assertFalse(Game.isrunning());
        }
    }

    /** A track-less route with a first sequence: landscape start, back key, scan return, route opened after. */
    @Test
    public void tracklessgame() throws Exception
    {
        // A bare activity only gives access to the files directory and preferences before
        // MainActivity exists.
        Activity app = Robolectric.buildActivity(Activity.class).get(); // test route saved as the chosen one
        // The zip holds a one-waypoint GPX with no track and a JSON with two sequences: "first",
        // run at start, and "backpress", run on the back key.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(app.getFilesDir(), "@krkxl2.zip"))))
        {
            z.putNextEntry(new ZipEntry("jeu.gpx"));
            z.write("<gpx><wpt lat=\"43.2\" lon=\"2.3\"><name>A</name></wpt></gpx>".getBytes());
            z.putNextEntry(new ZipEntry("jeu.json"));
            // In the second action, Set copies the first two input fields and the chosen choice
            // into a, b and n. In the third action, Next[0] is empty and Next[1] is END.
            z.write(("{Sequences:{first:[{Action:{Type:0,Text:'#V'}},"
                    + "{Action:{Type:2,Text:'IN2#NB2#L',Disp:[{Text:a},{Text:b},{Text:z1},{Text:z2}]},Set:['a=#saisie0#','b=#saisie1#','n=#qcm0#']},"
                    + "{Action:{Type:7,Text:'#3D7,1',Disp:[{Text:q},{Text:z}]},Next:['','END']},"
                    + "{Action:{Type:8,Text:'CODE@x/bastide.gpx'}}],"
                    + "backpress:[{Action:{Type:1,Disp:[{Text:'Quitter ?'},{Text:oui},{Text:non}]},Next:['END']}]}}").getBytes());
        }
        // code0 and name0 in "parcours" make this zip the route opened at start.
        app.getSharedPreferences("parcours", Activity.MODE_PRIVATE).edit().putString("code0", "krkxl2").putString("name0", "@krkxl2").commit();
        MainActivity a = start();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // Rotating the display and the resources to landscape, then delivering the configuration
        // change, is what lets the game start; isrunning is checked just after.
        shadowOf(a.getWindowManager().getDefaultDisplay()).setRotation(android.view.Surface.ROTATION_90);
        RuntimeEnvironment.setQualifiers("+land");
        a.onConfigurationChanged(a.getResources().getConfiguration());
        idle(0);
        assertTrue(Game.isrunning());
        // The waiting task is kept to prove the backpress sequence hands it back.
        Object wait = MainActivity.game.currenttask;

        a.onBackPressed(); // backpress sequence over the waiting task
        idle(0);
        // Answering "non" to the back sequence's question returns to the same waiting task.
        find("non").performClick();
        assertSame(wait, MainActivity.game.currenttask);
        // Request code 2000 with the extra "Vuforia_detect" set to "cible" delivers a scan result
        // that the waiting task accepts.
        a.onActivityResult(2000, Activity.RESULT_OK, new Intent().putExtra("Vuforia_detect", "cible"));
        idle(0);

        views(EditText.class).get(0).setText("Deux MOTS");
        // Integer tag 2 is the second answer zone; the second field is left empty on purpose.
        find(2).performClick(); // answer zone 2 with the second field empty
        Game g = Game.currentgame;
        // "Deux MOTS" is stored lowercased as "deux mots".
        assertEquals("deux mots", g.givevarvalue("a")); // #L
        assertEquals("", g.givevarvalue("b"));
        assertEquals("2", g.givevarvalue("n"));
        // "1,7" is the text shown on zone 1; because Next[0] is empty, play continues with the
        // next action.
        find("1,7").performClick(); // zone 1 (#3D7): Next[0] empty, goes on to CODE@
        // The CODE@ action switches the loaded route once the game ends; the wait ends when that
        // route is loaded and ready.
        Start.run(20000, () -> "bastide.gpx".equals(MainActivity.gpx.filename) && MainActivity.gpx.isreadytouse());
        assertEquals("bastide.gpx", MainActivity.gpx.filename); // CODE@: the route opens after the game
    }

    /** Editor calls of Action: text, JSON, renaming, preview whose views can be moved. */
    @Test
    public void editorcalls() throws Exception
    {
        MainActivity a = start();
        Game g = MainActivity.game;
        // 800 px wide for 1600 game units, so one unit is half a pixel.
        FrameLayout frame = new FrameLayout(a);
        frame.setLayoutParams(new FrameLayout.LayoutParams(800, 450));
        g.setrunview(frame); // 1600 units on 800 px
        // 101 units give 51 px, so 50.5 rounds up.
        assertEquals(51, GameRect.adapt(101));
        Action q = new Action(g, new JSONObject("{Type:1,Text:'#nom#?',Disp:[{Text:'Bonjour #nom#',Rect:[100,200,400,100],Back:'#FF0000FF'},{Text:oui,Rect:[100,400,400,100]}]}"));
        // toString shows the type name, " >> ", and the raw text.
        assertEquals("qcm >> #nom#?", q.toString());
        // Renaming changes #nom# both in the action text and in every displayed text.
        q.var_rename("nom", "prenom");
        assertEquals("#prenom#?", q.text);
        assertEquals("Bonjour #prenom#", q.disp.get(0).text0);
        String js = q.createjson().toString();
        // JSON written, read back and written again gives the same string.
        assertEquals(js, new Action(g, new JSONObject(js)).createjson().toString());
        q.wysiwyg();
        View v1 = frame.getChildAt(1);
        // Rect left 100 units is 50 px at this scale.
        assertEquals(50, lp(frame.getChildAt(0)).leftMargin);
        // A 40 px drag to the right (from x 10 to 50) is 80 units, so left goes from 100 to 180.
        v1.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v1.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, 30, 0));
        v1.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 30, 0));
        assertEquals(180, q.disp.get(1).gamerect.left); // the choice follows, in game units

        // zoneinitdisp: NB<n> adds 80x80 zones ten a row from y 80, cuts extra ones, relabels when the count matches
        Action z = new Action(g, new JSONObject("{Type:7,Text:'#NB3',Disp:[{Text:q},{Text:a}]}"));
        z.wysiwyg();
        // Two zones are added, so with the question there are four entries.
        assertEquals(4, z.disp.size());
        // The last added zone starts at left 240 units.
        assertEquals(240, z.disp.get(3).gamerect.left);
        z.text = "NB2";
        // With NB2 the extra zone is cut, and the remaining zones are relabelled 1 and 2.
        z.wysiwyg();
        assertEquals(3, z.disp.size());
        assertEquals("1", z.disp.get(1).text0);
    }

    /** Rules: branching, the F wait, list variables, the empty game. */
    @Test
    public void rules() throws Exception
    {
        MainActivity a = start();
        // Loading a route file that does not exist gives a Game with no game.
        assertFalse(Game.load("nothing.gpx").existgame());
        // r.json sits beside the name r.gpx that Game.load is given, and the load below picks it
        // up.
        try (FileOutputStream o = new FileOutputStream(new File(a.getFilesDir(), "r.json")))
        {
            // Trace: s adds 5 to n and tests n >= 10. It is false on the first pass (5), so
            // Next[1] '' goes on to the choice, whose first answer restarts s. Now n is 10, so
            // Next[0] jumps to the action labelled fin, whose Goto leads to t; t ends the game
            // when w equals ABC.
            o.write(("{Vars:{w:abc},Sequences:{s:[{Action:{Type:8,Text:''},Set:['n+=5'],If:'#n#>=10',Next:[fin,'']},"
                    + "{Action:{Type:1,Disp:[{Text:q},{Text:x},{Text:y}]},Next:[s,t]},"
                    + "{Label:fin,Action:{Type:0,Text:'#F1'},Goto:t}],"
                    + "t:[{Action:{Type:8,Text:''},If:'#w#==ABC',Next:['END']},{Action:{Type:0}}]}}").getBytes());
        }
        Game g = Game.load("r.gpx");
        // Both static fullscreen hooks are cleared before this game runs in a bare frame.
        Game.fullscreen = null;
        Game.endfullscreen = null;
        g.setrunview(new FrameLayout(a));
        Waypoint w = new Waypoint();
        // A waypoint's link names the sequence runpoi starts.
        w.link = "s";
        assertTrue(g.runpoi(w));
        // Compared as text, "5" >= "10" would hold; compared as numbers it fails, which leaves n
        // at 5.
        assertEquals("5", g.givevarvalue("n")); // 5 >= 10 is false as numbers
        find("x").performClick(); // answer 1: sequence s again
        assertEquals("10", g.givevarvalue("n"));
        // Nothing is shown yet; the tap overlay appears only after 1 s of virtual time.
        assertEquals(0, fl().getChildCount()); // #F1: the tap overlay comes after 1 s
        idle(1000);
        // "abc" equals "ABC" here, so the case of letters is ignored and t's Next ends the game.
        tap(); // then t: abc == ABC ends the game
        assertFalse(Game.isrunning());
        assertTrue(Game.isfinished());

        // With 16 a value is appended after ';', giving "a;b"; with 0 the value replaces the whole
        // list.
        g.affectvar("l", 16, "a");
        g.affectvar("l", 16, "b");
        assertEquals("a;b", g.givevarvalue("l"));
        g.affectvar("l", 0, "c");
        assertEquals("c", g.givevarvalue("l"));
    }
}
