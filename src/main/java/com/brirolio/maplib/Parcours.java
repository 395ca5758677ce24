/*
 * Describes a downloadable route and moves it between the server, the archive file on the device
 * and SharedPreferences. checkcodeuser chains two asynchronous requests: first a JSON lookup
 * through askserver, written to a shared temporary file, then the zip download through
 * HTTPManager. Its final callbacks are posted to the UI thread. Routes persist either one per
 * numbered slot, with keys suffixed by that slot, or all together as a JSON array under one key,
 * read by loadall and written by saveall. The archive is named after the route's name, so delete
 * and checkall only find it while name is unchanged.
 */
package com.brirolio.maplib;

import android.app.Activity;
import android.content.SharedPreferences;

import com.brirolio.misclib.Alert;
import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.ParamRunnable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A route known by its code. Its archive is Misc.givefile(name+".zip"), downloaded from link.
 *
 * Server: GET ROUTESERVER/route.php?code=<code>[&tolerance=<n>] answers 200 with a JSON object
 * {"code","name","desc","link","prop","company","creation":"yyyy-MM-dd","size":<bytes of the zip>}
 * (missing keys give "" / 0), or an error status (404) for an unknown code.
 * The saved routes (loadall/saveall) are a JSON array of such objects in the SharedPreferences
 * "parcours", key "all"; the route of a slot is kept there under keys suffixed by the slot.
 */
public class Parcours
{
    public static final String ROUTESERVER = "https://routes.example";

    /**
     * Written only after the archive download succeeds, on the UI thread; a failed lookup or
     * download leaves the previous value in place.
     */
    public static Parcours parcoursnouv = null;        // route fetched by the last checkcodeuser

    public String code = "";
    public String name = "";
    public String desc = "";
    public String link = "";
    public String prop = "";
    public String company = "";
    /**
     * Epoch zero stands for an unknown creation date; both the JSON constructor and loadpref fall
     * back to it.
     */
    public Date creation = new Date(0);
    /**
     * Expected archive length in bytes, passed to the download; 0 means the progress bar gets no
     * updates.
     */
    public long size = 0;

    public Parcours()
    {
    }

    /**
     * Missing keys give empty strings and size 0, so a partial server reply or saved entry still
     * builds a route.
     */
    public Parcours(JSONObject o)
    {
        code = o.optString("code", "");
        name = o.optString("name", "");
        desc = o.optString("desc", "");
        link = o.optString("link", "");
        prop = o.optString("prop", "");
        company = o.optString("company", "");
        // A null result from Misc.strtodate, for example on the empty default string, is replaced
        // by epoch zero, so this constructor never leaves creation null.
        Date date = Misc.strtodate(o.optString("creation", ""), 2);
        creation = (date == null) ? new Date(0) : date;
        size = o.optLong("size", 0);
    }

    /**
     * Writes the same keys the JSON constructor reads, with creation as yyyy-MM-dd in the US
     * locale. The time of day is dropped, so a round trip through saveall and loadall truncates
     * creation to midnight in the default time zone. If a put throws, the keys added so far are
     * still returned.
     */
    private JSONObject tojson()
    {
        JSONObject o = new JSONObject();
        try
        {
            o.put("code", code).put("name", name).put("desc", desc).put("link", link).put("prop", prop).put("company", company)
                    .put("creation", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(creation)).put("size", size);
        }
        catch(Exception e)
        {
        }
        return o;
    }

    /**
     * Reads the keys that savepref writes for this slot; a slot never saved gives empty strings,
     * size 0 and an epoch-zero creation. Here creation is kept as milliseconds, so unlike the JSON
     * form no precision is lost.
     */
    public void loadpref(Activity activity, int slot)
    {
        SharedPreferences pref = activity.getSharedPreferences("parcours", Activity.MODE_PRIVATE);
        code = pref.getString("code" + slot, "");
        name = pref.getString("name" + slot, "");
        desc = pref.getString("desc" + slot, "");
        link = pref.getString("link" + slot, "");
        prop = pref.getString("prop" + slot, "");
        company = pref.getString("company" + slot, "");
        creation = new Date(pref.getLong("creation" + slot, 0));
        size = pref.getLong("size" + slot, 0);
    }

    public void savepref(Activity activity, int slot)
    {
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // values for a following loadpref.
        activity.getSharedPreferences("parcours", Activity.MODE_PRIVATE).edit()
                .putString("code" + slot, code).putString("name" + slot, name).putString("desc" + slot, desc)
                .putString("link" + slot, link).putString("prop" + slot, prop).putString("company" + slot, company)
                .putLong("creation" + slot, creation.getTime()).putLong("size" + slot, size).apply();
    }

    // Supprime l'archive stockée
    public void delete()
    {
        // Same name+".zip" file that checkcodeuser downloads to.
        Misc.givefile(name + ".zip").delete();
    }

    public String getcompany()
    {
        return company;
    }

    // ------------- Serveur

    private static String encode(String code)
    {
        // Percent-encodes the code so characters such as & or spaces cannot break the query
        // string; on any exception the raw code is used instead.
        try
        {
            return URLEncoder.encode(code, "UTF-8");
        }
        catch(Exception e)
        {
            return code;
        }
    }

    // Demande au serveur ; cb.param = réponse JSON, null si pas de réponse lisible ; cb sur le thread UI
    private static void askserver(String url, final ParamRunnable cb)
    {
        // The reply always goes to the one temporary file #code.txt, so it is read and deleted
        // inside the worker callback before cb is posted.
        HTTPManager.newcommand(false, url, "#code.txt", "GET", null, false, 0, new ParamRunnable(null)
        {
            public void run()
            {
                HTTPCommand command = (HTTPCommand)param;
                command.set_free();
                JSONObject response = null;
                // HTTPManager writes the body only on a 2xx answer. A 404 for an unknown code, -1
                // for no answer, or unparsable text all leave response null.
                if((command.code >= 200) && (command.code < 300))
                {
                    try
                    {
                        response = new JSONObject(Misc.lirefichierexterne(Misc.givefile("#code.txt")));
                    }
                    catch(Exception e)
                    {
                    }
                }
                // Removed on every outcome, so no reply is left on the device.
                Misc.givefile("#code.txt").delete();
                cb.param = response;
                // cb runs on the UI thread, not on the worker thread that HTTPManager calls back
                // on.
                Misc.activity.runOnUiThread(cb);
            }
        });
    }

    /**
     * Lookup only, without tolerance: cb.param is the JSON reply or null, and no download happens.
     */
    public static void askcodeuser(String code, ParamRunnable cb)
    {
        askserver(ROUTESERVER + "/route.php?code=" + encode(code), cb);
    }

    /**
     * Asks the server for the route of code, then downloads its archive to name+".zip" behind a
     * progress bar. Done: parcoursnouv = the route, ok.param = the route, ok.run() (UI thread).
     * Unknown code or no answer: alert msgnoroute; failed download: alert msgnodownload; the
     * alert's OK runs fail (null: nothing more). The caller adds the route to the saved list when
     * it wants to.
     * tolerance: 0 for the app's own route, 100 for a typed code or by default, else the number of
     * CODE@code/tolerance/file. Nothing in the app reads it back, so it is only sent to the server
     * (&tolerance=). The boolean (always false) has no effect.
     */
    public static void checkcodeuser(final String code, int tolerance, boolean unused, final ParamRunnable ok, final ParamRunnable fail,
                                     final String progress, final String title, final String msgnoroute, final String msgnodownload)
    {
        // For code "AB 12" and tolerance 100 the query becomes code=AB+12&tolerance=100, since
        // URLEncoder turns a space into +.
        askserver(ROUTESERVER + "/route.php?code=" + encode(code) + "&tolerance=" + tolerance, new ParamRunnable(null)
        {
            public void run()
            {
                JSONObject response = (JSONObject)param;
                // A reply without name or link can be neither downloaded nor stored, so it is
                // treated the same as an unknown code.
                if((response == null) || response.optString("name", "").isEmpty() || response.optString("link", "").isEmpty())
                {
                    Alert.alerte(title, msgnoroute, 1, fail, null);
                    return;
                }
                final Parcours parcours = new Parcours(response);
                // Keeps the requested code when the server omits it, so the route stays
                // identifiable.
                if(parcours.code.isEmpty())
                    parcours.code = code;

                // The bar is opened here and closed on every outcome of the download below.
                Misc.openprogressdialogbar(progress);
                HTTPManager.newcommand(false, parcours.link, parcours.name + ".zip", "GET", null, false, parcours.size, new ParamRunnable(null)
                {
                    public void run()
                    {
                        HTTPCommand command = (HTTPCommand)param;
                        command.set_free();
                        // Computed on the worker thread; success needs both a 2xx code and the
                        // archive file present.
                        final boolean done = (command.code >= 200) && (command.code < 300) && Misc.givefile(parcours.name + ".zip").exists();
                        Misc.activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                Misc.closeprogressdialog();
                                if(!done)
                                {
                                    Alert.alerte(title, msgnodownload, 1, fail, null);
                                    return;
                                }
                                // Set before ok runs, so ok can reach the new route through its
                                // param or through parcoursnouv.
                                parcoursnouv = parcours;
                                ok.param = parcours;
                                ok.run();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Called at start-up (under "Permission(s) supplémentaire(s)") with 1 when the app is not
     * generic. Read here as a check of all saved routes: a route whose archive is no longer on the
     * device is dropped from the saved list, so that it is fetched (and saved) again when asked,
     * without a duplicate entry. The int gives no other choice in the code (always 1).
     */
    public static void checkall(int mode)
    {
        // Drops only the entries whose archive is missing and keeps the order of the rest. If the
        // second of three routes has lost its zip, kept holds two entries and the list is
        // rewritten; if every file exists, nothing is written.
        ArrayList<Parcours> list = loadall();
        ArrayList<Parcours> kept = new ArrayList<Parcours>();
        for(Parcours p : list)
            if(Misc.givefile(p.name + ".zip").exists())
                kept.add(p);
        if(kept.size() != list.size())
            saveall(kept);
    }

    /**
     * A missing key reads as an empty array. A corrupt string or bad entry stops the parsing and
     * returns the entries read up to that point.
     */
    public static ArrayList<Parcours> loadall()
    {
        ArrayList<Parcours> list = new ArrayList<Parcours>();
        try
        {
            JSONArray tab = new JSONArray(Misc.activity.getSharedPreferences("parcours", Activity.MODE_PRIVATE).getString("all", "[]"));
            for(int i = 0; i < tab.length(); i++)
                list.add(new Parcours(tab.getJSONObject(i)));
        }
        catch(Exception e)
        {
        }
        return list;
    }

    /**
     * Replaces the whole saved list; each entry goes through tojson, so creation is stored as a
     * day.
     */
    public static void saveall(ArrayList<Parcours> list)
    {
        JSONArray tab = new JSONArray();
        for(Parcours p : list)
            tab.put(p.tojson());
        Misc.activity.getSharedPreferences("parcours", Activity.MODE_PRIVATE).edit().putString("all", tab.toString()).apply();
    }
}
