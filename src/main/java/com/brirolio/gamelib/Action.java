/*
 * Runs one step of a game script and reads and writes it as JSON. The JSON constructor and
 * createjson convert the step to and from a type code, a parameter string and an optional list of
 * Display items. run() builds that step's screen on the current run frame layout. A click, timer,
 * solved puzzle, validated input or HTTP reply then calls game.goon with the task captured when
 * run started. Results go back through Game.setqcm and Game.setsaisie. wysiwyg() draws the same
 * displays for editing, and the static puzzle and input fields are shared by all instances.
 */
package com.brirolio.gamelib;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscRect;
import com.brirolio.misclib.MiscView;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Photo;
import com.brirolio.misclib.ScreenAppear;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One scripted step. Its behaviour depends entirely on type and on how text is parsed for that
 * type.
 */
public class Action {

    /**
     * Game given at construction. The camera, pedometer and audio runnables, gotonext, answerinput
     * and zoneinitdisp use it. The run() branches mostly resume through the currentgame argument
     * instead.
     */
    private Game game;                          // Jeu auquel appartient cette action
    /**
     * One of the ACT_* codes. toString, run and wysiwyg switch on it, and run logs any value
     * outside the list.
     */
    public int type;                            // type d'action

    /**
     * These numbers are what createjson writes under "Type" and the JSON constructor reads back,
     * so renumbering them changes the meaning of stored actions.
     */
    final static int ACT_WAIT = 0;              // Attente temporisée ou non
    final static int ACT_QCM = 1;               // Display texte et gestion des choix
    final static int ACT_SAISIE = 2;            // Prise en compte des données saisies
    final static int ACT_VIDEO = 3;             // Video, photo, audio ou podomètre
    final static int ACT_PANO = 4;              // Photo panoramique à afficher
    final static int ACT_PUZZLE = 5;            // Puzzle à composer
    final static int ACT_SCAN = 6;              // Code à scanner
    final static int ACT_ZONE = 7;              // QCM sur zones tactiles
    final static int ACT_EXTERN = 8;            // Appeler une application ou un service externe

    /**
     * Format depends on type. Examples: "5" or "#D5" for a wait, "#IN2#NB3#U" for input, "PEDO" or
     * an image name for ACT_VIDEO, "FCT@HTTPGET:..." for an external call. It is null when absent
     * from the JSON.
     */
    public String text;                         // Paramètres de l'action (fichier, délai, options...)
    /**
     * Role of each index depends on type. For QCM, 0 is the question and 1 to 4 are the choices.
     * For ZONE, 0 is the header and the rest are touch zones. For input, the first IN items are
     * fields and the next NB are answer zones. For PUZZLE, 0 is the image and 1 holds the grid
     * size.
     */
    public List<Display> disp;                  // Liste éventuelle des autres Display associés

    /**
     * Set while passalasuite's wait view is shown, or while the "V" form of ACT_WAIT waits.
     * gotonext clears it before resuming, so a late timer or a second tap cannot call goon twice.
     */
    private boolean attente;
    /**
     * Task captured at the start of run(). Every completion path passes it to goon, so callbacks
     * that arrive later resume this action's task and not whatever is current then.
     */
    private Task memotask;

    /**
     * Transparent full-game TextView placed under the choices. Its empty click listener consumes
     * taps that miss every choice. removeallzone removes it and resets it to null.
     */
    private TextView fullzone;

    /**
     * View added by passalasuite and removed by gotonext. It is either a small run button or an
     * invisible frame the size of the game.
     */
    private View waitview;

    /**
     * Returns the parameter string as the thumbnail source for video, panorama and puzzle steps.
     * For any other type it returns null. For ACT_VIDEO this may be a keyword such as "PEDO"
     * rather than a file.
     */
    public String hasthumb() {
        if ((type == ACT_VIDEO) || (type == ACT_PANO) || (type == ACT_PUZZLE))
            return text;
        else
            return null;
    }

    /**
     * Defaults are set before parsing, so a null object or a JSON error still leaves a usable wait
     * action. A JSONException caught midway keeps whatever was read so far, for example a Disp
     * list only partly filled.
     */
    public Action(Game currentgame, JSONObject jo) {
        game = currentgame;
        type = ACT_WAIT;
        text = null;
        disp = null;
        fullzone = null;
        if (jo == null) return;

        try {
            // "Type" is required. If it is missing, getInt throws and the action stays ACT_WAIT
            // with no text and no displays.
            type = jo.getInt("Type");
            if (jo.has("Text"))
                text = jo.getString("Text");

            if (jo.has("Disp")) {
                JSONArray ja = jo.getJSONArray("Disp");
                // The list is created only when the key exists. Null therefore means "no Disp"
                // rather than empty, and createjson keeps that distinction on output.
                disp = new ArrayList<Display>();
                for (int i=0; i<ja.length(); i++)
                    disp.add(new Display(game, ja.getJSONObject(i)));
            }
        } catch (JSONException e) {}
    }

    /**
     * Blank action, the same state the JSON constructor leaves for a null object.
     */
    public Action(Game currentgame) {
        game = currentgame;
        type = ACT_WAIT;
        text = null;
        disp = null;
        fullzone = null;
    }

    /**
     * Inverse of the JSON constructor. Text and Disp are written only when non-null, so a loaded
     * action round-trips without gaining empty keys.
     */
    public JSONObject createjson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("Type", type);
            if (text != null)
                jo.put("Text", text);
            if (disp != null) {
                JSONArray ja = new JSONArray();
                for (int i=0; i<disp.size(); i++)
                    ja.put(i, disp.get(i).createjson());
                jo.put("Disp", ja);
            }
        } catch (JSONException e) {}

        return jo;
    }

    @Override
    public String toString() {
        // Builds a one-line label, for example type 0 with text "5" gives "wait : 5".
        // Question-like types (qcm, saisie, qcmzone) use " >> " instead of " : ". saisie also
        // appends the first display's text0. An unknown type gives the empty string.
        String s = "";
        switch (type) {
            case ACT_WAIT:
                s += "wait";
                if (text != null)
                    s += " : " + text;
                break;

            case ACT_QCM:
                s += "qcm";
                if (text != null)
                    s += " >> " + text;
                break;

            case ACT_SAISIE:
                s += "saisie";
                if (text != null)
                    s += " >> " + text;
                if ((disp != null) && (disp.size() > 0))
                    s += " >> " + disp.get(0).text0;
                break;

            case ACT_VIDEO:
                s += "video";
                if (text != null)
                    s += " : " + text;
                break;

            case ACT_PANO:
                s += "pano";
                if (text != null)
                    s += " : " + text;
                break;

            case ACT_PUZZLE:
                s += "puzzle";
                if (text != null)
                    s += " : " + text;
                break;

            case ACT_SCAN:
                s += "scan";
                if (text != null)
                    s += " : " + text;
                break;

            case ACT_ZONE:
                s += "qcmzone";
                if (text != null)
                    s += " >> " + text;
                break;

            case ACT_EXTERN:
                s += "extern";
                if (text != null)
                    s += " : " + text;
                break;

            default:
        }

        return s;
    }

    /**
     * Stored in Game.checkpedoback before Game.checkpedo runs. When run, it starts the pedometer
     * and resumes the task captured by run().
     */
    private Runnable stepcounter = new Runnable() {
        @Override
        public void run() {
            Misc.startpedo();
            game.goon(memotask);
        }
    };

    /**
     * Records to the file named by the current input value, then resumes at once without waiting
     * for the recording to end. An ACT_VIDEO step with text "STOP" ends it.
     */
    private Runnable recordaudio = new Runnable() {
        @Override
        public void run() {
            Misc.recordfile(Game.getsaisie());
            game.goon(memotask);
        }
    };

    /**
     * Prepares button images and hands capture to Photo. The task resumes only when Photo calls
     * the supplied ParamRunnable. Text "video" (any case) selects movie capture. Any other
     * non-empty text is taken as a background image name.
     */
    private Runnable takephoto = new Runnable() {
        @Override
        public void run() {
            ImageView ivrun = new ImageView(Game.activity);
            ivrun.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Output name comes from the last input value. It falls back to "#movie.mp4" or
            // "#photo.jpg" when that value is null or empty.
            String filename = Game.getsaisie();

            if ((text != null) && (text.equalsIgnoreCase("video"))) {
                ivrun.setImageDrawable(Game.activity.getResources().getDrawable(R.drawable.btn_video, null));

                ImageView ivback = new ImageView(Game.activity);
                ivback.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ivback.setImageDrawable(Game.activity.getResources().getDrawable(R.drawable.btn_run, null));

                if ((filename == null) || (filename.isEmpty()))
                    filename = "#movie.mp4";

                Photo.takemovie(Game.activity, GameRect.adapt(game.getnormwidth()), GameRect.adapt(game.getnormheight()), ivrun, ivback, Game.fl_run.fl, filename, new ParamRunnable(null) {
                    @Override
                    public void run() {
                        game.goon(memotask);
                    }
                });
                return;
            }

            ivrun.setImageDrawable(Game.activity.getResources().getDrawable(R.drawable.btn_snapshot, null));

            ImageView ivback = new ImageView(Game.activity);
            ivback.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ivback.setImageDrawable(Game.activity.getResources().getDrawable(R.drawable.btn_screen, null));

            ImageView ivchecked = new ImageView(Game.activity);
            ivchecked.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ivchecked.setImageDrawable(Game.activity.getResources().getDrawable(R.drawable.btn_cheked, null));

            ImageView ivdelete = new ImageView(Game.activity);
            ivdelete.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ivdelete.setImageDrawable(Game.activity.getResources().getDrawable(R.drawable.btn_delete, null));

            if ((filename == null) || (filename.isEmpty()))
                filename = "#photo.jpg";

            File bgfile = null;
            ImageView ivbg = null;

            // The background view covers the full screen (Misc.width by Misc.height). If the file
            // cannot be decoded, ivbg stays blank but is still passed along with bgfile.
            if ((text != null) && (!text.isEmpty())) {
                ivbg = MiscView.initiv(null, null);
                ivrun.setScaleType(ImageView.ScaleType.CENTER_CROP);
                bgfile = Game.gpx.GPXfindfile(text);
                Bitmap bmp = Misc.loadbitmap(bgfile);

                if (bmp != null)
                    ivbg.setImageBitmap(bmp);
                MiscView.placeview(ivbg, new MiscRect(0, 0, Misc.width, Misc.height));
            }

            Photo.takepicture(Game.activity, GameRect.adapt(game.getnormwidth()), GameRect.adapt(game.getnormheight()), ivrun, ivback, ivchecked, ivdelete, ivbg, bgfile, Game.fl_run.fl, filename, new ParamRunnable(null) {
                @Override
                public void run() {
                    game.goon(memotask);
                }
            });
        }
    };

    /**
     * Resolves the parameter through changevar and takes the part before the first '#' as a
     * database name with ".xml" added. If that file is absent but exists under pref.filesdir, the
     * whole resolved name gets the directory prefix. Example: "targets#2" checks "targets.xml" and
     * may send filesdir + "/targets#2". The intent gets a full-screen rectangle and
     * Game.currentgame is set before launchvuforia runs.
     */
    private Runnable govuforia = new Runnable() {
        @Override
        public void run() {
            String fname = changevar(text);
            String[] fparts = fname.split("#");

            String databasepath = fparts[0]+".xml";
            if (!Misc.givefile(databasepath).exists()) {
                if (Game.gpx.pref.filesdir != null) {
                    if (Misc.givefile(Game.gpx.pref.filesdir+"/"+databasepath).exists())
                        fname = Game.gpx.pref.filesdir + "/" + fname;

                }
            }
            Game.intentvuforia = new Intent();
            Game.currentgame = game;
            Game.intentvuforia.putExtra("database", fname);
            Game.intentvuforia.putExtra("x", 0);
            Game.intentvuforia.putExtra("y", 0);
            Game.intentvuforia.putExtra("l", Misc.width);
            Game.intentvuforia.putExtra("h", Misc.height);
            Game.launchvuforia.run();
        }
    };

    /**
     * The only place that clears attente. Whichever of the click listener and the delayed
     * runnables calls first removes waitview and resumes; later calls return at once.
     */
    public void gotonext() {
        if (!attente) return;

        attente = false;
        Game.givecurrentflrun().fl.removeView(waitview);
        game.goon(memotask);
    }

    /**
     * attenteok sets how the wait ends. A positive n continues on tap or after n seconds. Zero
     * waits for a tap only. A negative n ignores taps and continues after |n| seconds, so -3 gives
     * 3000 ms. scanaftervideo shows a 50-unit run button placed 60 units inside the bottom-right
     * of the current frame rather than an invisible full-game frame.
     */
    private void passalasuite(boolean scanaftervideo, int attenteok, final Game currentgame) {
        FrameLayout.LayoutParams flp;
        if (scanaftervideo) {
            flp = new FrameLayout.LayoutParams(Misc.givesize(50), Misc.givesize(50));
            ImageView ivbtn = new ImageView(Game.activity);
            ivbtn.setImageDrawable(Game.activity.getResources().getDrawable(R.drawable.btn_run));
            ivbtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
            flp.setMargins(GameRect.adapt(Game.givecurrentflrun().grect.l()) - Misc.givesize(60), GameRect.adapt(Game.givecurrentflrun().grect.h()) - Misc.givesize(60), 0, 0);
            ivbtn.setLayoutParams(flp);
            waitview = ivbtn;
        } else {
            FrameLayout flgameattente = new FrameLayout(Game.activity);
            flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            flp.width =  GameRect.adapt(currentgame.getnormwidth());
            flp.height = GameRect.adapt(currentgame.getnormheight());
            flp.setMargins(0, 0, 0, 0);

            flgameattente.setLayoutParams(flp);
            waitview = flgameattente;
        }
        Game.givecurrentflrun().fl.addView(waitview);

        // No click listener for negative values, so a "D" wait cannot be skipped by tapping.
        if (attenteok >= 0)
            waitview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotonext();
                }
            });

        // Set after the view is attached so gotonext will act. Each Handler is created on the
        // calling thread's looper, so run() must be called from a looper thread such as the UI
        // thread.
        attente = true;
        if (attenteok > 0)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    gotonext();
                }
            }, attenteok*1000);

        if (attenteok < 0)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    gotonext();
                }
            }, -attenteok*1000);
    }

    /**
     * Puzzle state is static, so only one puzzle can be active across all actions. ivp holds the
     * pieces indexed by their home cell y*W+x. index[k] is the cell piece k currently occupies.
     * lpuzzle and hpuzzle are the tile size in pixels. memoview is the piece being dragged.
     */
    static private int PUZZLEWIDTH;
    static private int PUZZLEHEIGHT;
    static private ImageView[] ivp;
    static private View memoview;
    static private int lpuzzle;
    static private int hpuzzle;
    static private int[] index;

    /**
     * Splits the first display's image into a grid of tiles and scatters them in a random
     * permutation. A long press on a tile starts a drag, and dropping it on another tile swaps
     * their cells. When every piece is back in its home cell, the task resumes. If the image
     * cannot be loaded or scaled, the step resumes immediately.
     */
    private void puzzle(final Game currentgame, final Display currentdisp, String partiepuzzle) {
        PUZZLEWIDTH = 4;
        PUZZLEHEIGHT = 2;

        // Grid text "WxH" overrides the 4x2 default. For example "3x3" gives x=1, so there are 3
        // columns and 3 rows. Without an 'x', or with 'x' first, the defaults stay. A non-numeric
        // part makes Integer.valueOf throw NumberFormatException, which is not caught here.
        if (partiepuzzle != null) {
            int x = partiepuzzle.indexOf('x');
            if (x > 0) {
                PUZZLEWIDTH = Integer.valueOf(partiepuzzle.substring(0, x));
                PUZZLEHEIGHT = Integer.valueOf(partiepuzzle.substring(x + 1));
            }
        }

        Bitmap bmap = Misc.loadbitmap(Game.gpx.GPXfindfile(currentgame.imgtext0(currentdisp.text0)));
        if (bmap == null) {
            currentgame.goon(memotask);
            return;
        }

        Bitmap bmpresize = Bitmap.createScaledBitmap(bmap, GameRect.adapt(currentdisp.gamerect.l()), GameRect.adapt(currentdisp.gamerect.h()), false);
        if (bmpresize == null) {
            currentgame.goon(memotask);
            return;
        }

        int width = bmpresize.getWidth();
        int height = bmpresize.getHeight();

        ivp = new ImageView[PUZZLEWIDTH * PUZZLEHEIGHT];
        index = new int[PUZZLEWIDTH * PUZZLEHEIGHT];

        // Tirage d'une permutation aléatoire des pièces
        Random r = new Random();
        // Rejection sampling: a random cell is drawn until one not yet used appears. The loop ends
        // only when all W*H distinct values are placed, giving a full permutation.
        int nb = 0;
        int i;
        while (true) {
            int tmp = r.nextInt(PUZZLEWIDTH * PUZZLEHEIGHT);
            for (i=0; i<nb; i++)
                if (index[i] == tmp)
                    break;
            if (i < nb) continue;
            index[nb++] = tmp;
            if (nb == (PUZZLEWIDTH * PUZZLEHEIGHT))
                break;
        }

        // Integer division drops leftover pixels. For example, a 803-pixel-wide image with 4
        // columns gives 200-pixel tiles and the last 3 columns of pixels are never shown.
        lpuzzle = width / PUZZLEWIDTH;
        hpuzzle = height / PUZZLEHEIGHT;

        // Each tile is cut from its home position (x*lpuzzle, y*hpuzzle) but placed at cell
        // index[k]. The column is index[k] % W and the row is index[k] / W, offset by the
        // display's adapted left and top. With W=4 and index[k]=6, the tile sits at column 2, row
        // 1.
        for (int x = 0; x < PUZZLEWIDTH; x++)
            for (int y = 0; y < PUZZLEHEIGHT; y++) {
                ivp[y * PUZZLEWIDTH + x] = new ImageView(Game.activity);
                ivp[y * PUZZLEWIDTH + x].setScaleType(ImageView.ScaleType.FIT_CENTER);
                ivp[y * PUZZLEWIDTH + x].setImageBitmap(Bitmap.createBitmap(bmpresize, x * lpuzzle, y * hpuzzle, lpuzzle, hpuzzle));

                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                flp.width =  lpuzzle;
                flp.height = hpuzzle;
                flp.setMargins(GameRect.adapt(currentdisp.gamerect.left) + (index[y * PUZZLEWIDTH + x] % PUZZLEWIDTH) * lpuzzle, GameRect.adapt(currentdisp.gamerect.top) + (index[y * PUZZLEWIDTH + x] / PUZZLEWIDTH) * hpuzzle, 0, 0);

                ivp[y * PUZZLEWIDTH + x].setLayoutParams(flp);
                Game.givecurrentflrun().fl.addView(ivp[y * PUZZLEWIDTH + x]);

                // Starts a system drag labelled "label", with the tile itself as local state. It
                // hides the source tile and remembers it in memoview for the drop handler.
                ivp[y * PUZZLEWIDTH + x].setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                        v.startDrag(ClipData.newPlainText("label", ""), shadowBuilder, v, 0);
                        v.setVisibility(View.INVISIBLE);
                        memoview = v;
                        return true;
                    }
                });

                ivp[y * PUZZLEWIDTH + x].setOnDragListener(new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View v, DragEvent event) {
                        // A visible memoview means no drag from a hidden piece is in progress.
                        // Every event is then refused, including those for drags that did not
                        // start from a tile.
                        if (memoview.getVisibility() == View.VISIBLE) return false;

                        switch (event.getAction())
                        {
                            case DragEvent.ACTION_DRAG_STARTED:
                                ClipDescription desc = event.getClipDescription();
                                // Only drags carrying the "label" clip description, which every
                                // tile sets, are accepted. Other drags return false and receive no
                                // further events for this view.
                                if (!((String) desc.getLabel()).contentEquals("label")) return false;
                                break;

                            // i is the dragged piece and j the piece under the drop. Both must be
                            // found and differ before their cells are swapped and both views are
                            // re-laid out from the updated index values.
                            case DragEvent.ACTION_DROP:
                                memoview.setVisibility(View.VISIBLE);

                                int i;
                                for (i=0; i<PUZZLEWIDTH*PUZZLEHEIGHT; i++)
                                    if (ivp[i] == memoview)
                                        break;
                                int j;
                                for (j=0; j<PUZZLEWIDTH*PUZZLEHEIGHT; j++)
                                    if (ivp[j] == v)
                                        break;

                                if ((j<PUZZLEWIDTH*PUZZLEHEIGHT) && (i<PUZZLEWIDTH*PUZZLEHEIGHT) && (j != i)) {
                                    int tmp = index[i];
                                    index[i] = index[j];
                                    index[j] = tmp;

                                        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                        flp.width = lpuzzle;
                                        flp.height = hpuzzle;
                                        flp.setMargins(GameRect.adapt(currentdisp.gamerect.left) + (index[i] % PUZZLEWIDTH) * lpuzzle, GameRect.adapt(currentdisp.gamerect.top) + (index[i] / PUZZLEWIDTH) * hpuzzle, 0, 0);
                                        ivp[i].setLayoutParams(flp);
                                        ivp[i].invalidate();

                                        flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                        flp.width = lpuzzle;
                                        flp.height = hpuzzle;
                                        flp.setMargins(GameRect.adapt(currentdisp.gamerect.left) + (index[j] % PUZZLEWIDTH) * lpuzzle, GameRect.adapt(currentdisp.gamerect.top) + (index[j] / PUZZLEWIDTH) * hpuzzle, 0, 0);
                                        ivp[j].setLayoutParams(flp);
                                        ivp[j].invalidate();

                                    Game.givecurrentflrun().fl.invalidate();

                                    // Solved when index is the identity, i.e. each piece k sits in
                                    // cell k. The check only runs after a swap.
                                    boolean ok = true;
                                    for (i=0; i<PUZZLEWIDTH*PUZZLEHEIGHT; i++)
                                        if (index[i] != i) {
                                            ok = false;
                                            break;
                                        }
                                    if (ok) {
                                           currentgame.goon(memotask);
                                    }
                                }
                                break;

                            case DragEvent.ACTION_DRAG_LOCATION:
                                break;

                            case DragEvent.ACTION_DRAG_ENTERED:
                                break;

                            case DragEvent.ACTION_DRAG_EXITED:
                                break;

                            case DragEvent.ACTION_DRAG_ENDED:
                                // Restores the dragged tile when a drag ends anywhere, including
                                // drops outside every tile where ACTION_DROP never fires.
                                memoview.setVisibility(View.VISIBLE);
                                break;

                            default:
                                return false;
                        }
                        return true;
                    }
                });
            }
    }

    /**
     * Thin wrapper over Display.displaytv. run() passes 300, 240, 180, 120 and 60 for items 0 to
     * 4, the same sequence wysiwyg computes as 300 - i*60.
     */
    private TextView disptext(Display currentdisp, int colr) {
        return (TextView) currentdisp.displaytv(colr, false);
    }

    /**
     * Clears the Display's own text and background before building its view, turning it into an
     * invisible touch area. The change is made on the stored Display, so its text0 stays empty
     * afterwards.
     */
    private TextView dispzone(Display currentdisp) {
        currentdisp.text0 = "";
        currentdisp.gametext.backcolor = Color.TRANSPARENT;
        return (TextView) currentdisp.displaytv(0, false);
    }

    /**
     * Inserted at child index 0, behind every view already in the run frame, so the choices added
     * later stay on top and still receive their own clicks.
     */
    private void dispfullzone(Game currentgame) {
        fullzone = new TextView(Game.activity);
        fullzone.setText("");
        fullzone.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.width = GameRect.adapt(currentgame.getnormwidth());
        flp.height = GameRect.adapt(currentgame.getnormheight());
        flp.setMargins(0, 0, 0, 0);
        fullzone.setLayoutParams(flp);

        Game.givecurrentflrun().fl.addView(fullzone, 0);

        fullzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Removes the backdrop and any views recorded in memoview for items from index 1 onward. Item
     * 0 and views that run() added without recording memoview are not touched here.
     */
    private void removeallzone(Game currentgame) {
        if (fullzone != null) {
            Game.givecurrentflrun().fl.removeView(fullzone);
            fullzone = null;
        }
        if (disp == null) return;
        for (int i=1; i<disp.size(); i++)
            if (disp.get(i).memoview != null) {
                Game.givecurrentflrun().fl.removeView(disp.get(i).memoview);
                disp.get(i).memoview = null;
            }
    }

    /**
     * Normalises the zone list to the count given by an "NBn" token, keeping item 0 as header.
     * Extra zones are removed. If the count then matches, zones are renumbered "1".."n" with a
     * 0x80ff0000 background. Otherwise new zones are appended in rows of ten. Example: three items
     * and "#NB4" add zones "3" and "4" with GameRect(240,80,80,80) and (320,80,80,80). disp must
     * be non-null.
     */
    private void zoneinitdisp() {
        if (text == null) return;
        String list[] = text.split("#");

        for (int i=0; i<list.length; i++) {
            if (list[i].startsWith("NB")) {
                int nb = 0;
                try {
                    nb = Integer.parseInt(list[i].substring(2));
                } catch (NumberFormatException e) {
                    nb = 0;
                }
                // A missing, non-numeric or non-positive count leaves the list unchanged.
                if (nb <= 0) return;

                if (nb < disp.size()-1) {
                    for (int j=disp.size()-1; j>nb; j--)
                        disp.remove(j);
                }

                if (nb == disp.size() - 1) {
                    for (int j=1; j<=nb; j++) {
                        Display currentz = disp.get(j);
                        currentz.text0 = "" + j;
                        currentz.gametext.backcolor = 0x80ff0000;
                    }
                    return;
                }
                else
                    for (int j=disp.size(); j<=nb; j++) {
                        Display currentz = new Display(game, "" + j);
                        currentz.gamerect = new GameRect((j % 10) * 80, 80 + (j / 10) * 80, 80, 80);
                        currentz.gametext = new GameText();
                        currentz.gametext.backcolor = 0x80ff0000;
                        currentz.gametext.fontsize = Misc.givesize(6);
                        disp.add(currentz);
                    }
            }
        }
    }

    // Remplace les #variable# par leur valeur
    private String changevar(String text) {
        // Only text beginning with '#' is processed; other text, even with '#' inside, is returned
        // as is. The text alternates variable names and literal runs. "#city#/data#code#" gives
        // value(city) + "/data" + value(code). A final name without a closing '#' is dropped.
        if (!text.startsWith("#")) return text;
        int p1 = 0;
        int p2 = 0;
        String st = "";

        while (true) {
            p2 = text.indexOf('#', p1 + 1);
            if (p2 < 0)
                return st;
            String varname = text.substring(p1 + 1, p2);
            st += game.givevarvalue(varname);

            p1 = p2+1;
            if (p1 >= text.length())
                return st;
            p2 = text.indexOf('#', p1);
            if (p2 < 0) {
                st += text.substring(p1);
                return st;
            }

            st += text.substring(p1, p2);
            p1 = p2;
        }
    }

    /**
     * Runs on the UI thread after a GET or POST. It closes the progress dialog, reads and deletes
     * the reply file, and writes the reply into input slot 0. The slot is cleared first so a
     * failed read leaves "" rather than an older value.
     */
    private void rhttpcommand(Game currentgame) {
        Misc.closeprogressdialog();
        String reponse = Misc.lirefichierexterne(Misc.givefile("#temp.txt"));
        Misc.givefile("#temp.txt").delete();
        Game.setsaisie("", 0);

        if (reponse != null)
            Game.setsaisie(reponse, 0);
        currentgame.goon(memotask);
    }

    /**
     * Finishes uploadfile: closes the progress dialog, deletes the reply file without reading it,
     * and resumes.
     */
    private void ruploadfiledirect(Game currentgame) {
        Misc.closeprogressdialog();
        Misc.givefile("#temp.txt").delete();
        currentgame.goon(memotask);
    }

    /**
     * Shrinks large images in place before upload. First, if both sides divided by 3 exceed 900
     * (at least 2703 px), the file is rewritten at one third as JPEG quality 95. The halving test
     * then applies to that result. Example: 12000x9000 becomes 4000x3000, then 2000x1500.
     * 6000x4000 stops at 2000x1333. Files that do not decode are left alone.
     */
    private void resizebeforezip(String filename) {
        File fzip = Misc.givefile(filename);
        if (fzip == null) return;

        Bitmap bmap = Misc.loadbitmap(fzip);
        if (bmap == null) return;

        if ((bmap.getHeight()/3 > 900) && (bmap.getWidth()/3 > 900)) {
            fzip.delete();
            try {
                fzip.createNewFile();
            } catch (IOException e) {
            }

            try {
                FileOutputStream fo = new FileOutputStream(fzip);
                bmap = Bitmap.createScaledBitmap(bmap, bmap.getWidth() / 3, bmap.getHeight() / 3, false);
                bmap.compress(Bitmap.CompressFormat.JPEG, 95, fo);
                fo.close();
            } catch (IOException e) {
            }
        }

        if ((bmap.getHeight()/2 > 900) && (bmap.getWidth()/2 > 900)) {
            fzip.delete();
            try {
                fzip.createNewFile();
            } catch (IOException e) {
            }
            try {
                FileOutputStream fo = new FileOutputStream(fzip);
                Bitmap bmp = Bitmap.createScaledBitmap(bmap, bmap.getWidth() / 2, bmap.getHeight() / 2, false);
                bmp.compress(Bitmap.CompressFormat.JPEG, 95, fo);
                fo.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Sends the whole (possibly resized) file Base64-encoded without line breaks inside one JSON
     * body. "file" holds the destination name, with item 0 and ending "true". The reply goes to
     * "#temp.txt". The progress dialog opened here is closed in ruploadfiledirect, which the
     * callback runs on the UI thread after freeing the command.
     */
    private void uploadfile(final Game currentgame, String fname, String dname) {
        JSONObject jo = new JSONObject();
        resizebeforezip(fname);
        try {
            jo.put("file", dname);
            jo.put("item", 0);
            jo.put("ending", "true");
            jo.put("text", Base64.encodeToString(Misc.lirefichierbinaire(Misc.givefile(fname)), Base64.NO_WRAP));
        } catch (JSONException e) {}

        Misc.openprogressdialog("Chargement...");
        HTTPManager.newcommand(false, "https://upload.example/uploadfiledirect", "#temp.txt", "POST", jo.toString(), false, 0, new ParamRunnable(null) {
            @Override
            public void run() {
                if (param != null)
                    ((HTTPCommand) param).set_free();
                Misc.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ruploadfiledirect(currentgame);
                    }
                });
            }
        });
    }

    /**
     * Input fields of the current ACT_SAISIE step, read back by answerinput. It is set to null
     * when that step has no displays to show.
     */
    static private EditText memoet[];

    /**
     * Each field is read in order into input slot i, after its keyboard is hidden and its tag
     * options applied. The tag is the step's whole text, so options apply to every field. #U
     * uppercases, #L lowercases (after #U, so it wins when both are present) and #B removes
     * spaces. Fullscreen flags are restored before resuming.
     */
    private void answerinput() {
        InputMethodManager imm = (InputMethodManager)Game.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (int i=0; i<memoet.length; i++) {
            imm.hideSoftInputFromWindow(memoet[i].getWindowToken(), 0);
            String tag = (String) memoet[i].getTag();
            String st = memoet[i].getText().toString();
            if (tag != null) {
                if (tag.contains("#U"))
                    st = st.toUpperCase();
                if (tag.contains("#L"))
                    st = st.toLowerCase();
                if (tag.contains("#B"))
                    st = st.replace(" ", "");
            }
            Game.setsaisie(st, i);
            Game.givecurrentflrun().fl.removeView(memoet[i]);
        }
        Game.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        game.goon(memotask);
    }

    /**
     * Entry point for a step. memotask must be captured first because every handler resumes with
     * it. A branch either resumes at once or leaves listeners that resume later. Branches that
     * return rather than break skip the fade step at the end, so Game.fadeinout stays set for the
     * next action.
     */
    public void run(final Game currentgame) {
        memotask = currentgame.currenttask;

        int i;
        int x;

        switch (type) {
        // No text means a tap-only wait, and a plain number n means tap or n seconds. With '#',
        // the first matching token decides. "V" registers this action as Game.aftervideo and only
        // sets attente. "Fn" shows a tap-to-continue screen after n seconds. "Dn" continues after
        // n seconds, so "#D5" splits into ["", "D5"] and waits 5000 ms.
        case ACT_WAIT:
            int delai = 0;
            if ((text != null) && (!text.isEmpty())) {
                if (text.contains("#")) {
                    String list[] = text.split("#");
                    for (i = 0; i < list.length; i++) {
                        if (list[i].startsWith("V")) {
                            Game.aftervideo = this;
                            attente = true;
                            return;
                        }
                        if (list[i].startsWith("F")) {
                            x = Integer.valueOf(list[i].substring(1)) * 1000;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    passalasuite(false, 0, currentgame);
                                }
                            }, x);
                            // The empty listener makes the run frame consume taps during the F
                            // delay, before the tap-to-continue view exists.
                            Game.fl_run.fl.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });
                            return;
                        }
                        if (list[i].startsWith("D")) {
                            passalasuite(false, -Integer.valueOf(list[i].substring(1)), currentgame);
                            return;
                        }
                    }
                    break;
                } else
                    delai = Integer.valueOf(text);
            }
            passalasuite(false, delai, currentgame);
            break;

        // Item 0 is the question and has no listener. Items 1 to 4 store their own index through
        // Game.setqcm and resume. Items beyond index 4 are not shown.
        case ACT_QCM:
            dispfullzone(currentgame);

            if ((disp != null) && (disp.size() > 0)) {
                TextView tv = disptext(disp.get(0), 300);
                Game.givecurrentflrun().fl.addView(tv);
            }
            if ((disp != null) && (disp.size() > 1)) {
                TextView tv = disptext(disp.get(1), 240);
                Game.givecurrentflrun().fl.addView(tv);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Game.setqcm(1, 0);
                        removeallzone(currentgame);
                        currentgame.goon(memotask);
                    }
                });
            }
            if ((disp != null) && (disp.size() > 2)) {
                TextView tv = disptext(disp.get(2), 180);
                Game.givecurrentflrun().fl.addView(tv);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Game.setqcm(2, 0);
                        removeallzone(currentgame);
                        currentgame.goon(memotask);
                    }
                });
            }
            if ((disp != null) && (disp.size() > 3)) {
                TextView tv = disptext(disp.get(3), 120);
                Game.givecurrentflrun().fl.addView(tv);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Game.setqcm(3, 0);
                        removeallzone(currentgame);
                        currentgame.goon(memotask);
                    }
                });
            }
            if ((disp != null) && (disp.size() > 4)) {
                TextView tv = disptext(disp.get(4), 60);
                Game.givecurrentflrun().fl.addView(tv);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Game.setqcm(4, 0);
                        removeallzone(currentgame);
                        currentgame.goon(memotask);
                    }
                });
            }
            break;

        case ACT_SAISIE:
            // Options: "INn" gives the number of input fields (default 1) and "NBn" the number of
            // answer zones after them. Example "#IN2#NB3": fields from disp 0 and 1, and zones
            // from disp 2 to 4 tagged 1, 2 and 3. disp needs at least IN+NB items or get() throws.
            int nbin = 1;
            int nbout = 0;

            if (text != null) {
                String list[] = text.split("#");
                for (i = 0; i < list.length; i++) {
                    if (list[i].startsWith("IN"))
                        nbin = Integer.valueOf(list[i].substring(2));
                    if (list[i].startsWith("NB"))
                        nbout = Integer.valueOf(list[i].substring(2));
                }
            }

            // With no displays there is nothing to type into, so the step becomes a run-button
            // wait.
            if ((disp == null) || (disp.size() <= 0)) {
                memoet = null;
                passalasuite(true, 0, currentgame);
                break;
            }

            memoet = new EditText[nbin];
            for (i = 0; i < nbin; i++) {
                memoet[i] = disp.get(i).displayet();
                Game.givecurrentflrun().fl.addView(memoet[i]);
                memoet[i].setTag(text);

                // AllCaps shows typing in upper case; answerinput also uppercases for #U, so the
                // stored value matches the display.
                if ((text != null) && (text.contains("#U"))) {
                    InputFilter[] oldfilters = memoet[i].getFilters();
                    InputFilter[] newfilters = new InputFilter[oldfilters.length + 1];
                    System.arraycopy(oldfilters, 0, newfilters, 0, oldfilters.length);
                    newfilters[oldfilters.length] = new InputFilter.AllCaps();
                    memoet[i].setFilters(newfilters);
                }

                // The keyboard Done key ends input only with a single field or no answer zones.
                // Otherwise an answer zone must be tapped.
                if ((nbin == 1) || (nbout == 0)) {
                    memoet[i].setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                answerinput();
                                return true;
                            }
                            return false;
                        }
                    });
                }
            }

            if (nbout > 0)
                for (i = nbin; i < (nbin + nbout); i++) {
                    TextView tval = dispzone(disp.get(i));
                    Game.givecurrentflrun().fl.addView(tval);
                    tval.setTag(i-nbin+1);
                    // The tapped zone's number is stored with setqcm before answerinput reads the
                    // fields and resumes.
                    tval.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Game.setqcm((int) v.getTag(), 0);
                            answerinput();
                        }
                    });
                }

            if ((nbin == 1) && (nbout == 0)) {
                // Bouton OK
                ImageView ivok = MiscView.initiv(null, null);
                // The OK button is half as wide as the field is high and ends at the field's right
                // edge. For a field with top 100, bottom 160 and right 500, h is 60 and the button
                // spans x 470 to 500 before adapting.
                int h = (disp.get(0).gamerect.bottom - disp.get(0).gamerect.top);
                int l = disp.get(0).gamerect.right;
                int t = disp.get(0).gamerect.top;
                MiscView.placeview(ivok, new MiscRect(GameRect.adapt(l - h / 2), GameRect.adapt(t), GameRect.adapt(h / 2), GameRect.adapt(h)));
                ivok.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ivok.setImageDrawable(Misc.activity.getResources().getDrawable(R.drawable.ic_valid));

                Game.givecurrentflrun().fl.addView(ivok);
                ivok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answerinput();
                    }
                });
            }
            break;

        case ACT_VIDEO:
            // Keywords are matched ignoring case: PEDO, READPEDO, STOPPEDO, AUDIO and STOP. Any
            // other text, or null, goes to photo or movie capture. When a check runnable exists,
            // the continuation is stored in Game.checkpedoback or Game.checkcameraback before the
            // check runs.
            if ((text != null) && (text.equalsIgnoreCase("PEDO"))) {
                if ((Game.checkpedo != null)) {
                    Game.checkpedoback = stepcounter;
                    Game.checkpedo.run();
                    break;
                } else {
                    Misc.startpedo();
                    currentgame.goon(memotask);
                }
                return;
            }
            if ((text != null) && (text.equalsIgnoreCase("READPEDO"))) {
                // Stores the pedometer reading, truncated to int, as the choice value so later
                // steps can test it.
                Game.setqcm((int) Misc.readpedo(), 0);
                currentgame.goon(memotask);
                return;
            }
            if ((text != null) && (text.equalsIgnoreCase("STOPPEDO"))) {
                Misc.stoppedo();
                currentgame.goon(memotask);
                return;
            }

            if ((text != null) && (text.equalsIgnoreCase("AUDIO"))) {
                if (Game.checkcamera == null)
                    recordaudio.run();
                else {
                    Game.checkcameraback = recordaudio;
                    Game.checkcamera.run();
                }
                return;
            }

            if ((text != null) && (text.equalsIgnoreCase("STOP"))) {
                Misc.endrecord();
                currentgame.goon(memotask);
                return;
            }

            if (Game.checkcamera == null)
                takephoto.run();
            else {
                Game.checkcameraback = takephoto;
                Game.checkcamera.run();
            }
            break;

        case ACT_PANO:
            // Hands the text to the panorama launcher. The step resumes here only when there is no
            // text or no launcher.
            if ((text != null) && (Game.launch360 != null)) {
                Game.launch360.setparam(text);
                Game.launch360.run();
                break;
            }
            currentgame.goon(memotask);
            return;

        case ACT_SCAN:
            // Scanning needs both text and a launcher. Otherwise the step resumes immediately.
            if ((text != null) && (Game.launchvuforia != null)) {
                if (Game.checkcamera != null) {
                    Game.checkcameraback = govuforia;
                    Game.checkcamera.run();
                } else
                    govuforia.run();
                break;
            }
            currentgame.goon(memotask);
            return;

        case ACT_PUZZLE:
            String partiepuzzle = null;
            if (disp == null) break;

            // The second display's text0 is the grid spec such as "3x3". With a single display the
            // 4x2 default is used.
            if (disp.size() > 1) {
                partiepuzzle = disp.get(1).text0;
                puzzle(currentgame, disp.get(0), partiepuzzle);
            }
            else if ((disp != null) && (disp.size() > 0))
                puzzle(currentgame, disp.get(0), null);
            break;

        case ACT_ZONE:
            if (disp == null) break;

            // text must be non-null here. "#ALL" leaves out the backdrop, so taps that miss every
            // zone reach the views underneath.
            if (!(text.contains("#ALL")))
                dispfullzone(currentgame);

            if (disp.size() > 0) {
                TextView tv = disptext(disp.get(0), 300);
                Game.givecurrentflrun().fl.addView(tv);
            }

            for (i=1; i<disp.size(); i++) {
                TextView tval = dispzone(disp.get(i));
                Game.givecurrentflrun().fl.addView(tval);
                // The trailing comma keeps "#MULTI1," from matching zone 11. For "#MULTI2,3#ALL",
                // zone 2 reads "3#ALL", cuts at '#' and needs three fingers. A non-numeric count
                // falls back to one.
                String mtext = "#MULTI" + i+ ",";

                if (text.contains(mtext)) {
                    // Zone à toucher avec plusieurs doigts
                    MultiTouch mt = new MultiTouch();
                    x = text.indexOf(mtext);
                    String nb = text.substring(x + mtext.length());
                    x = nb.indexOf('#');
                    if (x > 0)
                        nb = nb.substring(0, x);
                    mt.nbfingers = 1;
                    try {
                        mt.nbfingers = Integer.parseInt(nb);
                    } catch (NumberFormatException e) {}
                    mt.nbtouch = 0;
                    mt.numzone = i;
                    mt.touching = new boolean[10];
                    mt.waitend = false;

                    tval.setTag(mt);
                    tval.setOnTouchListener(new View.OnTouchListener() {
                        public Display disp;

                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            int i;
                            int pointerid;
                            MultiTouch mt = (MultiTouch) view.getTag();

                            int action = (event.getAction() & MotionEvent.ACTION_MASK);
                            int id;
                            int pcount = event.getPointerCount();
                            for (id = 0; id < pcount; id++) {
                                pointerid = event.getPointerId(id);
                                // Only pointer ids 0 to 9 fit the touching array, so a finger
                                // count above 10 can never be reached.
                                if (pointerid < 10) {
                                    // ACTION_POINTER_UP marks only the lifted pointer as up; any
                                    // other action marks every pointer carried by the event as up.
                                    if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_POINTER_DOWN) || (action == MotionEvent.ACTION_MOVE))
                                        mt.touching[pointerid] = true;
                                    else if ((action != MotionEvent.ACTION_POINTER_UP) || (id == event.getActionIndex()))
                                        mt.touching[pointerid] = false;
                                }
                            }

                            // Recounted from scratch on every event, so a lost UP event for one id
                            // does not drift the count beyond the ten flags.
                            mt.nbtouch = 0;
                            for (i = 0; i < 10; i++)
                                if (mt.touching[i])
                                    mt.nbtouch++;

                            // Two phases: reaching the required finger count plays a sound and
                            // arms waitend, then lifting every finger picks the zone. Detaching
                            // the listener stops further events from resuming the task again.
                            if ((mt.nbtouch == 0) && (mt.waitend)) {
                                view.setOnTouchListener(null);
                                Game.setqcm(mt.numzone, 0);
                                removeallzone(currentgame);
                                currentgame.goon(memotask);
                            }

                            if ((mt.nbtouch == mt.nbfingers) && (!mt.waitend)) {
                                Misc.lanceson("ajout.mp3", true);
                                mt.waitend = true;
                            }
                            return true;
                        }
                    });
                } else {
                    // A "3Dv,i" token attaches v to zone i's tag. For "#ALL#3D5,2", zone 2's tag
                    // becomes "2,5". The click handler uses only the part before the comma. A
                    // non-numeric i makes Integer.valueOf throw.
                    String tabmemo[] = text.split("#");
                    String sval = "" + i;
                    if (tabmemo.length > 1)
                        for (int j = 1; j < tabmemo.length; j++)
                            if (tabmemo[j].startsWith("3D")) {
                                x = tabmemo[j].indexOf(",");
                                if ((x > 0) && (i == Integer.valueOf(tabmemo[j].substring(x + 1)))) {
                                    sval += "," + tabmemo[j].substring(2, x);
                                    break;
                                }
                            }

                    tval.setTag(sval);
                    tval.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String sval = (String) v.getTag();
                            int vi = sval.indexOf(",");
                            Game.setqcm(Integer.valueOf(vi > 0 ? sval.substring(0, vi) : sval), 0);
                            removeallzone(currentgame);
                            currentgame.goon(memotask);
                        }
                    });
                }
            }

            // Zones supplied by the game are numbered after this action's own items. With four
            // displays, the first extra zone reports 4.
            List<Display> ztab = currentgame.givezones();
            if ((ztab != null) && (ztab.size() > 0))
                for (i = 0; i < ztab.size(); i++) {
                    TextView tval = dispzone(ztab.get(i));
                    Game.givecurrentflrun().fl.addView(tval);

                    tval.setTag(disp.size()+i);
                    tval.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Game.setqcm((int) v.getTag(), 0);
                            removeallzone(currentgame);
                            currentgame.goon(memotask);
                        }
                    });
                }
            break;

        case ACT_EXTERN:
            // Null or empty text resumes at once. CODE@, DERBY@ and unknown FCT@ commands resume
            // right after their work. HTTPGET, HTTPPOST and UPLOADFILE resume only when their
            // reply arrives. SEND#, AFFECT#, RESET, GETADD and http links start their work and
            // fall through to the immediate resume below.
            if (text != null) {
                if (text.isEmpty()) {
                    currentgame.goon(memotask);
                    return;
                }

                if (text.startsWith("CODE@")) {
                    currentgame.aftergame = text;
                    currentgame.goon(memotask);
                    return;
                }

                if (text.startsWith("DERBY@")) {
                    // Six is the length of "DERBY@". INIT reuses the stored derby user, or else
                    // the last input value, and loads that JSON string into game variables.
                    String derbyparam = text.substring(6);
                    if (derbyparam.equalsIgnoreCase("INIT")) {
                        if ((Game.derbyuser == null) || (Game.derbyuser.isEmpty()))
                            Game.derbyuser = Game.getsaisie();
                        currentgame.jsonstringtovars(Game.derbyuser);
                    } else
                    if (derbyparam.equalsIgnoreCase("UPDATE")) {
                        // UPDATE writes these nine variables as a JSON string into Game.derbyuser
                        // and then calls setderbyuser.
                        String param[] = new String[9];
                        param[0] = "Id";
                        param[1] = "Operation";
                        param[2] = "Login";
                        param[3] = "Team";
                        param[4] = "Pseudo";
                        param[5] = "Status";
                        param[6] = "Score";
                        param[7] = "Param0";
                        param[8] = "Param1";

                        Game.derbyuser = currentgame.varstojsonstring(param);
                        currentgame.setderbyuser();
                    }
                    currentgame.goon(memotask);
                    return;
                }

                if (text.startsWith("FCT@")) {
                    String fct = text.substring(4);
                    if (fct.startsWith("HTTPGET:")) {

                        // Eight is the length of "HTTPGET:". The URL is resolved with changevar,
                        // and rhttpcommand later stores the reply in input slot 0.
                        fct = changevar(fct.substring(8));
                        HTTPManager.newcommand(false, fct, "#temp.txt", "GET", null, false, 0, new ParamRunnable(null) {
                            @Override
                            public void run() {
                                if (param != null)
                                    ((HTTPCommand) param).set_free();
                                Misc.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        rhttpcommand(currentgame);
                                    }
                                });
                            }
                        });
                        return;
                    } else
                    if (fct.startsWith("HTTPPOST:")) {

                        // The URL and body are separated by the first comma and both go through
                        // changevar. A body containing commas is cut at the first one, and a text
                        // without a comma makes list[1] throw.
                        String list[] = fct.substring(9).split(",");
                        HTTPManager.newcommand(false, changevar(list[0]), "#temp.txt", "POST", changevar(list[1]), false, 0, new ParamRunnable(null) {
                            @Override
                            public void run() {
                                if (param != null)
                                    ((HTTPCommand) param).set_free();
                                Misc.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        rhttpcommand(currentgame);
                                    }
                                });
                            }
                        });
                        return;
                    } else
                    if (fct.startsWith("UPLOADFILE:")) {
                        // Eleven is the length of "UPLOADFILE:". The first part names the local
                        // file and the second the name sent to the server.
                        String list[] = fct.substring(11).split(",");
                        uploadfile(currentgame, changevar(list[0]), changevar(list[1]));
                        return;
                    }

                    currentgame.goon(memotask);
                    return;
                }

                // Sends one variable's value to the survey server. The game name is the gpx file
                // name minus its last four characters, e.g. "tour.gpx" gives "tour". Only the
                // value is URL-encoded. The reply is discarded and the step continues before the
                // request completes.
                if (text.startsWith("SEND#")) {
                    String var = text.substring(5);
                    String url = "https://www.survey.example/surveyinsertkb.php?prop="+Game.parcours.prop;

                    String gamename = Game.gpx.filename;
                    gamename = gamename.substring(0, gamename.length() - 4);
                    url += "&game="+gamename;
                    url += "&var="+var;

                    url += "&value="+Uri.encode(currentgame.givevarvalue(var));

                    Game.httpmanager.newcommand(false, url, "#tmp.txt", "GET", null, false, 0, new ParamRunnable(null) {
                        @Override
                        public void run() {
                            if (param != null)
                                ((HTTPCommand)param).set_free();
                            Misc.deletefile("#tmp.txt");
                        }
                    });
                }

                // Same request shape as SEND#, aimed at the change script instead of the insert
                // script.
                if (text.startsWith("AFFECT#")) {
                    String var = text.substring(7);
                    String url = "https://www.survey.example/surveychange.php?prop="+Game.parcours.prop;

                    String gamename = Game.gpx.filename;
                    gamename = gamename.substring(0, gamename.length() - 4);
                    url += "&game="+gamename;
                    url += "&var="+var;

                    url += "&value="+Uri.encode(currentgame.givevarvalue(var));

                    Game.httpmanager.newcommand(false, url, "#tmp.txt", "GET", null, false, 0, new ParamRunnable(null) {
                        @Override
                        public void run() {
                            if (param != null)
                                ((HTTPCommand)param).set_free();
                            Misc.deletefile("#tmp.txt");
                        }
                    });
                }

                // Sends only prop and game name, with no variable. The reply file is deleted
                // unread.
                if (text.startsWith("RESET")) {
                    //Effacer les variables dans la table de l'exposition
                    String url = "https://www.survey.example/surveydelete.php?prop="+Game.parcours.prop;
                    String gamename = Game.gpx.filename;
                    gamename = gamename.substring(0, gamename.length() - 4);
                    url += "&game="+gamename;

                    Game.httpmanager.newcommand(false, url, "#tmp.txt", "GET", null, false, 0, new ParamRunnable(null) {
                        @Override
                        public void run() {
                            if (param != null)
                                ((HTTPCommand)param).set_free();
                            Misc.deletefile("#tmp.txt");
                        }
                    });
                }

                // Fetches a JSON array of {Var, Value} objects and assigns them after the step has
                // already resumed. The callback does not switch to the UI thread.
                if (text.startsWith("GETADD")) {
                    String url = "https://www.survey.example/surveylist.php?prop="+Game.parcours.prop;

                    String gamename = Game.gpx.filename;
                    gamename = gamename.substring(0, gamename.length() - 4);
                    url += "&game="+gamename;

                    Game.httpmanager.newcommand(false, url, "#tmp.txt", "GET", null, false, 0, new ParamRunnable(null) {
                        @Override
                        public void run() {
                            if (param != null)
                                ((HTTPCommand)param).set_free();

                            JSONArray jstab = Misc.lirejsontab("#tmp.txt");
                            Misc.givefile("#tmp.txt").delete();

                            if ((jstab == null) || (jstab.length() <= 0)) return;

                            for (int i=0; i<jstab.length(); i++) {
                                JSONObject jo = jstab.optJSONObject(i);
                                if ((jo != null) && (jo.has("Var")) && (jo.has("Value"))) {
                                    String varname = jo.optString("Var");
                                    String varvalue = jo.optString("Value");

                                    // Une variable déjà rencontrée devient une liste
                                    int j = 0;
                                    // Looks for an earlier entry with the same name. For entries
                                    // a, b, a, the third finds j=0 and is assigned with 16 as the
                                    // second argument; first occurrences use 0.
                                    while (j<i) {
                                        String varmemo = jstab.optJSONObject(j).optString("Var");
                                        if (varmemo.compareTo(varname) == 0)
                                            break;
                                        j++;
                                    }

                                    if (j>=i)
                                        currentgame.affectvar(varname, 0, varvalue);
                                    else
                                        currentgame.affectvar(varname, 16, varvalue);
                                }
                            }
                        }
                    });
                }

                // Any text starting with "http" opens in a viewer through ACTION_VIEW, and the
                // game continues at once.
                if (text.startsWith("http")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(text));
                    Misc.activity.startActivity(browserIntent);
                }

                currentgame.goon(memotask);
                break;
            }
            currentgame.goon(memotask);
            return;

        default:
            Log.d("Error action", "Type "+type);
        }

        // The fade is skipped for scan, panorama and puzzle steps. The flag is always cleared, so
        // it fades at most one action.
        if ((type != ACT_SCAN) && (type != ACT_PANO) && (type != ACT_PUZZLE) && (Game.fadeinout))
            ScreenAppear.doanim("fade", Game.fl_run.fl);
        Game.fadeinout = false;
    }

    /**
     * Editor display: each shown item is recorded in its memoview, registered with
     * Game.addmemodisp, and followed by game.managewysiwyg. QCM shows up to five items. ZONE first
     * normalises its list with zoneinitdisp and shows them all. PUZZLE shows its image and SAISIE
     * its first field. Other types draw nothing.
     */
    public void wysiwyg() {
        TextView _textview;
        int i;

        switch(type) {
        case Action.ACT_QCM:
            for (i=0; i<5; i++)
                if ((disp != null) && (disp.size() > i)) {
                    _textview = disptext(disp.get(i), 300 - i * 60);
                    Game.givecurrentflrun().fl.addView(_textview);
                    disp.get(i).memoview = _textview;
                    Game.addmemodisp(disp.get(i));
                    game.managewysiwyg();
                }
            break;

        case Action.ACT_ZONE:
            if (disp != null) {
                zoneinitdisp();
                for (i = 0; i < disp.size(); i++) {
                    _textview = disptext(disp.get(i), 300 - i * 60);
                    Game.givecurrentflrun().fl.addView(_textview);
                    disp.get(i).memoview = _textview;
                    Game.addmemodisp(disp.get(i));
                    game.managewysiwyg();
                }
            }
            break;

        case Action.ACT_PUZZLE:
            if ((disp != null) && (disp.size() > 0)) {

                ImageView ivpuz = (ImageView) disp.get(0).displayiv();
                Game.givecurrentflrun().fl.addView(ivpuz);
                disp.get(0).memoview = ivpuz;
                Game.addmemodisp(disp.get(0));
                game.managewysiwyg();
            }
            break;

        case Action.ACT_SAISIE:
            if ((disp != null) && (disp.size() > 0)) {
                _textview = disptext(disp.get(0), 60);
                Game.givecurrentflrun().fl.addView(_textview);
                disp.get(0).memoview = _textview;
                Game.addmemodisp(disp.get(0));
                game.managewysiwyg();
            }
            break;
        }
    }

    /**
     * Renames a variable in every display. The action's own text is rewritten only for QCM and
     * input steps; other types keep their text unchanged.
     */
    public void var_rename(String oldname, String newname) {
        int i;

        if (disp != null)
            for (i=0; i<disp.size(); i++)
                disp.get(i).var_rename(oldname, newname);

        if ((type == ACT_QCM) || (type == ACT_SAISIE))
            text = Display.var_rename_string(text, oldname, newname);
    }
}
