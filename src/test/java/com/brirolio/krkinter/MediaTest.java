/*
 * Tests of the game's photo, movie, sound, step, panorama and scan actions, each running a "media"
 * sequence of the bundled game. Two shadows replace Robolectric's: JpegCamera returns a JPEG built
 * in start() and accepts only the focus modes it advertises; FileRecorder fails to prepare when
 * the output folder is missing and writes bytes on start. start() must come first: it grants
 * permissions, sets camera infos, builds the sensor image, starts the activity and clears static
 * state left by earlier tests. play then runs a sequence, and tap(i) clicks the i-th clickable
 * view of the game frame.
 */
package com.brirolio.krkinter;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.*;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.brirolio.gamelib.Game;
import com.brirolio.misclib.*;
import com.brirolio.morelib.Pano360;
import com.brirolio.vuforia.*;
import com.vuforia.CameraDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The game's VIDEO, PANO and SCAN actions, driven from the bundled game's "media" sequences. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MediaTest.JpegCamera.class, MediaTest.FileRecorder.class})
public class MediaTest
{
    /**
     * Robolectric's camera, with a sensor: a shot gives a JPEG (Robolectric's gives no bytes); it focuses
     * automatically or continuously for video, and refuses other parameters as a device does.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera
    {
        /**
         * Static, set by start() before any shot and shared by every camera instance.
         */
        static byte[] jpeg;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback cb)
        {
            // Only the final JPEG callback is called, synchronously; the shutter and raw callbacks
            // are never called.
            cb.onPictureTaken(jpeg, null);
        }

        @Implementation
        protected Camera.Parameters getParameters()
        {
            Camera.Parameters p = super.getParameters();
            // Advertises two focus modes, so setParameters then accepts only "auto" or
            // "continuous-video".
            p.set("focus-mode-values", "auto,continuous-video");
            return p;
        }

        @Implementation
        protected void setParameters(Camera.Parameters p)
        {
            // A focus mode outside the advertised list fails, as a real device would.
            if (!p.getSupportedFocusModes().contains(p.getFocusMode()))
                throw new RuntimeException("setParameters failed");
            super.setParameters(p);
        }
    }

    /** Robolectric's recorder, with an encoder: it opens its output file as a device does, and writes into it once started. */
    @Implements(MediaRecorder.class)
    public static class FileRecorder extends ShadowMediaRecorder
    {
        /**
         * The most recently started recorder, read by sound() to check its state.
         */
        static FileRecorder last;

        @Implementation
        protected void prepare()
        {
            // Preparing into a missing folder throws FileNotFoundException; the unwritable tests
            // rely on this.
            if (!new File(getOutputPath()).getParentFile().isDirectory())
                FileRecorder.<RuntimeException>raise(new FileNotFoundException(getOutputPath()));
            super.prepare();
        }

        /** Throws the checked exception that MediaRecorder.prepare declares. */
        @SuppressWarnings("unchecked")
        static <E extends Throwable> void raise(Throwable t) throws E
        {
            // E is inferred as RuntimeException at the call site and the cast is erased, so the
            // checked exception is thrown without a throws clause.
            throw (E) t;
        }

        @Implementation
        protected void stop()
        {
            // Stopping outside the recording state throws, so a stop without a successful start
            // shows up as an error.
            if (getState() != STATE_RECORDING)
                throw new IllegalStateException();
            super.stop();
        }

        @Implementation
        protected void start()
        {
            super.start();
            last = this;
            // Four bytes are written so the output file exists with a non-zero length once
            // recording starts.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) { out.write(new byte[] {0, 0, 0, 24}); }
            catch (IOException e) { throw new UncheckedIOException(e); }
        }
    }

    // Granted in most tests; permissionchain grants none of them so that each one is asked for.
    static final String[] ALL = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACTIVITY_RECOGNITION};

    @Test
    public void photo() throws Exception
    {
        start(0, ALL);
        // The point's link runs the "media" sequence.
        assertTrue(MainActivity.game.runpoi(MainActivity.gpx.existpoi("Le moulin en images")));   // its link: "media"
        pump(100);
        // The preview in the game frame is the one Photo keeps statically.
        assertSame(Photo.getpreview(), find(Game.fl_run.fl, Preview.class));
        tap(0);  // shoot
        // Names the file for the next shot; the first keep still goes to #photo.jpg.
        Game.setsaisie("avec.jpg", 0);
        tap(2);  // keep (of shoot, switch, keep, retake); overlay.png next
        // The 64 x 48 sensor image is kept at width 64 because the back camera's orientation is 0
        // here.
        assertEquals(64, Misc.loadbitmap(Misc.givefile("#photo.jpg")).getWidth());
        assertNotNull(Misc.loadbitmap(pub(Environment.DIRECTORY_PICTURES, "#photo.jpg")));
        tap(0);
        tap(2);
        Bitmap over = Misc.loadbitmap(Misc.givefile("avec.jpg"));
        // Pixel x 40 lies in the right half, where the overlay's colour covers the shot's blue.
        assertTrue(Color.green(over.getPixel(40, 24)) > 150 && Color.blue(over.getPixel(40, 24)) < 100);   // overlay's right half
        // Pixel x 5 lies in the left half, where the shot's red shows through the overlay.
        assertTrue(Color.red(over.getPixel(5, 24)) > 150 && Color.green(over.getPixel(5, 24)) < 100);   // the shot under its clear half
        assertTrue(pub(Environment.DIRECTORY_PICTURES, "avec.jpg").length() > 0);
    }

    /** A photo whose folder is missing: nothing is written or processed, keep and retake are offered. */
    @Test
    public void photounwritable() throws Exception
    {
        start(0, ALL);
        // The folder "absent" does not exist under the game's files.
        Game.setsaisie("absent/photo.jpg", 0);
        play("media");
        tap(0);
        assertFalse(Misc.givefile("absent/photo.jpg").exists());
        // After the failed shot all four buttons remain: shoot, switch, keep and retake.
        assertEquals(4, taps().size());
    }

    @Test
    public void movie() throws Exception
    {
        start(0, ALL);
        play("mediamovie");
        // The first tap starts recording, and the fake recorder writes the file.
        tap(0);
        assertTrue(Misc.givefile("#movie.mp4").exists());
        tap(0);
        assertTrue(pub(Environment.DIRECTORY_MOVIES, "#movie.mp4").length() > 0);
        // Stopping moves the movie to the public Movies folder and removes the private copy and
        // the preview.
        assertFalse(Misc.givefile("#movie.mp4").exists());
        assertNull(find(Game.fl_run.fl, Preview.class));
    }

    /** A movie whose folder is missing: nothing records, no stop button shows, a second tap tries again. */
    @Test
    public void movieunwritable() throws Exception
    {
        start(0, ALL);
        Game.setsaisie("absent/film.mp4", 0);
        play("mediamovie");
        // The child count before the first tap: a failed prepare must add no stop button.
        int n = Game.fl_run.fl.getChildCount();
        tap(0);
        assertEquals(n, Game.fl_run.fl.getChildCount());
        tap(0);
        assertEquals(n, Game.fl_run.fl.getChildCount());
        // The preview stays, so a further tap can try again.
        assertNotNull(find(Game.fl_run.fl, Preview.class));
    }

    @Test
    public void sound() throws Exception
    {
        start(0, ALL);
        play("mediasound");
        EditText et = find(Game.fl_run.fl, EditText.class);
        et.setText("son.m4a");
        // The Done key on the name field starts recording into that file.
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        pump(100);
        FileRecorder rec = FileRecorder.last;
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, rec.getAudioSource());
        assertTrue(Misc.givefile("son.m4a").length() > 0);
        // After 2500 ms the sequence's STOP runs and the recorder is released.
        pump(2500);  // STOP
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
    }

    @Test
    public void steps() throws Exception
    {
        start(0, ALL);
        SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // The step sensor is added before play so the game can find and register it.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sm).addSensor(sensor);
        play("mediapedo");
        // Counts are cumulative: 1000, 1007, 1012 give 1012 − 1000 = 12 steps since the first
        // reading.
        for (float v : new float[] {1000, 1007, 1012})
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {v}).setTimestamp(1).build());
        tap(0);  // walked: READPEDO then STOPPEDO
        assertEquals("12", MainActivity.game.givevarvalue("pas"));
        // STOPPEDO unregisters the listener.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void views360() throws Exception
    {
        start(0, ALL);
        // Registers an 8 x 4 frame for pano.mp4 so the video view has a picture to show.
        ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), Uri.fromFile(MainActivity.gpx.GPXfindfile("pano.mp4")), 0,
                Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888));
        play("media360");
        View pano = Pano360.getpanoview();
        assertSame(Game.fl_run.fl, pano.getParent());
        assertEquals(128, shown(pano).getWidth());
        tap(0);
        assertNull(pano.getParent());
        View video = Pano360.getvideoview();
        assertSame(Game.fl_run.fl, video.getParent());
        // The video frame is set from a background load, so the test waits until the image has a
        // drawable.
        Start.run(5000, () -> find((ViewGroup) video, ImageView.class).getDrawable() != null);
        // The shown bitmap is the 8-wide registered frame.
        assertEquals(8, shown(video).getWidth());
        tap(0);
        assertNull(video.getParent());
        pano = Pano360.getpanoview();  // pano.jpg#$Ppanoseq: panoseq's wait over it
        assertSame(Game.fl_run.fl, pano.getParent());
        assertTrue(shows("touchez pour fermer"));
        tap(0);  // its "close" ends the picture, the game goes on to the scan
        assertNull(pano.getParent());
        // Closing the last picture lets the sequence go on to its scan, which starts an activity
        // for result.
        assertNotNull(shadowOf(MainActivity.activity).getNextStartedActivityForResult());
    }

    /** A video closed before its background load ran: the load goes to the closed view, not to a missing one. */
    @Test
    public void videoclosedwhileloading() throws Exception
    {
        start(0, ALL);
        List<Runnable> loads = new ArrayList<>();
        // Background loads are collected instead of run, so they can be released after the views
        // close.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        play("media360");
        tap(0);
        tap(0);
        // Closing the panorama and then the video leaves exactly one pending load.
        assertEquals(1, loads.size());
        loads.get(0).run();
        pump(100);
        // The late load does not reattach a video view.
        assertNull(Pano360.getvideoview());
    }

    @Test
    public void scan() throws Exception
    {
        MainActivity main = start(0, ALL);
        play("mediascan");
        // The scan started by the game is opened as a real ObjectTargets activity with the same
        // intent.
        ShadowActivity.IntentForResult ir = shadowOf(main).getNextStartedActivityForResult();
        ObjectTargets ot = Robolectric.buildActivity(ObjectTargets.class, ir.intent).setup().get();
        pump(100);
        ot.onBackPressed();
        // Back gives RESULT_CANCELED; the game keeps running and shows no "Trouvé".
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ot).getResultCode());
        shadowOf(main).receiveResult(ir.intent, shadowOf(ot).getResultCode(), shadowOf(ot).getResultIntent());
        assertTrue(Game.isrunning());
        assertFalse(shows("Trouvé"));

        // The scan is launched again while the game still waits for it.
        Game.launchvuforia.run();  // the game still waits for its scan
        ir = shadowOf(main).getNextStartedActivityForResult();
        ot = Robolectric.buildActivity(ObjectTargets.class, ir.intent).setup().get();
        pump(100);
        // An unknown name is refused; "plaque" is accepted.
        assertFalse(CameraDevice.show("inconnu"));
        assertTrue(CameraDevice.show("plaque"));  // a visible group of statue.obj, a target of targets.xml
        pump(100);
        shadowOf(main).receiveResult(ir.intent, shadowOf(ot).getResultCode(), shadowOf(ot).getResultIntent());
        pump(100);
        // The found name is stored in the variable "cible".
        assertEquals("plaque", MainActivity.game.givevarvalue("cible"));
        assertTrue(shows("Trouvé : plaque"));
    }

    /**
     * Faces and "ta" before any usemtl belong to no group; a quad gives two triangles, a pentagon (double spaces
     * and all) three around its first vertex; named groups get centre, radii, normal.
     */
    @Test
    public void objreading() throws Exception
    {
        File f = File.createTempFile("obj", ".obj");
        // Trace: there are 5 positions. The first triangle comes before any usemtl, so its 3
        // vertices belong to no group and "ta avant" names nothing. "ta plaque" names the bois
        // group, whose quad gives 6 vertices from index 3. The pierre pentagon gives 9 vertices
        // from index 9, for 18 in all. The doubled spaces test the tokenizer.
        Files.writeString(f.toPath(), "v 0 0 0\nv 4 0 0\nv 4  2 0\nv 0 2 0\nv 0 0 6\nvn 0 0 1\nvn 1 0 0\n"
                + "f 1//1 2//1 3//1\nta avant\nusemtl bois\nta plaque\nf 1//1 2//1 3//1 4//1\nusemtl pierre\nf 1//2 2//2  3//2 4//2 5//2\n");
        // Neither texture is named bois, and that group gets index 0; pierre is at index 1.
        Texture t0 = new Texture(), t1 = new Texture();
        t0.name = "verre";
        t1.name = "pierre";
        _3DObject m = new _3DObject(f, new Vector<>(List.of(t0, t1)));
        assertEquals(2, m.getNbreObject());
        assertEquals(18, m.getNumObjectVertex());
        assertEquals(3, m.getDebObjectIndex(0));
        assertEquals(6, m.getNbreObjectIndex(0));
        assertEquals(9, m.getDebObjectIndex(1));
        assertEquals(9, m.getNbreObjectIndex(1));
        assertEquals(0, m.getTexObjectIndex(0));
        assertEquals(1, m.getTexObjectIndex(1));
        // The quad's corners (0,0,0), (4,0,0), (4,2,0), (0,2,0) average to (2,1,0); the largest
        // gap from that centre per axis is (2,1,0), and normal 1 is (0,0,1).
        assertArrayEquals(new float[] {2, 1, 0}, m.getCentreObjectIndex(0), 1e-6f);
        assertArrayEquals(new float[] {2, 1, 0}, m.getRayonObjectIndex(0), 1e-6f);
        assertArrayEquals(new float[] {0, 0, 1}, m.getNormalObjectIndex(0), 1e-6f);
        // The pierre group has no ta name, so no centre is set.
        assertNull(m.getCentreObjectIndex(1));
        FloatBuffer v = ((ByteBuffer) m.getBuffer(MeshObject.BUFFER_TYPE.BUFFER_TYPE_VERTEX)).asFloatBuffer();
        // 18 vertices times 3 floats.
        assertEquals(54, v.capacity());
        // Float 8 × 3 + 1 is the y of vertex 8.
        assertEquals(2, v.get(8 * 3 + 1), 0);  // last vertex of the quad's 2nd triangle (1-3-4): v4 (0,2,0)
        // Float 15 × 3 is the x of vertex 15 = 9 + 6.
        assertEquals(0, v.get(15 * 3), 0);     // the pentagon's 3rd triangle (1-4-5) starts at v1 (0,0,0)
        // The named group is found only while visible is true.
        assertNull(m.isVisibleObjectName("plaque"));
        m.getTargetObjectIndex(0).visible = true;
        assertSame(m.getTargetObjectIndex(0), m.isVisibleObjectName("plaque"));
    }

    /** Camera, microphone, storage asked in turn, the shot only after all three; a refusal stops there. */
    @Test
    public void permissionchain() throws Exception
    {
        // Only location is granted, so the photo action must ask for the others.
        MainActivity main = start(0);
        var app = shadowOf(RuntimeEnvironment.getApplication());
        play("media");
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Each turn checks that the next permission was asked and that no preview exists yet. The
        // first two are granted; the third is denied, and a toast reports "Denied" with the
        // request code.
        for (int i = 0; i < 3; i++)
        {
            ShadowActivity.PermissionsRequest r = shadowOf(main).getLastRequestedPermission();
            assertEquals(asked[i], r.requestedPermissions[0]);
            assertNull(find(Game.fl_run.fl, Preview.class));
            if (i < 2)
                app.grantPermissions(asked[i]);
            main.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {i < 2 ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            if (i == 2)
                assertEquals("Denied " + r.requestCode, ShadowToast.getTextOfLatestToast());
        }
        assertNull(find(Game.fl_run.fl, Preview.class));
    }

    /** The shot is turned as the display shows the sensor of the camera taking it (back 90, front 270); the front camera's 180 more. */
    @Test
    public void photorotation() throws Exception
    {
        // The back sensor is mounted at 90, so the preview and the shot are turned.
        start(90, ALL);
        play("media");
        // The preview is taller than it is wide, as the sensor is turned.
        assertTrue(Photo.getwidth() < Photo.getheight());
        tap(0);
        Bitmap b = Misc.loadbitmap(Misc.givefile("#photo.jpg"));
        // The 64 x 48 shot turned a quarter gives width 48.
        assertEquals(48, b.getWidth());
        // Pixel (24, 5) sits at the top, where the sensor's red left half must end up.
        assertTrue(Color.red(b.getPixel(24, 5)) > 150);  // the sensor's left (red) at the top
        tap(3);  // retake
        // The front camera is mounted at 270; with the extra 180 it ends up turned like the back
        // one, as the next checks show.
        tap(1);  // front camera
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        tap(0);
        b = Misc.loadbitmap(Misc.givefile("#photo.jpg"));
        assertEquals(48, b.getWidth());
        assertTrue(Color.red(b.getPixel(24, 5)) > 150);
        tap(3);
        tap(1);  // back camera again
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    /** A photo after a kept front-camera photo is turned for the back camera that takes it. */
    @Test
    public void photoafterfrontcamera() throws Exception
    {
        start(90, ALL);
        play("media");
        tap(1);  // front camera
        tap(0);
        tap(2);  // keep
        // A second start opens the back camera again after the front one was used and kept.
        start(90, ALL);
        play("media");
        tap(0);
        tap(2);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(Color.red(Misc.loadbitmap(Misc.givefile("#photo.jpg")).getPixel(24, 5)) > 150);  // the sensor's left at the top
    }

    /** PANO "clean" over a panorama: it stays in the frame, the game goes on to its next task, then "close" closes it. */
    @Test
    public void panoclean() throws Exception
    {
        start(0, ALL);
        // In sequence p the panorama's text hands its waits to sequence q. In q, "clean" leaves
        // the picture up while play goes on, and "close" removes it.
        Files.writeString(Misc.givefile("clean.json").toPath(), "{Sequences:{p:[{Action:{Type:4,Text:'pano.jpg#$Pq'}},{Action:{Type:0,Text:'0'}}],"
                + "q:[{Action:{Type:0,Text:'0'}},{Action:{Type:4,Text:clean}},{Action:{Type:0,Text:'0'}},{Action:{Type:4,Text:close}}]}}");
        // Game.load reads clean.json for the name clean.gpx; the result replaces the game played
        // by play().
        MainActivity.game = Game.load("clean.gpx");
        play("p");
        View pano = Pano360.getpanoview();
        tap(0);  // clean
        assertSame(Game.fl_run.fl, pano.getParent());
        // Only q's next wait is clickable, with the panorama still in the frame.
        assertEquals(1, taps().size());  // the next wait
        tap(0);  // close
        assertNull(pano.getParent());
        // After close, p's own wait is the only clickable view.
        assertEquals(1, taps().size());  // p's wait
    }

    // orientation is the back sensor's mounting; the front camera is always at 270.
    static MainActivity start(int orientation, String... perms) throws Exception
    {
        var app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app).grantPermissions(perms);
        // Without the camera feature the photo action would not open a camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        back.orientation = orientation;
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // 64 x 48 with red on x < 32 and blue elsewhere, so the shot's turn can be read from where
        // red ends up.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);  // the sensor's view: left red, right blue
        b.eraseColor(Color.BLUE);
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 48; y++)
                b.setPixel(x, y, Color.RED);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 100 keeps the two colours close to pure after decoding.
        b.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        JpegCamera.jpeg = bos.toByteArray();

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.run(20000, () -> MainActivity.gpx != null && MainActivity.gpx.filename != null && MainActivity.gpx.isreadytouse());
        pump(4000);
        if (ShadowDialog.getLatestDialog() != null)
            ShadowDialog.getLatestDialog().dismiss();
        // The static input name is cleared so a name set by an earlier test does not leak into
        // this one.
        Game.setsaisie(null, 0);
        Preview p = Photo.getpreview();  // static: an earlier test's session may hold it
        if (p != null && p.getParent() != null)
            ((ViewGroup) p.getParent()).removeView(p);
        return a;
    }

    static void pump(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void play(String seq)
    {
        // Runs one sequence outside any point, then lets 100 ms of virtual time pass so its first
        // views appear.
        MainActivity.game.runseqalone(seq, null);
        pump(100);
    }

    // Clickable direct children in drawing order; the index given to tap() counts in this list.
    static List<View> taps()
    {
        List<View> l = new ArrayList<>();
        for (int i = 0; i < Game.fl_run.fl.getChildCount(); i++)
            if (Game.fl_run.fl.getChildAt(i).hasOnClickListeners())
                l.add(Game.fl_run.fl.getChildAt(i));
        return l;
    }

    static void tap(int i)
    {
        taps().get(i).performClick();
        // 500 ms of virtual time after each click lets delayed steps run.
        pump(500);
    }

    // Depth-first through nested groups; returns the first match in child order, or null.
    static <T extends View> T find(ViewGroup g, Class<T> c)
    {
        for (int i = 0; i < g.getChildCount(); i++)
        {
            View v = g.getChildAt(i);
            T t = c.isInstance(v) ? c.cast(v) : (v instanceof ViewGroup) ? find((ViewGroup) v, c) : null;
            if (t != null)
                return t;
        }
        return null;
    }

    // Looks only at direct TextView children, matching on substring.
    static boolean shows(String text)
    {
        for (int i = 0; i < Game.fl_run.fl.getChildCount(); i++)
            if (Game.fl_run.fl.getChildAt(i) instanceof TextView && ((TextView) Game.fl_run.fl.getChildAt(i)).getText().toString().contains(text))
                return true;
        return false;
    }

    static Bitmap shown(View v)
    {
        // The bitmap of the first ImageView found inside v.
        return ((BitmapDrawable) find((ViewGroup) v, ImageView.class).getDrawable()).getBitmap();
    }

    static File pub(String dir, String name)
    {
        // A file in the shared public folder of external storage.
        return new File(Environment.getExternalStoragePublicDirectory(dir), name);
    }
}
