/*
 * Loads a route's game file into variables, tap zones and named task lists, then runs one task at
 * a time inside the static run frame. runseq starts a sequence or, during a game, pushes the
 * interrupted task onto levels with a resume flag. starttask records the frame's children, shows
 * the task's texts and runs its JSON action. goon then removes the added views, applies Set, picks
 * a target, and starts the next task, returns to the interrupted level, or finishes. The running
 * flags, answer slots and typed texts are static; setrunview must be called before any sequence
 * starts.
 */
package com.brirolio.gamelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Parcours;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.ParamRunnable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Game engine: runs the sequences of a route's game file over the run frame.
 *
 * Game file = the route's .gpx name with ".json", in the files dir:
 *  {"Width":1600, "Height":900, "Phone":false, "Back":"#A0000000", "Vars":{"score":"0",...},
 *   "Zones":[display...], "Sequences":{"<name>":[task,...], ...}}
 *  Width/Height: game units (GameRect), Phone: portrait format, Back: run frame colour,
 *  Zones: extra tap zones added to every zone action.
 * Sequences: "init" (initial()), "first" (run()), "backpress" (back key), others are started by a
 *  point of typeinfo 9 whose link names them (runpoi) or by a panorama "file#$P<name>" (runseqAR).
 * Task: {"Action":{"Type":int,"Text":str,"Disp":[display...]}, "Label":str, "Show":[display...],
 *        "Set":["name=value","name+=number",...], "If":"<a><op><b>", "Next":[target,...],
 *        "Goto":target}
 *  Type: 0 WAIT, 1 QCM, 2 SAISIE, 3 VIDEO, 4 PANO, 5 PUZZLE, 6 SCAN, 7 ZONE, 8 EXTERN (see Action).
 *  Show: texts shown while the task runs. The views a task adds are removed when it ends.
 *  At its end: Set is applied, then the branch is chosen: with "If" (op ==,!=,>,<,>=,<=; numbers
 *  compared as numbers) branch 1 when true, 2 when false; else branch = the answer (qcm slot 0:
 *  choice 1..4, zone n, steps). Next[branch-1] is the target, else Goto, else the following task;
 *  a target is a label of the same sequence, a sequence name (its first task), or "END" (the game
 *  ends).
 *  The end of a sequence ends the game, or goes back to the sequence it interrupted.
 * Variables: "#name#" in texts is replaced by the value; pseudo variables saisie0..9 (typed
 *  texts, HTTP replies) and qcm0..9 (answers). affectvar mode 16 turns a variable into a list
 *  "a;b;c" (separator ';').
 */
public class Game
{
    /** Run frame: FrameLayout given by the activity and its rectangle in game units. */
    public static class FlRun
    {
        public FrameLayout fl;
        /**
         * The frame's rectangle in game units; setrunview sets it to the game's full width and
         * height.
         */
        public GameRect grect;

        public void setcolor(int argb)
        {
            fl.setBackgroundColor(argb);
        }
    }

    public static Activity activity;
    public static Runnable fullscreen;
    public static Runnable endfullscreen;
    public static Runnable checkpedo;
    public static Runnable checkpedoback;
    public static Runnable checkcamera;
    public static Runnable checkcameraback;
    public static Runnable launchvuforia;
    public static ParamRunnable launch360;
    public static Intent intentvuforia;
    public static Game currentgame;
    public static Action aftervideo;
    public static boolean fadeinout;
    public static FlRun fl_run;
    public static GPX gpx;
    public static HTTPManager httpmanager;
    public static Parcours parcours;
    public static String derbyuser;

    /**
     * Static, so one game runs at a time across all Game instances; every constructor resets these
     * flags.
     */
    private static boolean running = false;
    private static boolean finished = false;
    /**
     * Ten text slots named saisie0 to saisie9; a null slot reads as empty in givevarvalue.
     */
    private static String[] saisie = new String[10];
    /**
     * Ten answer slots; slot 0 is reset at every task start and read as the branch number in goon.
     */
    private static int[] qcm = new int[10];
    /**
     * The display last registered by the editor; managewysiwyg makes its view draggable.
     */
    private static Display memodisp;

    /**
     * The task whose action is pending; null when no game runs.
     */
    public Task currenttask;
    public String aftergame = "";

    /**
     * Stays true unless the game file was found and parsed.
     */
    private boolean empty = true;
    private int normwidth = 1600;
    private int normheight = 900;
    private boolean phone = false;
    private int backcolor = Color.TRANSPARENT;
    /**
     * Keeps variables in the order they were first set.
     */
    private HashMap<String, String> vars = new LinkedHashMap<String, String>();
    private HashMap<String, List<Task>> sequences = new HashMap<String, List<Task>>();
    private List<Display> zones;
    // séquences interrompues : tâche en cours et reprise (goon) ou non à la fin
    private ArrayList<Task> levels = new ArrayList<Task>();
    /**
     * Parallel to levels: entry i says whether levels[i] goes on when the sequence above it ends;
     * the two lists always grow and shrink together.
     */
    private ArrayList<Boolean> resumes = new ArrayList<Boolean>();

    public Game()
    {
        // Creating any Game clears the shared running and finished flags and drops a pending
        // aftervideo.
        running = false;
        finished = false;
        aftervideo = null;
    }

    // Jeu du parcours : xxx.gpx -> xxx.json ; absent ou illisible -> jeu vide
    public static Game load(String gpxfilename)
    {
        Game game = new Game();
        if (gpxfilename == null)
            return game;
        String name = gpxfilename;
        // The extension test ignores case, so Walk.GPX also maps to Walk.json; a name without .gpx
        // just gets .json added.
        if (name.toLowerCase().endsWith(".gpx"))
            name = name.substring(0, name.length() - 4);
        String st = Misc.lirefichierexterne(Misc.givefile(name + ".json"));
        if (st == null)
            return game;
        try
        {
            game.parse(new JSONObject(st));
            game.empty = false;
        } catch (JSONException e)
        {
            // A parse error discards everything parsed so far and returns a fresh empty game.
            return new Game();
        }
        // The stored user is read only when none is set yet and an activity exists; the early
        // returns above skip this step.
        if (((derbyuser == null) || derbyuser.isEmpty()) && (activity != null))
            derbyuser = activity.getSharedPreferences("game", Context.MODE_PRIVATE).getString("derbyuser", null);
        return game;
    }

    private void parse(JSONObject jo) throws JSONException
    {
        // Reads the top level and then each sequence; with no Sequences the game is still
        // non-empty for isempty, but existgame reports nothing to run.
        normwidth = jo.optInt("Width", 1600);
        normheight = jo.optInt("Height", 900);
        phone = jo.optBoolean("Phone", false);
        if (jo.has("Back"))
        {
            Object o = jo.get("Back");
            // Back takes an int ARGB or any colour string that Color.parseColor understands.
            backcolor = (o instanceof Number) ? ((Number) o).intValue() : Color.parseColor(o.toString());
        }
        JSONObject jv = jo.optJSONObject("Vars");
        if (jv != null)
            jsonstringtovars(jv.toString());
        zones = parsedisp(jo.optJSONArray("Zones"));

        JSONObject js = jo.optJSONObject("Sequences");
        if (js == null)
            return;
        Iterator<String> it = js.keys();
        while (it.hasNext())
        {
            String seqname = it.next();
            JSONArray ja = js.getJSONArray(seqname);
            List<Task> seq = new ArrayList<Task>();
            for (int i = 0; i < ja.length(); i++)
            {
                JSONObject jt = ja.getJSONObject(i);
                Task t = new Task();
                t.seq = seqname;
                // index is the task's position in its list; findtask uses it to fall through to
                // the next task.
                t.index = i;
                t.label = jt.optString("Label", null);
                t.action = jt.optJSONObject("Action");
                t.show = parsedisp(jt.optJSONArray("Show"));
                t.set = parsestrings(jt.optJSONArray("Set"));
                t.test = jt.optString("If", null);
                t.next = parsestrings(jt.optJSONArray("Next"));
                t.gotonext = jt.optString("Goto", null);
                seq.add(t);
            }
            sequences.put(seqname, seq);
        }
    }

    private List<Display> parsedisp(JSONArray ja) throws JSONException
    {
        // Returns null for an absent array, so callers test for null, not for empty.
        if (ja == null)
            return null;
        List<Display> l = new ArrayList<Display>();
        for (int i = 0; i < ja.length(); i++)
            l.add(new Display(this, ja.getJSONObject(i)));
        return l;
    }

    private static String[] parsestrings(JSONArray ja)
    {
        if (ja == null)
            return null;
        String[] tab = new String[ja.length()];
        for (int i = 0; i < ja.length(); i++)
            tab[i] = ja.optString(i, "");
        return tab;
    }

    // ------------------------------------------------ état

    public boolean isempty()
    {
        return empty;
    }

    public boolean existgame()
    {
        // True only when at least one sequence was parsed, unlike isempty, which only says whether
        // a file was read and parsed.
        return !sequences.isEmpty();
    }

    public boolean hasinitsequence()
    {
        return sequences.containsKey("init");
    }

    public boolean hasfirstsequence()
    {
        return sequences.containsKey("first");
    }

    public boolean hasbacksequence()
    {
        return sequences.containsKey("backpress");
    }

    public boolean isphoneformat()
    {
        return phone;
    }

    public int getnormwidth()
    {
        return normwidth;
    }

    public int getnormheight()
    {
        return normheight;
    }

    public static boolean isrunning()
    {
        return running;
    }

    public static boolean isfinished()
    {
        return finished;
    }

    public static FlRun givecurrentflrun()
    {
        return fl_run;
    }

    public static String getsaisie()
    {
        return saisie[0];
    }

    public static void setsaisie(String text, int slot)
    {
        // slot must be 0 to 9; saisie0 to saisie9 read these same slots.
        saisie[slot] = text;
    }

    public static void setqcm(int answer, int slot)
    {
        // slot must be 0 to 9; qcm0 to qcm9 read these same slots, and slot 0 also drives
        // branching.
        qcm[slot] = answer;
    }

    public void setgpx(GPX g)
    {
        gpx = g;
    }

    public List<Display> givezones()
    {
        return zones;
    }

    // Cadre de jeu : l'échelle des GameRect suit sa largeur en pixels
    public void setrunview(FrameLayout frame)
    {
        fl_run = new FlRun();
        fl_run.fl = frame;
        fl_run.grect = new GameRect(0, 0, normwidth, normheight);
        // A positive layout width is used; MATCH_PARENT, WRAP_CONTENT or missing params fall back
        // to the screen width.
        int w = (frame.getLayoutParams() != null) ? frame.getLayoutParams().width : 0;
        if (w <= 0)
            w = Misc.width;
        // Pixels per game unit: a 1080 px frame for a 1600-unit game gives 0.675, and
        // managewysiwyg divides by it to return to game units.
        GameRect.scale = (float) w / normwidth;
        fl_run.setcolor(backcolor);
    }

    // Nom de l'image d'un texte : le morceau (séparé par # ou |) qui est un fichier image, sinon le texte
    public String imgtext0(String text0)
    {
        if (text0 == null)
            return null;
        // Splits after expanding variables, so a variable may hold the file name;
        // "Look|castle.JPG" returns "castle.JPG" with its case kept, and with no image piece the
        // original unexpanded text comes back.
        for (String s : expand(text0).split("[#|]"))
        {
            String low = s.trim().toLowerCase();
            if (low.endsWith(".png") || low.endsWith(".jpg") || low.endsWith(".jpeg") || low.endsWith(".gif") || low.endsWith(".webp"))
                return s.trim();
        }
        return text0;
    }

    // ------------------------------------------------ variables

    private boolean isvar(String name)
    {
        // saisie0 to saisie9 and qcm0 to qcm9 count as variables even when unset, so their tokens
        // are always replaced.
        return vars.containsKey(name) || name.matches("(saisie|qcm)[0-9]");
    }

    public synchronized String givevarvalue(String name)
    {
        // Declared variables win over the slots, so a variable named qcm1 hides that answer;
        // unknown names give an empty string.
        if (vars.containsKey(name))
            return vars.get(name);
        if (name.matches("saisie[0-9]"))
            return (saisie[name.charAt(6) - '0'] == null) ? "" : saisie[name.charAt(6) - '0'];
        if (name.matches("qcm[0-9]"))
            return "" + qcm[name.charAt(3) - '0'];
        return "";
    }

    // mode 0 : affecte ; mode 16 : ajoute à la liste "a;b;c"
    public synchronized void affectvar(String name, int mode, String value)
    {
        String old = vars.get(name);
        // Mode 16 on a missing or empty variable just sets the value, so the list never starts
        // with ';'; "a" followed by adding "b" gives "a;b". Any other mode sets the value.
        if ((mode == 16) && (old != null) && !old.isEmpty())
            vars.put(name, old + ";" + value);
        else
            vars.put(name, value);
    }

    // Remplace les #variable# connues par leur valeur
    String expand(String text)
    {
        // null gives an empty string, so callers can set the result without checking.
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder();
        int p = 0;
        // Scans for pairs of '#'. A known name is replaced and scanning resumes after the closing
        // '#'. For an unknown name, the text before the closing '#' is copied and that '#' opens
        // the next pair, so "#1 #score#" with score 5 gives "#1 5".
        while (true)
        {
            int p1 = text.indexOf('#', p);
            int p2 = (p1 < 0) ? -1 : text.indexOf('#', p1 + 1);
            if (p2 < 0)
            {
                sb.append(text.substring(p));
                return sb.toString();
            }
            String name = text.substring(p1 + 1, p2);
            if (isvar(name))
            {
                sb.append(text, p, p1).append(givevarvalue(name));
                p = p2 + 1;
            }
            else
            {
                sb.append(text, p, p2);
                p = p2;
            }
        }
    }

    public void jsonstringtovars(String json)
    {
        if (json == null)
            return;
        try
        {
            // The whole text is parsed before any key is set, so malformed JSON sets nothing;
            // every key is then set with mode 0.
            JSONObject jo = new JSONObject(json);
            Iterator<String> it = jo.keys();
            while (it.hasNext())
            {
                String k = it.next();
                affectvar(k, 0, jo.optString(k));
            }
        } catch (JSONException e) {}
    }

    public String varstojsonstring(String[] names)
    {
        // Unknown names give empty strings, and slot names give their slot values.
        JSONObject jo = new JSONObject();
        try
        {
            for (String n : names)
                jo.put(n, givevarvalue(n));
        } catch (JSONException e) {}
        return jo.toString();
    }

    // Garde l'utilisateur (Game.derbyuser) dans les préférences
    public void setderbyuser()
    {
        if (activity != null)
            activity.getSharedPreferences("game", Context.MODE_PRIVATE).edit().putString("derbyuser", derbyuser).apply();
    }

    // ------------------------------------------------ éditeur

    public static void addmemodisp(Display d)
    {
        memodisp = d;
    }

    // La dernière vue enregistrée se déplace au doigt ; son gamerect suit
    public void managewysiwyg()
    {
        // Captured once, so registering another display later does not change this listener.
        final Display d = memodisp;
        if ((d == null) || (d.memoview == null))
            return;
        d.memoview.setOnTouchListener(new View.OnTouchListener()
        {
            float x0, y0;
            int l0, t0;

            @Override
            public boolean onTouch(View v, MotionEvent e)
            {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
                switch (e.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                        x0 = e.getRawX();
                        y0 = e.getRawY();
                        // Remembers where the finger and the view started, so each move applies an
                        // offset from the start rather than from the previous move.
                        l0 = lp.leftMargin;
                        t0 = lp.topMargin;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        lp.leftMargin = l0 + Math.round(e.getRawX() - x0);
                        lp.topMargin = t0 + Math.round(e.getRawY() - y0);
                        v.setLayoutParams(lp);
                        break;
                    case MotionEvent.ACTION_UP:
                        // On release, the margins return to game units by dividing by the scale,
                        // and width and height are kept; a 270 px margin at scale 0.675 gives 400.
                        d.gamerect = new GameRect(Math.round(lp.leftMargin / GameRect.scale), Math.round(lp.topMargin / GameRect.scale), d.gamerect.l(), d.gamerect.h());
                        break;
                }
                // Consumes every touch, so the view gets no click while it is draggable.
                return true;
            }
        });
    }

    // ------------------------------------------------ déroulement

    public void initial()
    {
        runseq("init", 0);
    }

    public void run(Object unused, boolean unused2)
    {
        runseq("first", 0);
    }

    // Séquence seule (touche retour) : en cours de jeu, la tâche interrompue attend toujours son action
    public void runseqalone(String seq, Object unused)
    {
        runseq(seq, 1);
    }

    // Séquence sur le panorama : à sa fin, la tâche panorama continue
    public void runseqAR(String seq, Object unused)
    {
        runseq(seq, 2);
    }

    public boolean runpoi(Waypoint wpt)
    {
        // Refused while a game runs; the point's link names the sequence, and a null or unknown
        // link returns false.
        if (running)
            return false;
        return runseq(wpt.link, 0);
    }

    // mode 0 : début de jeu ; 1 / 2 : en cours de jeu, interrompt la tâche courante (2 : la reprend à la fin)
    private boolean runseq(String name, int mode)
    {
        List<Task> seq = (name == null) ? null : sequences.get(name);
        // An unknown or empty sequence returns false and changes nothing.
        if ((seq == null) || seq.isEmpty())
            return false;
        if (running)
        {
            // While running, mode 0 is refused, so a point cannot start a second game.
            if (mode == 0)
                return false;
            // Pushes the interrupted task; its views stay in the frame and become part of the new
            // task's snapshot, so they survive the new sequence.
            levels.add(currenttask);
            resumes.add(mode == 2);
        }
        else
        {
            // First start: resets the per-game state, makes this the current game and asks for
            // full screen.
            running = true;
            finished = false;
            aftergame = "";
            levels.clear();
            resumes.clear();
            currentgame = this;
            fadeinout = true;
            if (fullscreen != null)
                fullscreen.run();
        }
        starttask(seq.get(0));
        return true;
    }

    private void starttask(Task t)
    {
        currenttask = t;
        // Cleared so a task whose action gives no answer branches on 0, which matches no Next
        // entry and falls to Goto or the following task.
        qcm[0] = 0;
        // Snapshot of the frame's children before the task adds anything; goon removes every child
        // not in it.
        t.before = new ArrayList<View>();
        for (int i = 0; i < fl_run.fl.getChildCount(); i++)
            t.before.add(fl_run.fl.getChildAt(i));
        if (t.show != null)
            for (Display d : t.show)
                fl_run.fl.addView(d.displaytv(300, false));
        // A new Action is built from the task's JSON each time, so a task started twice gets a
        // fresh action.
        new Action(this, t.action).run(this);
    }

    /**
     * Called when the action of task t is done. null (back from the scan activity): a wait parked
     * by "V" is released, else the current task goes on. A task of an interrupted sequence closes
     * the sequences above it; any other stale task is ignored.
     */
    public void goon(Task t)
    {
        if (!running)
            return;
        if (t == null)
        {
            if (aftervideo != null)
            {
                Action a = aftervideo;
                // Cleared before the call, so the parked wait is released only once.
                aftervideo = null;
                a.gotonext();
                return;
            }
            t = currenttask;
        }
        if (t == null)
            return;
        // A task from a lower level drops every level from its own upward and becomes current
        // again; a task on no level is ignored.
        if (t != currenttask)
        {
            int k = levels.indexOf(t);
            if (k < 0)
                return;
            // Example: levels [A, B, C] with t == B pops C and then B, leaving [A], and B becomes
            // current.
            while (levels.size() > k)
            {
                levels.remove(levels.size() - 1);
                resumes.remove(resumes.size() - 1);
            }
            currenttask = t;
        }

        // nettoyage des vues ajoutées par la tâche
        FrameLayout fl = fl_run.fl;
        // Walks backwards so removals don't shift the indexes still to visit; with no snapshot,
        // every child is removed.
        for (int i = fl.getChildCount() - 1; i >= 0; i--)
            if ((t.before == null) || !t.before.contains(fl.getChildAt(i)))
                fl.removeViewAt(i);
        // Also drops any click handler an action left on the frame.
        fl.setOnClickListener(null);
        fl.setClickable(false);

        // Set runs before the test, so If sees the new values.
        if (t.set != null)
            for (String s : t.set)
                applyset(s);

        // Example: QCM answer 3 with Next [a, b, c] targets c; with If, the branch is 1 or 2
        // whatever the answer.
        int branch = qcm[0];
        if ((t.test != null) && !t.test.isEmpty())
            branch = test(t.test) ? 1 : 2;
        String target = null;
        if ((t.next != null) && (branch >= 1) && (branch <= t.next.length))
            target = t.next[branch - 1];
        if ((target == null) || target.isEmpty())
            target = t.gotonext;

        // END also clears every interrupted level, so nothing resumes.
        if ("END".equals(target))
        {
            levels.clear();
            resumes.clear();
            finish();
            return;
        }
        Task nt = findtask(t, target);
        if (nt != null)
        {
            starttask(nt);
            return;
        }
        // fin de séquence
        if (!levels.isEmpty())
        {
            // Pops the interrupted task and makes it current again; it goes on at once only when
            // its level was pushed with mode 2, otherwise it waits for its own action to call
            // goon.
            Task back = levels.remove(levels.size() - 1);
            boolean resume = resumes.remove(resumes.size() - 1);
            currenttask = back;
            if (resume)
                goon(back);
            return;
        }
        finish();
    }

    private Task findtask(Task t, String target)
    {
        // Lookup order: a label in the same sequence, then a sequence name, then the next task by
        // index; an unknown target also falls through to the next task, and null means the
        // sequence has ended.
        List<Task> seq = sequences.get(t.seq);
        if ((target != null) && !target.isEmpty())
        {
            for (Task x : seq)
                if (target.equals(x.label))
                    return x;
            List<Task> other = sequences.get(target);
            if ((other != null) && !other.isEmpty())
                return other.get(0);
        }
        return (t.index + 1 < seq.size()) ? seq.get(t.index + 1) : null;
    }

    private void finish()
    {
        running = false;
        finished = true;
        currenttask = null;
        aftervideo = null;
        if (endfullscreen != null)
            endfullscreen.run();
    }

    // Fin de jeu sans séquence (on quitte le parcours)
    public void forceend()
    {
        // Ends the game like finish but does not run endfullscreen, and also clears the
        // interrupted levels.
        running = false;
        finished = true;
        currenttask = null;
        aftervideo = null;
        levels.clear();
        resumes.clear();
    }

    // "nom=valeur" ou "nom+=nombre", valeur avec #variables#
    private void applyset(String s)
    {
        // An entry with no '=' or starting with '=' is skipped.
        int p = s.indexOf('=');
        if (p <= 0)
            return;
        // '+=' adds numbers, with non-numeric values counting as 0; whole results drop the decimal
        // part, so score "3" with "+=2" gives "5" and with "+=0.5" gives "3.5".
        if (s.charAt(p - 1) == '+')
        {
            String name = s.substring(0, p - 1).trim();
            double v = todouble(givevarvalue(name)) + todouble(expand(s.substring(p + 1)));
            affectvar(name, 0, (v == Math.rint(v)) ? "" + (long) v : "" + v);
        }
        else
            affectvar(s.substring(0, p).trim(), 0, expand(s.substring(p + 1)));
    }

    private static double todouble(String s)
    {
        try
        {
            // Empty or non-numeric text reads as 0.
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private boolean test(String cond)
    {
        // The two-character operators come before their one-character prefixes, so "a>=3" is not
        // split at '>'; the first operator found decides, and text with none is false.
        String[] ops = {">=", "<=", "!=", "==", ">", "<", "="};
        for (String op : ops)
        {
            int p = cond.indexOf(op);
            if (p < 0)
                continue;
            String a = expand(cond.substring(0, p)).trim();
            String b = expand(cond.substring(p + op.length())).trim();
            int c;
            try
            {
                // Compares as numbers when both sides parse, otherwise as text ignoring case;
                // "10>9" is true numerically, although text order would make it false.
                c = Double.compare(Double.parseDouble(a), Double.parseDouble(b));
            } catch (NumberFormatException e)
            {
                c = a.compareToIgnoreCase(b);
            }
            switch (op)
            {
                case ">=": return c >= 0;
                case "<=": return c <= 0;
                case "!=": return c != 0;
                case ">": return c > 0;
                case "<": return c < 0;
                default: return c == 0;
            }
        }
        return false;
    }
}
