/*
 * Drives the legacy android.hardware.Camera for still photos and video inside a caller-supplied
 * FrameLayout, keeping all camera state in static fields shared by every instance. The constructor
 * only records the Activity that init, setCameraDisplayOrientation and the UI helpers read, so it
 * must run before them. takepicture and takemovie open the back camera through init, add the
 * Preview view and button ImageViews to basefl, and wire click listeners that shoot or record,
 * then remove those views and run fin. A shot goes from shoot to the asynchronous picture
 * callback, which writes the JPEG and clears picturefile, and then to waitpicturetaken, which
 * polls that field before post-processing the file and publishing it to the gallery. Recording
 * wraps a MediaRecorder that borrows the unlocked camera between startmovie and stopmovie.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Photo {

    // Partie Photo

    private static Activity activity = null;

    /**
     * Built on the first successful init and then reused, with only its camera swapped, so the
     * same view can be re-added to a layout after each reopen.
     */
    private static Preview preview = null;
    /**
     * The open camera, or null before init and after close; shoot refuses to run while it is null.
     */
    private static Camera camera = null;
    /**
     * File name given to Misc.givefile; set by the shutter button in takepicture and read by
     * waitpicturetaken to find the photo to post-process.
     */
    private static String nameoffile = null;
    /**
     * Image blended over each photo in waitpicturetaken; when null, front-camera photos are turned
     * 180 degrees instead.
     */
    private static File overfile = null;
    /**
     * Non-null from shoot until the picture callback finishes, which makes it the completion flag
     * that waitpicturetaken polls.
     */
    private static File picturefile = null;
    private static int idcamera = 0;
    /**
     * Derived in init from the id, then read by setCameraDisplayOrientation and the no-overlay
     * branch of waitpicturetaken.
     */
    private static boolean frontcamera = false;
    /**
     * Preview size in display orientation: init swaps it when degrees is 90 or 270.
     */
    private static int width = 0;
    private static int height = 0;
    /**
     * Display rotation from setCameraDisplayOrientation; the picture callback rotates saved images
     * by this amount.
     */
    private static int degrees = 0;
    /**
     * Non-null only while a recording runs; takemovie uses this to tell a start click from a stop
     * click.
     */
    private static MediaRecorder mrc;

    public Photo(Activity a) {
        activity = a;
    }


    /**
     * Opens camera id and makes it current. Returns false when the device has no camera feature or
     * the open throws. On success, idcamera, frontcamera, width, height and degrees all describe
     * this camera.
     */
    public static boolean init(int id) {

        // Returns before any static field changes, so a failed call leaves the previous camera
        // state as it was.
        if (!checkCameraHardware(activity)) {
            return false;
        }

        camera = safeCameraOpen(id);
        // A null from safeCameraOpen means the open failed; the fields keep their old values.
        if (camera == null) return false;
        idcamera = id;
        // The index is compared with the facing constant, so only id CAMERA_FACING_FRONT counts as
        // front; this must be set before setCameraDisplayOrientation runs.
        frontcamera = (id == Camera.CameraInfo.CAMERA_FACING_FRONT);

        Camera.Parameters parameters = camera.getParameters();
        // Continuous-picture focus is requested only when listed, because setParameters can reject
        // an unsupported mode.
        if (parameters.getSupportedFocusModes().
                contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);

        Camera.Size previewSize = parameters.getPreviewSize();
        width = previewSize.width;
        height = previewSize.height;

        // Example: a back sensor mounted at 90 with the display unrotated gives 90, so a 640x480
        // preview is stored as width 480 and height 640.
        degrees = setCameraDisplayOrientation(camera);
        if (degrees == 90 || degrees == 270) {
            int tmp = height;
            height = width;
            width = tmp;
        }

        // A later init rebinds the existing Preview instead of building another one.
        if (preview == null)
            preview = new Preview(activity, camera);
        else
            preview.setCamera(camera);

        return true;
    }

    public static Preview getpreview() {
        return preview;
    }

    public static int getwidth() {
        return width;
    }

    public static int getheight() {
        return height;
    }

    /**
     * Check if this device has a camera
     */
    private static boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /** A safe way to get an instance of the Camera object. */
    private static Camera safeCameraOpen(int id) {
        Camera c = null;
        try {
            // Camera.open throws when the camera is busy or absent; any exception leaves c null
            // for init to handle.
            c = Camera.open(id);
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c;
    }

    public static void close() {
        // The preview lets go of the camera before release, so it never holds a released object;
        // camera is then nulled so shoot returns false.
        if (preview != null) {
            preview.setCamera(null);
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Returns right after requesting the capture: the file is written later by the picture
     * callback, so callers must wait with waitpicturetaken.
     */
    public static boolean shoot(File fich) {
        if (camera == null) return false;
        picturefile = fich;
        // Shutter and raw callbacks are null; only the JPEG callback is requested.
        camera.takePicture(null, null, picture);
        return true;
    }

    private static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        // Rotation is about the origin, but createBitmap fits the result into a new bitmap, so 180
        // keeps the size and 90 swaps width and height; true enables filtering.
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    private static Camera.PictureCallback picture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
            if (picturefile == null) return;
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(picturefile);
                // With no rotation the JPEG bytes go to disk untouched; otherwise the image is
                // decoded, rotated by degrees and re-encoded at quality 95, which writes no EXIF
                // from the original.
                if (degrees == 0) {
                    fos.write(data);
                } else {
                    Matrix mtx = new Matrix();
                    mtx.postRotate(degrees);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    Bitmap bmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), mtx, true);
                    bmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                    fos.flush();
                }
                fos.close();
            } catch (IOException e) {
                try {
                    if (fos != null) fos.close();
                } catch (IOException e2) {
                }
                // No half-written photo is left for waitpicturetaken to process.
                picturefile.delete();
            }
            // Reached on success and on failure, so the polling in waitpicturetaken always ends
            // after one capture.
            picturefile = null;
        }
    };

    // On lance et on attend la fin d une capture a intervalles reguliers
    public static void waitpicturetaken(final Runnable suite) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // with one, normally the UI thread; each pass re-posts itself after 50 ms until the
        // callback clears picturefile.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (picturefile != null) {
                    waitpicturetaken(suite);
                } else {
                    if (nameoffile != null) {

                        ExifInterface exif = null;
                        // Opening and parsing the saved file checks that it exists and is readable
                        // before it is decoded.
                        try (FileInputStream in = new FileInputStream(Misc.givefile(nameoffile))) {
                            exif = new ExifInterface(in);
                        } catch (IOException e) {
                            // No readable photo: nothing to process, the session goes on.
                            suite.run();
                            return;
                        }
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

                        // With an overlay, the photo is decoded into a mutable ARGB_8888 copy,
                        // since Canvas needs a mutable bitmap; the overlay is stretched to the
                        // same size without filtering, drawn at 0,0, and the result replaces the
                        // file.
                        if (overfile != null) {
                            byte[] fich = Misc.lirefichierbinaire(Misc.givefile(nameoffile));
                            Bitmap bmp1 = BitmapFactory.decodeByteArray(fich, 0, fich.length);
                            bmp1 = bmp1.copy(Bitmap.Config.ARGB_8888, true);

                            Bitmap bmp2 = Misc.loadbitmap(overfile);
                            bmp2 = Bitmap.createScaledBitmap(bmp2, bmp1.getWidth(), bmp1.getHeight(), false);
                            Canvas tmpcanv = new Canvas(bmp1);
                            tmpcanv.drawBitmap(bmp2, 0, 0, null);

                            Misc.ecrirebitmap(nameoffile, bmp1);
                        } else {
                            byte[] fich = Misc.lirefichierbinaire(Misc.givefile(nameoffile));
                            Bitmap bmp1 = BitmapFactory.decodeByteArray(fich, 0, fich.length);
                            bmp1 = bmp1.copy(Bitmap.Config.ARGB_8888, true);
                            // Front-camera photos are turned 180 degrees only in this branch;
                            // overlaid photos keep their orientation.
                            if (frontcamera)
                                bmp1 = rotateImage(bmp1, 180);
                            Misc.ecrirebitmap(nameoffile, bmp1);
                        }


                        // Import de l image dans la gallerie
                        File in = Misc.givefile(nameoffile);
                        // The processed file is copied under the same name into the public
                        // Pictures directory; the private file stays.
                        File out = new File(Environment.
                                getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), nameoffile);
                        Misc.copyfile(in, out);
                        // The copy is announced twice, through the legacy scan broadcast and
                        // through MediaScannerConnection, whose listener only logs the path and
                        // uri.
                        Intent mediaScanIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(out);
                        mediaScanIntent.setData(contentUri);
                        Misc.activity.sendBroadcast(mediaScanIntent);
                        MediaScannerConnection.scanFile(Misc.activity, new String[]{out.toString()}, new String[]{"image/jpeg"},
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });

                        // The copy is decoded again and inserted as a separate MediaStore entry
                        // titled Image0.
                        Bitmap bitmap = Misc.loadbitmap(out);
                        MediaStore.Images.Media.insertImage(Misc.activity.getContentResolver(),
                                bitmap, "Image0", "Description");
                    }
                    // Runs after a capture whether or not a file name was set, on the Handler's
                    // thread.
                    suite.run();
                }
            }
        }, 50);
    }

    /**
     * Waits a fixed 300 ms and then continues; no recorder state is checked.
     */
    public static void waitmovieended(final Runnable suite) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                suite.run();
            }
        }, 300);
    }

    public static void startmovie(String nomfichier) {
        // Ends any running recording first without keeping its file, because the name passed is
        // null.
        stopmovie(null);
        mrc = new MediaRecorder();
        // The camera must be unlocked so MediaRecorder can use it; stopmovie and the failure path
        // lock it again.
        camera.unlock();
        mrc.setCamera(camera);
        mrc.setPreviewDisplay(preview.getHolder().getSurface());
        // MediaRecorder needs this order: sources, then output format, then encoders, then output
        // file, all before prepare.
        mrc.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mrc.setAudioSource(MediaRecorder.AudioSource.MIC);
        mrc.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mrc.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mrc.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
        mrc.setPreviewDisplay(preview.getHolder().getSurface());
        File file = Misc.givefile(nomfichier);
        // Recording goes to the app's own location from Misc.givefile; stopmovie moves it to the
        // public Movies directory.
        mrc.setOutputFile(file.getAbsolutePath());

        try {
            mrc.prepare();
            mrc.start();
        } catch (IOException e) {
            Log.e("ARGGH", "Erreur dans le prepare recording");
            // Nothing is recording: the recorder is let go and the camera locked again.
            mrc.release();
            mrc = null;
            camera.lock();
        }
    }

    public static void stopmovie(String nomfichier) {
        if (mrc == null) return;
        // stop, reset and release end the recorder, and lock gives the camera back to the app for
        // preview and pictures.
        mrc.stop();
        mrc.reset();
        mrc.release();
        mrc = null;
        camera.lock();
        // With a name, the file is copied into the public Movies directory and the private one
        // deleted; with null it stays where it is.
        if (nomfichier != null) {
            File in = Misc.givefile(nomfichier);
            File out = new File(Environment.getExternalStoragePublicDirectory
                    (Environment.DIRECTORY_MOVIES), nomfichier);
            Misc.copyfile(in, out);
            in.delete();
        }
    }

    public static int setCameraDisplayOrientation(Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int rotation = 0;
        // This local shadows the static degrees; init stores the return value into the field.
        int degrees = 0;
        // Reads the info of the current idcamera rather than asking the passed camera, so init
        // must set idcamera first.
        Camera.getCameraInfo(idcamera, info);
        rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int resultat = 0;
        // Example, front sensor at 270 with the display at 0: (270+0+180)%360 is 90, and the
        // mirror step gives (360-90)%360 = 270. Back sensor at 90 with the display at 90:
        // (90-90+360)%360 is 0.
        if (frontcamera) {
            resultat = (info.orientation + degrees + 180) % 360;
            resultat = (360 - resultat) % 360;  // compensate the mirror
        } else {
            resultat = (info.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(resultat);
        return resultat;
    }

    public static void takemovie(Activity activity,
                                 int width,
                                 int height,
                                 final ImageView iv1,
                                 final ImageView iv2,
                                 final FrameLayout basefl,
                                 final String filename,
                                 final ParamRunnable fin) {

        // Both icons are required; without them, or without a camera, fin runs at once and nothing
        // is shown.
        if (iv1 == null || iv2 == null) {
            if (fin != null) fin.run();
            return;
        }

        if (!Photo.init(Camera.CameraInfo.CAMERA_FACING_BACK)) {
            if (fin != null) fin.run();
            return;
        }

        // fl holds the preview at the requested width and height and is what teardown removes from
        // basefl.
        final FrameLayout fl = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.setMargins(0, 0, 0, 0);
        fl.setLayoutParams(params);
        fl.addView(Photo.getpreview());
        basefl.addView(fl);

        // iv1 and iv2 share one 50-unit layout, placed givesize(60) in from the right edge and
        // centred vertically, so iv2 covers iv1 while a recording runs.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(Misc.givesize(50), Misc.givesize(50));
        int aledroite = width - Misc.givesize(60);
        int ausommet = (height - Misc.givesize(60)) / 2;
        flp.setMargins(aledroite, ausommet, 0, 0);
        iv1.setLayoutParams(flp);
        iv2.setLayoutParams(flp);
        basefl.addView(iv1);

        iv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no file name the button only cancels: it closes the camera and removes the
                // views.
                if (filename == null || filename.isEmpty()) {
                    basefl.removeView(iv1);
                    Photo.close();
                    basefl.removeView(fl);
                    fl.removeAllViews();
                    if (fin != null)
                        fin.run();
                    return;
                }
                // The first click starts a recording and the next stops it, told apart by whether
                // mrc is set.
                if (mrc == null) {
                    Photo.startmovie(filename);
                    // iv2 shows only while a recording runs.
                    if (mrc != null)
                        basefl.addView(iv2);
                } else {
                    basefl.removeView(iv1);
                    basefl.removeView(iv2);
                    Photo.stopmovie(filename);
                    // The camera is closed and the views removed only after the 300 ms delay that
                    // follows stopping.
                    Photo.waitmovieended(new Runnable() {
                        @Override
                        public void run() {
                            Photo.close();
                            basefl.removeView(fl);
                            fl.removeAllViews();
                            if (fin != null)
                                fin.run();
                        }
                    });
                }
            }
        });
    }


    public static void takepicture(Activity activity,
                                   final int width,
                                   final int height,
                                   final ImageView maj,
                                   final ImageView switchcamera,
                                   final ImageView valid,
                                   final ImageView copy,
                                   final ImageView overlay,
                                   File over,
                                   final FrameLayout basefl,
                                   final String filename,
                                   final ParamRunnable fin) {

        if (!Photo.init(Camera.CameraInfo.CAMERA_FACING_BACK)) {
            if (fin != null) fin.run();
            return;
        }
        // Stored before any shot, since waitpicturetaken reads it after the capture.
        Photo.overfile = over;

        // Create our Preview view and
        // set it as the content of our activity.
        final FrameLayout fl = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.setMargins(0, 0, 0, 0);
        fl.setLayoutParams(params);
        fl.addView(Photo.getpreview());
        basefl.addView(fl);

        // The overlay view fills the same area as the preview and is added after it, so it draws
        // on top.
        if (overlay != null) {
            params = new FrameLayout.LayoutParams(width, height);
            params.setMargins(0, 0, 0, 0);
            overlay.setLayoutParams(params);
            basefl.addView(overlay);
        }

        // The shutter button sits givesize(60) in from the bottom-right corner; switchcamera
        // mirrors it at the bottom left.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(Misc.givesize(50), Misc.givesize(50));
        int aledroite = width - Misc.givesize(60);
        int ausommet = height - Misc.givesize(60);
        flp.setMargins(aledroite, ausommet, 0, 0);
        maj.setLayoutParams(flp);
        basefl.addView(maj);

        if (switchcamera != null) {
            flp = new FrameLayout.LayoutParams(Misc.givesize(50), Misc.givesize(50));
            aledroite = Misc.givesize(10);
            ausommet = height - Misc.givesize(60);
            flp.setMargins(aledroite, ausommet, 0, 0);
            switchcamera.setLayoutParams(flp);
            basefl.addView(switchcamera);
            switchcamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Photo.close();
                    fl.removeAllViews();
                    // init recomputes frontcamera from the new id, so this toggle is overwritten
                    // whenever an open succeeds.
                    frontcamera = !frontcamera;
                    // From the back camera it tries the front and falls back to the back; from the
                    // front it goes back to the back.
                    if (idcamera == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        if (!Photo.init(Camera.CameraInfo.CAMERA_FACING_FRONT))
                            Photo.init(Camera.CameraInfo.CAMERA_FACING_BACK);
                    } else {
                        Photo.init(Camera.CameraInfo.CAMERA_FACING_BACK);
                    }
                    // The reused Preview is re-added because removeAllViews took it out of fl.
                    fl.addView(Photo.getpreview());
                }
            });
        }

        maj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no file name the shutter acts as cancel and removes every view it added.
                if (filename == null || filename.isEmpty()) {
                    Photo.close();
                    if (overlay != null) basefl.removeView(overlay);
                    basefl.removeView(maj);
                    if (switchcamera != null) basefl.removeView(switchcamera);
                    basefl.removeView(fl);
                    fl.removeAllViews();
                    if (fin != null)
                        fin.run();
                    return;
                }

                // Deleting and recreating the file leaves an empty file instead of an older photo;
                // a createNewFile failure is ignored.
                Photo.nameoffile = filename;
                File fichier2 = Misc.givefile(filename);
                fichier2.delete();
                try {
                    fichier2.createNewFile();
                } catch (IOException e) {
                }

                boolean statut = Photo.shoot(fichier2);
                // shoot fails only when no camera is open; the views are removed and fin runs.
                if (!statut) {
                    basefl.removeView(maj);
                    if (switchcamera != null) basefl.removeView(switchcamera);
                    basefl.removeView(fl);
                    fl.removeAllViews();
                    if (fin != null)
                        fin.run();
                    return;
                }
                Photo.waitpicturetaken(new Runnable() {
                    @Override
                    public void run() {
                        // The camera is released once the photo is processed, before the confirm
                        // controls appear.
                        Photo.close();
                        // valid takes the shutter's bottom-right spot and, added later, draws over
                        // it; copy goes bottom left and must be non-null whenever valid is.
                        if (valid != null) {
                            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(Misc.givesize(50), Misc.givesize(50));
                            int aledroite = width - Misc.givesize(60);
                            int ausommet = height - Misc.givesize(60);
                            flp.setMargins(aledroite, ausommet, 0, 0);
                            valid.setLayoutParams(flp);
                            basefl.addView(valid);

                            flp = new FrameLayout.LayoutParams(Misc.givesize(50), Misc.givesize(50));
                            aledroite = Misc.givesize(10);
                            ausommet = height - Misc.givesize(60);
                            flp.setMargins(aledroite, ausommet, 0, 0);
                            copy.setLayoutParams(flp);
                            basefl.addView(copy);

                            valid.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (overlay != null) basefl.removeView(overlay);
                                    basefl.removeView(valid);
                                    basefl.removeView(copy);
                                    if (switchcamera != null) basefl.removeView(switchcamera);
                                    basefl.removeView(maj);
                                    basefl.removeView(fl);

                                    fl.removeAllViews();
                                    if (fin != null)
                                        fin.run();
                                }
                            });
                            // copy retakes: it reopens the same camera and shows the preview
                            // again, and the still-attached shutter can shoot again.
                            copy.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    basefl.removeView(valid);
                                    basefl.removeView(copy);
                                    fl.removeAllViews();
                                    Photo.init(Photo.idcamera);
                                    fl.addView(Photo.getpreview());
                                }
                            });
                        } else {
                            // Without valid the session ends right after the shot.
                            basefl.removeView(maj);
                            if (switchcamera != null) basefl.removeView(switchcamera);
                            basefl.removeView(fl);
                            fl.removeAllViews();
                            if (fin != null)
                                fin.run();
                        }
                    }
                });
            }
        });
    }
}
