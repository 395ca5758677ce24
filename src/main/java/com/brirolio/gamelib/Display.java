/*
 * Holds one game display item, parsed from JSON or made from a bare text, and turns it into a
 * TextView, EditText or ImageView placed in a FrameLayout at its game-unit rectangle converted
 * with GameRect.adapt. Each builder expands #variables# through the owning Game when the view is
 * built, so a later variable change needs a rebuild. Each builder also stores its view in memoview
 * for the drag done by Game.managewysiwyg. createjson writes the same keys the constructor reads
 * and leaves Back out when it was absent.
 */
package com.brirolio.gamelib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolio.misclib.Misc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One thing shown by an action: a text, a choice, a tap zone, an input field or an image.
 * JSON: {"Text":str, "Rect":[left,top,width,height] (game units), "Back":colour, "Font":size
 * (game units), "Color":colour}. Colours are an int ARGB or a string "#RRGGBB" / "#AARRGGBB".
 * Without "Back" the background comes from the colr given to displaytv (see there).
 */
public class Display
{
    private Game game;
    private boolean autoback;           // pas de "Back" : fond selon colr

    public String text0;
    public GameRect gamerect;
    public GameText gametext;
    /**
     * The last view built by any display method; Game.managewysiwyg drags it and rewrites
     * gamerect.
     */
    public View memoview;

    /**
     * When Rect is missing or has fewer than four numbers, the rectangle is 0,0,400,100; font and
     * colour keep what new GameText() holds when they are absent or unparseable.
     */
    public Display(Game game, JSONObject jo)
    {
        this.game = game;
        text0 = jo.optString("Text", "");
        gametext = new GameText();
        gamerect = new GameRect(0, 0, 400, 100);
        JSONArray ja = jo.optJSONArray("Rect");
        if ((ja != null) && (ja.length() >= 4))
            gamerect = new GameRect(ja.optInt(0), ja.optInt(1), ja.optInt(2), ja.optInt(3));
        // Only the presence of Back matters: a Back that fails to parse still turns autoback off
        // and gives a transparent background.
        autoback = !jo.has("Back");
        if (!autoback)
            gametext.backcolor = givecolor(jo.opt("Back"), Color.TRANSPARENT);
        gametext.fontsize = jo.optInt("Font", gametext.fontsize);
        gametext.color = givecolor(jo.opt("Color"), gametext.color);
    }

    /**
     * Short form with no JSON: 80 by 80 at the origin, with autoback off so the GameText
     * background is always used.
     */
    public Display(Game game, String text0)
    {
        this.game = game;
        this.text0 = text0;
        gametext = new GameText();
        gamerect = new GameRect(0, 0, 80, 80);
        autoback = false;
    }

    /**
     * Numbers are used as ARGB ints as they are and strings go through Color.parseColor; null, any
     * other type or a rejected string gives the default.
     */
    private static int givecolor(Object o, int defaut)
    {
        if (o instanceof Number)
            return ((Number) o).intValue();
        if (o instanceof String)
        {
            try
            {
                return Color.parseColor((String) o);
            } catch (IllegalArgumentException e) {}
        }
        return defaut;
    }

    /**
     * Rect is written as left, top, width, height, matching the constructor, so a parsed item
     * round-trips; a JSONException leaves the object partly filled.
     */
    public JSONObject createjson()
    {
        JSONObject jo = new JSONObject();
        try
        {
            jo.put("Text", text0);
            JSONArray ja = new JSONArray();
            ja.put(gamerect.left);
            ja.put(gamerect.top);
            ja.put(gamerect.l());
            ja.put(gamerect.h());
            jo.put("Rect", ja);
            if (!autoback)
                jo.put("Back", gametext.backcolor);
            jo.put("Font", gametext.fontsize);
            jo.put("Color", gametext.color);
        } catch (JSONException e) {}
        return jo;
    }

    private FrameLayout.LayoutParams giveparams()
    {
        // Width, height and the top-left margins are each converted from game units; the right and
        // bottom margins stay 0.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(GameRect.adapt(gamerect.l()), GameRect.adapt(gamerect.h()));
        lp.setMargins(GameRect.adapt(gamerect.left), GameRect.adapt(gamerect.top), 0, 0);
        return lp;
    }

    /**
     * TextView at gamerect showing text0 with its #variables#. colr 0 uses gametext.backcolor as
     * is (tap zones clear it to 0: invisible). Otherwise, when the JSON had no "Back", colr is the
     * hue of a semi-opaque background: the question gets 300, the choices 240, 180, 120, 60.
     */
    public View displaytv(int colr, boolean unused)
    {
        TextView tv = new TextView(Game.activity);
        tv.setText(game.expand(text0));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, GameRect.adapt(gametext.fontsize));
        tv.setTextColor(gametext.color);
        tv.setGravity(Gravity.CENTER);
        if (autoback && (colr != 0))
            tv.setBackgroundColor(Color.HSVToColor(0xD0, new float[]{colr % 360, 0.7f, 0.45f}));
        else
            tv.setBackgroundColor(gametext.backcolor);
        tv.setLayoutParams(giveparams());
        memoview = tv;
        return tv;
    }

    // Champ de saisie : text0 sert d'indication, "OK" du clavier = IME_ACTION_DONE
    public EditText displayet()
    {
        EditText et = new EditText(Game.activity);
        et.setHint(game.expand(text0));
        et.setSingleLine(true);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, GameRect.adapt(gametext.fontsize));
        // Without Back, the field uses black text on white at alpha 0xF0 instead of the JSON
        // colours.
        et.setTextColor(autoback ? Color.BLACK : gametext.color);
        et.setBackgroundColor(autoback ? 0xF0FFFFFF : gametext.backcolor);
        et.setLayoutParams(giveparams());
        memoview = et;
        return et;
    }

    // Image nommée par text0, cherchée dans les fichiers du parcours
    public View displayiv()
    {
        ImageView iv = new ImageView(Game.activity);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        if (Game.gpx != null)
        {
            // imgtext0 reduces text0 to the image file name, which is then looked up among the
            // route files; when no bitmap comes back, the view stays empty but still takes its
            // rectangle.
            Bitmap bmp = Misc.loadbitmap(Game.gpx.GPXfindfile(game.imgtext0(text0)));
            if (bmp != null)
                iv.setImageBitmap(bmp);
        }
        iv.setLayoutParams(giveparams());
        memoview = iv;
        return iv;
    }

    public void var_rename(String old, String neu)
    {
        text0 = var_rename_string(text0, old, neu);
    }

    // #old# -> #neu#
    public static String var_rename_string(String text, String old, String neu)
    {
        if (text == null)
            return null;
        // Only exact #old# tokens change, so a name that merely contains old is left alone:
        // renaming a to b turns "#a# and #ab#" into "#b# and #ab#".
        return text.replace("#" + old + "#", "#" + neu + "#");
    }
}
