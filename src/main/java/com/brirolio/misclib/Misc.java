package com.brirolio.misclib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowInsets;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static helpers shared by the app: screen metrics, files of the app storage, zip archives,
 * progress dialogs, sound, step counter and audio recording.
 */
public class Misc
{
    public static Activity activity;
    public static int width;
    public static int height;
    public static int statusbar;
    public static int cutout;           // épaisseur (px) de l'encoche en haut de l'écran, 0 sans encoche
    public static float density = 1f;

    private static ProgressDialog progress = null;
    private static int lastpercent = -1;

    private static SensorEventListener pedolistener = null;
    private static float pedofirst = -1f;
    private static float pedolast = 0f;

    private static MediaRecorder recorder = null;

    public Misc(Activity activity)
    {
        Misc.activity = activity;
    }

    // ------------- Ecran

    public static void initMetrics(DisplayMetrics metrics, int unused)
    {
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        density = metrics.density;
    }

    public static void initcutout()
    {
        cutout = 0;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return;
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        if((insets != null) && (insets.getDisplayCutout() != null))
            cutout = insets.getDisplayCutout().getSafeInsetTop();
    }

    // Après un changement d'orientation : width/height suivent la nouvelle orientation
    public static void rotate()
    {
        int orientation = activity.getResources().getConfiguration().orientation;
        if(((orientation == Configuration.ORIENTATION_LANDSCAPE) && (width < height))
                || ((orientation == Configuration.ORIENTATION_PORTRAIT) && (width > height)))
        {
            int tmp = width;
            width = height;
            height = tmp;
        }
    }

    public static int givesize(int n)
    {
        return Math.round(n * density);
    }

    public static void debug(String msg, boolean unused)
    {
        Log.d("Misc", msg);
    }

    // ------------- Fichiers

    public static File givefile(String name)
    {
        return new File(activity.getFilesDir(), name);
    }

    public static boolean existfile(String name)
    {
        return givefile(name).exists();
    }

    public static boolean existfileinasset(String name)
    {
        try
        {
            activity.getAssets().open(name).close();
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    public static void copyfromasset(String asset, File dest)
    {
        try(InputStream in = activity.getAssets().open(asset))
        {
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch(Exception e)
        {
            debug("copyfromasset " + asset + " : " + e, false);
        }
    }

    public static void copyfile(File in, File out)
    {
        try
        {
            Files.copy(in.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch(Exception e)
        {
            debug("copyfile " + in + " : " + e, false);
        }
    }

    public static void deletefile(String name)
    {
        givefile(name).delete();
    }

    public static void deletefiledir(File dir)
    {
        File[] files = dir.listFiles();
        if(files != null)
            for(File f : files)
                deletefiledir(f);
        dir.delete();
    }

    public static String lirefichierexterne(File file)
    {
        byte[] data = lirefichierbinaire(file);
        return (data == null) ? null : new String(data, StandardCharsets.UTF_8);
    }

    public static byte[] lirefichierbinaire(File file)
    {
        try
        {
            return Files.readAllBytes(file.toPath());
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public static JSONArray lirejsontab(String name)
    {
        try
        {
            return new JSONArray(lirefichierexterne(givefile(name)));
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public static Bitmap loadbitmap(File file)
    {
        if((file == null) || !file.exists())
            return null;
        return BitmapFactory.decodeFile(file.getPath());
    }

    public static void ecrirebitmap(String name, Bitmap bmp)
    {
        try(OutputStream out = new FileOutputStream(givefile(name)))
        {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        catch(Exception e)
        {
            debug("ecrirebitmap " + name + " : " + e, false);
        }
    }

    // Vide le cache : interne si cacheinterne, externe si cacheexterne
    public static void videcache(boolean cacheinterne, boolean cacheexterne)
    {
        File[] dirs = {cacheinterne ? activity.getCacheDir() : null, cacheexterne ? activity.getExternalCacheDir() : null};
        for(File dir : dirs)
        {
            if((dir == null) || (dir.listFiles() == null))
                continue;
            for(File f : dir.listFiles())
                deletefiledir(f);
        }
    }

    // ------------- Zip

    public static String findinzip(File zip, String ext)
    {
        try(ZipFile zf = new ZipFile(zip))
        {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while(entries.hasMoreElements())
            {
                String name = entries.nextElement().getName();
                if(name.endsWith(ext))
                    return name;
            }
        }
        catch(Exception e)
        {
        }
        return null;
    }

    public static boolean tileinzip(File zip)
    {
        try(ZipFile zf = new ZipFile(zip))
        {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while(entries.hasMoreElements())
                if(entries.nextElement().getName().startsWith("tiles/"))
                    return true;
        }
        catch(Exception e)
        {
        }
        return false;
    }

    // Décompresse dans le dossier des fichiers (+ sous-dossier dest s'il n'est pas vide).
    // Le 3e argument (null pour un parcours imbriqué, "" sinon) ne change rien ici.
    public static void unzip(File zip, String dest, String unused)
    {
        File dir = ((dest == null) || dest.isEmpty()) ? activity.getFilesDir() : givefile(dest);
        try(ZipFile zf = new ZipFile(zip))
        {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while(entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, entry.getName());
                if(entry.isDirectory())
                {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try(InputStream in = zf.getInputStream(entry))
                {
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        catch(Exception e)
        {
            debug("unzip " + zip + " : " + e, false);
        }
    }

    // ------------- Textes

    // fmt 2 = "yyyy-MM-dd", sinon "yyyy-MM-dd HH:mm:ss"; null si illisible
    public static Date strtodate(String text, int fmt)
    {
        try
        {
            return new SimpleDateFormat(fmt == 2 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss", Locale.US).parse(text);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Texte multilingue noté "fr:Bonjour|en:Hello" (code langue ISO de 2 lettres, ':' puis le
     * texte, parties séparées par '|'). Rend la partie de la langue de l'appareil, sinon la
     * première partie ; un texte sans cette notation est rendu tel quel ; null donne "".
     */
    public static String getlanguage(String text, Object unused)
    {
        if(text == null)
            return "";
        String lang = Locale.getDefault().getLanguage();
        String[] parts = text.split("\\|");
        for(String part : parts)
            if(part.startsWith(lang + ":"))
                return part.substring(3);
        if(parts[0].matches("(?s)[a-z]{2}:.*"))
            return parts[0].substring(3);
        return text;
    }

    // ------------- Son

    // Joue un son des assets ; libere : libérer le lecteur à la fin
    public static void lanceson(String asset, boolean libere)
    {
        try
        {
            final MediaPlayer player = new MediaPlayer();
            AssetFileDescriptor afd = activity.getAssets().openFd(asset);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            if(libere)
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    public void onCompletion(MediaPlayer mp)
                    {
                        mp.release();
                    }
                });
            player.prepare();
            player.start();
        }
        catch(Exception e)
        {
            debug("lanceson " + asset + " : " + e, false);
        }
    }

    // ------------- Progression

    public static void openprogressdialog(String msg)
    {
        closeprogressdialog();
        progress = new ProgressDialog(activity);
        progress.setMessage(msg);
        progress.setCancelable(false);
        progress.show();
    }

    public static void openprogressdialogbar(String msg)
    {
        closeprogressdialog();
        progress = new ProgressDialog(activity);
        progress.setMessage(msg);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.show();
        lastpercent = -1;
    }

    // Suivi d'un téléchargement (appelable hors du thread UI) : done octets reçus sur total
    public static void setprogressbar(long done, long total)
    {
        final int percent = (int)Math.min(100, done * 100 / Math.max(1, total));
        if(percent == lastpercent)
            return;
        lastpercent = percent;
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(progress != null)
                    progress.setProgress(percent);
            }
        });
    }

    public static void closeprogressdialog()
    {
        if(progress != null)
            progress.dismiss();
        progress = null;
    }

    // ------------- Podomètre (pas depuis startpedo)

    public static void startpedo()
    {
        stoppedo();
        pedofirst = -1f;
        pedolast = 0f;
        SensorManager sm = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if(sensor == null)
            return;
        pedolistener = new SensorEventListener()
        {
            public void onSensorChanged(SensorEvent event)
            {
                if(pedofirst < 0)
                    pedofirst = event.values[0];
                pedolast = event.values[0];
            }

            public void onAccuracyChanged(Sensor sensor, int accuracy)
            {
            }
        };
        sm.registerListener(pedolistener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public static long readpedo()
    {
        return (pedofirst < 0) ? 0 : (long)(pedolast - pedofirst);
    }

    public static void stoppedo()
    {
        if(pedolistener == null)
            return;
        ((SensorManager)activity.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(pedolistener);
        pedolistener = null;
    }

    // ------------- Enregistrement audio

    public static void recordfile(String name)
    {
        endrecord();
        try
        {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(givefile(name).getPath());
            recorder.prepare();
            recorder.start();
        }
        catch(Exception e)
        {
            debug("recordfile " + name + " : " + e, false);
        }
    }

    public static void endrecord()
    {
        if(recorder == null)
            return;
        try
        {
            recorder.stop();
        }
        catch(Exception e)
        {
            debug("endrecord : " + e, false);
        }
        recorder.release();
        recorder = null;
    }

    // ------------- Nouvelle version

    public static final String STOREPAGE = "https://play.google.com/store/apps/details?id=";

    /**
     * Lit la page du store de l'application (STOREPAGE + nom du paquet) et y cherche la version
     * publiée : "Current Version" ou "version", puis au plus 80 caractères non numériques, puis
     * un numéro "x.y[.z...]". Si elle est plus récente que versionName, un message le dit.
     */

    public static void testnewversiononplaystore(HTTPManager httpmanager, final String appname)
    {
        HTTPManager.newcommand(false, STOREPAGE + activity.getPackageName(), "#store.txt", "GET", null, false, 0, new ParamRunnable(null)
        {
            public void run()
            {
                if(param != null)
                    ((HTTPCommand)param).set_free();
                String page = lirefichierexterne(givefile("#store.txt"));
                givefile("#store.txt").delete();
                if(page == null)
                    return;
                Matcher m = Pattern.compile("(?is)(?:current\\s+version|version)\\D{0,80}?(\\d+(?:\\.\\d+)+)").matcher(page);
                if(!m.find())
                    return;
                final String store = m.group(1);
                try
                {
                    PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    if((info.versionName == null) || (compareversion(store, info.versionName) <= 0))
                        return;
                }
                catch(Exception e)
                {
                    return;
                }
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        Alert.alertesimple(appname, "Une nouvelle version (" + store + ") est disponible.");
                    }
                });
            }
        });
    }

    // <0, 0, >0 selon a avant, égal ou après b ("1.2.10" > "1.2.9")
    private static int compareversion(String a, String b)
    {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for(int i = 0; i < Math.max(pa.length, pb.length); i++)
        {
            int va = (i < pa.length) ? parseint(pa[i]) : 0;
            int vb = (i < pb.length) ? parseint(pb[i]) : 0;
            if(va != vb)
                return va - vb;
        }
        return 0;
    }

    private static int parseint(String s)
    {
        String digits = s.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
