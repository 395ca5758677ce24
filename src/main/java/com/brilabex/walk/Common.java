/*
 * Builds every walk screen and popup directly into the static mainview, reading the static gpx, so
 * setparams must run before any screen or filter method. setfonts fills the static Typeface table
 * once, and inittext takes faces from it through givefont. Point pages and the point grid are
 * white scroll pages from initpage, placed between the status bar and the bottom bar. Only the
 * point page is remembered in pageview, so opening a point replaces the one shown before. The
 * constructor loads the shared Options from the private preferences, and popupsettings writes them
 * back only on OK.
 */
package com.brilabex.walk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.brirolio.gamelib.Game;
import com.brirolio.krkinter.MainActivity;
import com.brirolio.krkinter.R;
import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscRect;
import com.brirolio.misclib.MiscView;
import com.brirolio.misclib.ParamRunnable;

import java.util.Locale;

/**
 * Builds the walk screens inside mainview (intro card, home menu, point page, menu grid) and the
 * settings / info / filters popups. User options are kept in the SharedPreferences "options".
 */
public class Common
{
    /**
     * User options read by MainActivity.
     */
    public static class Options
    {
        /**
         * Each default below is also the fallback that the constructor passes to getBoolean, so it
         * holds until the settings dialog saves a value.
         */
        public boolean alertloin = true;    // son quand on quitte le parcours
        public boolean modeeco = false;     // baisse la luminosité au repos
        public boolean followgps = true;    // la carte suit la position
        public boolean poiauto = true;      // ouverture auto des points proches
        public boolean sonok = true;        // son à l'ouverture d'un point
    }

    /**
     * Static and shared by every Common instance; each constructor overwrites it from the stored
     * preferences, so the latest construction sets the values in use.
     */
    public static Options options = new Options();

    /**
     * The constructor and popupsettings both use this preferences file; the keys are the Options
     * field names, plus compasson, which only the settings dialog writes.
     */
    private static final String PREFS = "options";

    /**
     * Static container for all screens; setparams must set it before any method here adds a view.
     */
    private static FrameLayout mainview;
    /**
     * Route whose name, points, filters and files the screens show; setparams sets it too.
     */
    private static GPX gpx;
    // 0 Bold, 1 SemiBold, 2 Regular, 3 Thin (null when the asset is missing)
    private static Typeface[] fonts;

    /**
     * Context for every view and dialog built here and for the preferences access.
     */
    private Activity activity;
    private View pageview;      // page point / crédits affichée

    /**
     * Each option is read with its current in-memory value as the default, so a key never saved
     * keeps the Options default or a value set earlier in the run.
     */
    public Common(Activity activity)
    {
        this.activity = activity;

        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        options.alertloin = prefs.getBoolean("alertloin", options.alertloin);
        options.modeeco = prefs.getBoolean("modeeco", options.modeeco);
        options.followgps = prefs.getBoolean("followgps", options.followgps);
        options.poiauto = prefs.getBoolean("poiauto", options.poiauto);
        options.sonok = prefs.getBoolean("sonok", options.sonok);
    }

    /**
     * Stores the container and route that every instance draws from; call it before building any
     * screen.
     */
    public static void setparams(FrameLayout vmainview, GPX vgpx, Game vgame)
    {
        mainview = vmainview;
        gpx = vgpx;
    }

    /**
     * Only the first call has any effect: once the table exists, later calls return at once even
     * with other names, so the table keeps the first caller's names and order.
     */
    public static void setfonts(String[] names)
    {
        // Fonts are read once from the assets root; a missing one stays null (default font).
        if (fonts != null)
            return;

        fonts = new Typeface[names.length];
        for (int i = 0; i < names.length; i++)
        {
            try
            {
                // Uses Misc.activity for the assets because this method is static and has no
                // instance activity.
                fonts[i] = Typeface.createFromAsset(Misc.activity.getAssets(), names[i]);
            }
            catch (Exception e)
            {
                Misc.debug("font missing: " + names[i], false);
            }
        }
    }

    /**
     * If fonts are not loaded yet or the index is past the table, this returns null, and
     * setTypeface then uses the default face.
     */
    private static Typeface givefont(int n)
    {
        if (fonts == null || n >= fonts.length)
            return null;
        return fonts[n];
    }

    /**
     * Sets the size in raw pixels from Misc.givesize, so text scales like the margins; a null text
     * leaves the view empty until a later setText.
     */
    private TextView inittext(String text, int font, int size, int color)
    {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTypeface(givefont(font));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Misc.givesize(size));
        tv.setTextColor(color);
        return tv;
    }

    /**
     * One accent colour for titles, icons and labels, read from the resources without a theme.
     */
    private int givecolor()
    {
        return activity.getResources().getColor(R.color.vertRS);
    }

    // Page sous la barre d'état et au-dessus de la barre du bas (1/15 de la hauteur).
    private ScrollView initpage(LinearLayout ll)
    {
        // Example: height 1920 and statusbar 60 give a page 1920 - 128 - 60 = 1732 px tall,
        // starting at y 60; the inner layout spans the full width and wraps its height so it can
        // scroll.
        ScrollView sv = MiscView.initsv(new MiscRect(0, Misc.statusbar, Misc.width, Misc.height - Misc.height / 15 - Misc.statusbar));
        sv.setBackgroundColor(Color.WHITE);
        ll.setOrientation(LinearLayout.VERTICAL);
        int m = Misc.givesize(10);
        ll.setPadding(m, m, m, m);
        sv.addView(ll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return sv;
    }

    // ---------------------------------------------------------------------------------------

    public void closeviewpoi()
    {
        // Detaches the page from any parent and forgets it; a page never shown or already detached
        // is just forgotten, so repeated calls do nothing more.
        if (pageview == null)
            return;

        if (pageview.getParent() != null)
            ((ViewGroup)pageview.getParent()).removeView(pageview);
        pageview = null;
    }

    /**
     * Replaces the page shown before with a new scroll page; title, image, link icon and
     * description are each added only when present, then the page goes into mainview and into
     * pageview.
     */
    public void viewpoint(Waypoint wpt)
    {
        closeviewpoi();

        LinearLayout ll = new LinearLayout(activity);
        ScrollView sv = initpage(ll);
        int m = Misc.givesize(10);

        if (wpt.name != null)
        {
            TextView title = inittext(wpt.name, 0, 20, givecolor());
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            ll.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (wpt.image != null)
        {
            // The image name is resolved among the route files; when no bitmap comes back, the
            // image is skipped and the page keeps its other parts.
            Bitmap bmp = Misc.loadbitmap(gpx.GPXfindfile(wpt.image));
            if (bmp != null)
            {
                ImageView iv = new ImageView(activity);
                iv.setImageBitmap(bmp);
                iv.setAdjustViewBounds(true);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = m;
                ll.addView(iv, lp);
            }
        }

        // Point qui mène à un autre parcours : MainActivity lui met le clic (R.id.hasgpx).
        if (wpt.hasgpx())
        {
            ImageView iv = new ImageView(activity);
            iv.setId(R.id.hasgpx);
            iv.setImageResource(R.drawable.ic_visibility);
            iv.setColorFilter(givecolor());
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Misc.givesize(60), Misc.givesize(60));
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.topMargin = m;
            ll.addView(iv, lp);
        }

        if (wpt.desc != null)
        {
            TextView tv = inittext(null, 2, 14, Color.DKGRAY);
            // Any '<' is taken as markup and rendered with Html.fromHtml in compact mode; other
            // text is set as it is.
            if (wpt.desc.contains("<"))
                tv.setText(Html.fromHtml(wpt.desc, Html.FROM_HTML_MODE_COMPACT));
            else
                tv.setText(wpt.desc);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = m;
            ll.addView(tv, lp);
        }

        // Added last, so it stacks above the intro or menu views already in the FrameLayout.
        mainview.addView(sv);
        pageview = sv;
    }

    // ---------------------------------------------------------------------------------------

    public void initintrowalk(String card, int textsize)
    {
        // Carte d'intro : fond plein écran, logo au centre, texte de la société dessous.
        if (Misc.existfile("background.jpg"))
        {
            // Full-screen background, cropped to fill, drawn only when the file exists; it is
            // added first so the logo and text sit above it.
            ImageView bg = MiscView.initiv(null, new MiscRect(0, 0, Misc.width, Misc.height));
            bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bg.setImageBitmap(Misc.loadbitmap(Misc.givefile("background.jpg")));
            mainview.addView(bg);
        }

        // The logo side is half the screen width; the text band below is placed from this value
        // whether or not the logo file exists.
        int logo = Misc.width / 2;
        if (Misc.existfile("logo.png"))
        {
            ImageView iv = MiscView.initiv(null, new MiscRect(-1, -1, logo, logo));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageBitmap(Misc.loadbitmap(Misc.givefile("logo.png")));
            mainview.addView(iv);
        }

        // A null or empty card leaves the intro without text.
        if (card != null && !card.isEmpty())
        {
            // textsize = hauteur de la bande de texte, deux lignes y tiennent.
            int h = Misc.givesize(textsize);
            TextView tv = inittext(card, 1, 10, givecolor());
            // Overrides the size set by inittext with one third of the band height, which leaves
            // room for two lines; for example a 90 px band gives 30 px text.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, h / 3);
            tv.setGravity(Gravity.CENTER);
            // The band spans the width less givesize(10) on each side, with its top at height/2 +
            // logo/2 + givesize(10), just below a square of side logo centred on the screen's
            // middle.
            MiscView.placeview(tv, new MiscRect(Misc.givesize(10), Misc.height / 2 + logo / 2 + Misc.givesize(10), Misc.width - Misc.givesize(20), h));
            mainview.addView(tv);
        }
    }

    /**
     * No click listener is set here: the three icons carry only the ids R.id.parcours, R.id.poi
     * and R.id.relief, and other code must use these ids to handle clicks.
     */
    public void initintromenunew()
    {
        // Menu d'accueil : nom du parcours puis trois grandes icônes légendées.
        int titleh = Misc.givesize(60);
        // A route without a name still gets an empty title band, so the icons keep their place.
        TextView title = inittext(gpx.name != null ? gpx.name : "", 0, 22, givecolor());
        title.setGravity(Gravity.CENTER);
        MiscView.placeview(title, new MiscRect(0, Misc.statusbar, Misc.width, titleh));
        mainview.addView(title);

        // The three arrays are index-aligned: entry i of each describes the same icon.
        int[] ids = { R.id.parcours, R.id.poi, R.id.relief };
        int[] images = { R.drawable.ic_map, R.drawable.ic_list, R.drawable.ic_relief };
        String[] labels = { "Parcours", "Points d'intérêt", "Relief" };

        int top = Misc.statusbar + titleh;
        // Each icon and its label share one third of the height left between the title band and
        // the bottom bar.
        int slot = (Misc.height - Misc.height / 15 - top) / 3;
        int labelh = Misc.givesize(30);
        // The icon fills its slot less the label and a gap, but is never wider than half the
        // screen. Example: with height 1920, statusbar 60 and titleh 180, top is 240 and slot is
        // (1920-128-240)/3 = 517; with labelh 90 and givesize(10) 30, the side is min(397, 540) =
        // 397.
        int size = Math.min(slot - labelh - Misc.givesize(10), Misc.width / 2);

        for (int i = 0; i < 3; i++)
        {
            int y = top + i * slot;
            ImageView iv = MiscView.initiv(null, new MiscRect(-1, y, size, size));
            iv.setId(ids[i]);
            iv.setImageResource(images[i]);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setColorFilter(givecolor());
            mainview.addView(iv);

            TextView tv = inittext(labels[i], 1, 16, Color.DKGRAY);
            tv.setGravity(Gravity.CENTER);
            // The label spans the full width directly under its icon, at y + size.
            MiscView.placeview(tv, new MiscRect(0, y + size, Misc.width, labelh));
            mainview.addView(tv);
        }
    }

    /**
     * Builds a fresh grid page on every call and adds it without storing it in pageview, so
     * closeviewpoi does not remove it.
     */
    public void showmenu(final ParamRunnable onclick)
    {
        // Grille de deux colonnes, une case par point ; le tag de la case est l'indice dans gpx.poi.
        LinearLayout ll = new LinearLayout(activity);
        ScrollView sv = initpage(ll);
        // With no points, the empty white page is still added.
        if (gpx.poi == null)
        {
            mainview.addView(sv);
            return;
        }

        int m = Misc.givesize(5);
        // Each cell takes half the width left after givesize(20), less its two side margins.
        // Example: width 1080, givesize(20) 60 and m 15 give 1020/2 - 30 = 480.
        int cellw = (Misc.width - Misc.givesize(20)) / 2 - 2 * m;
        // All cells share one listener, which writes the clicked cell into onclick.param before
        // run; the runnable reads the point index from that view's tag, and the next click
        // overwrites param.
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onclick.param = v;
                onclick.run();
            }
        };

        LinearLayout row = null;
        for (int i = 0; i < gpx.poi.length; i++)
        {
            // A new row starts at every even index, so row is set before the first cell, and with
            // an odd count the last row holds one cell.
            if (i % 2 == 0)
            {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                ll.addView(row);
            }

            LinearLayout cell = new LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setBackgroundColor(MainActivity.Color_Beige);
            cell.setPadding(m, m, m, m);
            cell.setTag(Integer.valueOf(i));
            cell.setOnClickListener(listener);

            // The picto is half a cell wide in height and scaled to fit; a point without one shows
            // only its name.
            Bitmap picto = gpx.poi[i].displaypicto(gpx);
            if (picto != null)
            {
                ImageView iv = new ImageView(activity);
                iv.setImageBitmap(picto);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                cell.addView(iv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellw / 2));
            }

            TextView tv = inittext(gpx.poi[i].name != null ? gpx.poi[i].name : "", 1, 14, givecolor());
            tv.setGravity(Gravity.CENTER);
            cell.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cellw, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(m, m, m, m);
            row.addView(cell, lp);
        }
        mainview.addView(sv);
    }

    // ---------------------------------------------------------------------------------------

    public void popupsettings()
    {
        // The switches start from the current options; nothing changes until OK, and Annuler just
        // closes the dialog.
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);
        int m = Misc.givesize(15);
        ll.setPadding(m, m, m, m);

        final Switch alertloin = addcheck(ll, "Alerte hors parcours", options.alertloin);
        final Switch modeeco = addcheck(ll, "Mode éco", options.modeeco);
        final Switch followgps = addcheck(ll, "Suivre le GPS", options.followgps);
        final Switch poiauto = addcheck(ll, "Ouverture auto des points", options.poiauto);
        final Switch sonok = addcheck(ll, "Son", options.sonok);
        // The compass switch appears only when MainActivity.carte exists; otherwise it is null,
        // and the OK handler skips the compass.
        final Switch compass = (MainActivity.carte != null) ? addcheck(ll, "Boussole", MainActivity.carte.compasson) : null;

        new AlertDialog.Builder(activity)
            .setTitle("Réglages")
            .setView(ll)
            .setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Copies every switch into the shared options first and then stores the same
                    // values, so the in-memory and stored options agree after OK.
                    options.alertloin = alertloin.isChecked();
                    options.modeeco = modeeco.isChecked();
                    options.followgps = followgps.isChecked();
                    options.poiauto = poiauto.isChecked();
                    options.sonok = sonok.isChecked();

                    SharedPreferences.Editor ed = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
                    ed.putBoolean("alertloin", options.alertloin);
                    ed.putBoolean("modeeco", options.modeeco);
                    ed.putBoolean("followgps", options.followgps);
                    ed.putBoolean("poiauto", options.poiauto);
                    ed.putBoolean("sonok", options.sonok);
                    if (compass != null)
                    {
                        MainActivity.carte.compasson = compass.isChecked();
                        // compasson goes into the same preferences file, but this class's
                        // constructor never reads it back.
                        ed.putBoolean("compasson", compass.isChecked());
                    }
                    // apply writes in the background; the in-memory options are already updated by
                    // this point.
                    ed.apply();
                }
            })
            .setNegativeButton("Annuler", null)
            .show();
    }

    /**
     * Appends the switch to the dialog layout, so the order of the addcheck calls is the order on
     * screen.
     */
    private Switch addcheck(LinearLayout ll, String text, boolean checked)
    {
        Switch cb = new Switch(activity);
        cb.setText(text);
        cb.setChecked(checked);
        ll.addView(cb);
        return cb;
    }

    /**
     * Below 1000 m the distance is rounded to whole metres, otherwise shown in km with one
     * decimal, in French formatting. Example: 999.6 gives "1000 m" and 1250 gives "1,3 km".
     */
    private static String givedistance(double m)
    {
        if (m < 1000)
            return String.format(Locale.FRANCE, "%d m", Math.round(m));
        return String.format(Locale.FRANCE, "%.1f km", m / 1000);
    }

    /**
     * One pass over all tracks and segments computes three totals: the length from each segment's
     * end distances, the climb from each rise between consecutive points, and the track point
     * nearest to loc.
     */
    public void popupinfo(Location loc, GPX vgpx)
    {
        // Longueur, dénivelé positif, nombre de points et distance au parcours.
        double length = 0, gain = 0, near = -1;
        if (vgpx.trk != null)
        {
            for (int i = 0; i < vgpx.trk.length; i++)
            {
                if (vgpx.trk[i].seg == null)
                    continue;
                for (int j = 0; j < vgpx.trk[i].seg.length; j++)
                {
                    Waypoint[] wpt = vgpx.trk[i].seg[j].wpt;
                    if (wpt == null || wpt.length == 0)
                        continue;
                    // Takes distance as a running value along the segment, so only the two ends
                    // matter; for example, ends at 200 and 3200 add 3000 m.
                    length += wpt[wpt.length - 1].distance - wpt[0].distance;
                    for (int k = 0; k < wpt.length; k++)
                    {
                        // Only rises count and descents add nothing; altitudes 100, 120, 110 and
                        // 130 give 20 + 20 = 40 m.
                        if (k > 0 && wpt[k].altitude > wpt[k - 1].altitude)
                            gain += wpt[k].altitude - wpt[k - 1].altitude;
                        if (loc != null)
                        {
                            double d = wpt[k].distance(loc);
                            // near starts at -1, meaning no distance yet, so the first point
                            // always sets it.
                            if (near < 0 || d < near)
                                near = d;
                        }
                    }
                }
            }
        }
        int nbpoi = (vgpx.poi != null) ? vgpx.poi.length : 0;
        // Sans trace : distance au premier point.
        if (loc != null && near < 0 && nbpoi > 0)
            near = vgpx.poi[0].distance(loc);

        // Length is shown in km with one decimal and climb rounded to metres; the distance line
        // appears only when near was found, so with no location, or with no track and no point, it
        // is left out.
        String msg = String.format(Locale.FRANCE, "Longueur : %.1f km\nDénivelé positif : %d m\nPoints d'intérêt : %d", length / 1000, Math.round(gain), nbpoi);
        if (near >= 0)
            msg += "\nDistance : " + givedistance(near);

        new AlertDialog.Builder(activity)
            .setTitle(vgpx.name)
            .setMessage(msg)
            .setPositiveButton("OK", null)
            .show();
    }

    /**
     * Works on a copy of the flags, so Annuler leaves gpx.filterson untouched; it needs both
     * filters and filterson, and does nothing without them.
     */
    public void popupfilters(final Runnable onchange)
    {
        if (gpx.filters == null || gpx.filterson == null)
            return;

        final boolean[] checked = gpx.filterson.clone();
        new AlertDialog.Builder(activity)
            .setTitle("Filtres")
            .setMultiChoiceItems(gpx.filters, checked, new DialogInterface.OnMultiChoiceClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked)
                {
                    checked[which] = isChecked;
                }
            })
            .setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Copies into the existing array instead of replacing it, so other holders of
                    // gpx.filterson see the new flags before onchange runs.
                    System.arraycopy(checked, 0, gpx.filterson, 0, checked.length);
                    onchange.run();
                }
            })
            .setNegativeButton("Annuler", null)
            .show();
    }
}
