/*
 * Shows a mono 360° image or video on the Google VR widgets, with every view, option object and
 * result held in static fields so the latest view is shared across the app. The constructor only
 * stores the Activity, so one instance must be made before any init call builds a view. Each init
 * first shuts down the view it replaces, and video loading then runs on an AsyncTask.
 */
package com.brirolio.morelib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import com.google.vr.sdk.widgets.pano.VrPanoramaEventListener;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.io.File;
import java.io.IOException;

public class Pano360 {

    private static Activity activity;
    /**
     * Assigns a static field, so a second instance replaces the Activity used by every later init
     * call.
     */
    public Pano360(Activity act) {activity = act; }

    private static Uri fileUri;
    private static VrPanoramaView panoWidgetView;
    public static VrPanoramaView getpanoview() {return panoWidgetView;}
    private static VideoLoaderTask backgroundVideoLoaderTask;
    private static VrVideoView videoWidgetView;
    public static VrVideoView getvideoview() {return videoWidgetView;}

    public static boolean initvideo(File file) {
        // The file is turned into a file URI and passed on.
        fileUri = Uri.fromFile(file);
        return initvideowithuri(fileUri);
    }
    public static boolean initvideowithuri(Uri fileuri) {
        fileUri = fileuri;

        // Each call shuts the previous view down, builds a fresh one and replaces the static
        // reference. Callers get the new view from getvideoview.
        closevideo();
        videoWidgetView = new VrVideoView(activity);
        videoWidgetView.setEventListener(new Pano360.VideoActivityEventListener());
        videoWidgetView.setFullscreenButtonEnabled(false);
        videoWidgetView.setInfoButtonEnabled(false);
        videoWidgetView.setStereoModeButtonEnabled(false);


        // These settings go on the shared static options object, so each call overwrites the
        // settings of the last one.
        videoOptions.inputFormat = VrVideoView.Options.FORMAT_DEFAULT;
        videoOptions.inputType = VrVideoView.Options.TYPE_MONO;
        backgroundVideoLoaderTask = new VideoLoaderTask();
        backgroundVideoLoaderTask.execute(Pair.create(fileUri, videoOptions));

        // True only means loading has started; load results go to the event listener instead.
        return true;
    }
    public static void closevideo() {
        if (videoWidgetView == null) { return;}
        // Rendering is paused before shutdown, and the field is nulled so a repeated close does
        // nothing.
        videoWidgetView.pauseRendering();
        videoWidgetView.shutdown();
        videoWidgetView = null;
    }
    public static boolean init(Bitmap b) {
        // A null bitmap leaves the current panorama view in place.
        if (b == null) return false;

        close();
        panoWidgetView = new VrPanoramaView(activity);
        panoWidgetView.setEventListener(new Pano360.ActivityEventListener());

        panoWidgetView.setFullscreenButtonEnabled(false);
        panoWidgetView.setInfoButtonEnabled(false);
        panoWidgetView.setStereoModeButtonEnabled(false);

        panoOptions.inputType = VrPanoramaView.Options.TYPE_MONO;

        // The result comes later through ActivityEventListener, which sets loadImageSuccessful.
        panoWidgetView.loadImageFromBitmap(b, panoOptions);
        return true;
    }

    public static void close() {
        if (panoWidgetView == null) { return;}
        panoWidgetView.pauseRendering();
        panoWidgetView.shutdown();
        panoWidgetView = null;
    }

    /**
     * These are static initializers, so both objects exist before any static method runs, even
     * though they are declared below the methods.
     */
    private static VrVideoView.Options videoOptions = new VrVideoView.Options();
    private static VrPanoramaView.Options panoOptions = new VrPanoramaView.Options();



    /**
     * Loads a video into the view captured at construction, off the UI thread, and always reports
     * true whatever happened.
     */
    private static class VideoLoaderTask extends AsyncTask<Pair<Uri, VrVideoView.Options>, Void, Boolean> {
        // The view of the call that started this task, which a later close or init replaces.
        private final VrVideoView view = videoWidgetView;

        @Override
        protected Boolean doInBackground(Pair<Uri, VrVideoView.Options>... info) {
            try {
                // A missing pair or a null URI both take the asset path, which uses its own stereo
                // options.
                if (info == null || info.length < 1 || info[0] == null || info[0].first == null) {
                    // No URI given: fall back to the bundled asset video
                    VrVideoView.Options options = new VrVideoView.Options();
                    options.inputType = VrVideoView.Options.TYPE_STEREO_OVER_UNDER;
                    view.loadVideoFromAsset("congo.mp4", options);
                } else {
                    view.loadVideo(info[0].first, info[0].second);
                }
            } catch (IOException e) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                    }

                });
            }
            return true;
        }

    }
    private static class VideoActivityEventListener extends VrVideoEventListener {
        @Override
        public void onLoadSuccess() {
        }
        @Override
        public void onLoadError(String errorMessage) {
        }
        @Override
        public void onClick(){
        }
        @Override
        public void onNewFrame() {
        }
        @Override
        public void onCompletion() {
        }
    }
    private static class ActivityEventListener extends VrPanoramaEventListener {
        @Override
        public void onLoadSuccess() {
            // The flag stays false until a panorama load succeeds, and each load's outcome
            // overwrites the previous one.
            loadImageSuccessful = true;
        }
        @Override
        public void onLoadError(String errorMessage) {
            loadImageSuccessful = false;
        }


    }
    public static boolean loadImageSuccessful ;
}
