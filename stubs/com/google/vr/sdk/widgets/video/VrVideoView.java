// Stand-in for the VR video widget (360 video SDK). No GL player: the video's first frame is
// read with MediaMetadataRetriever and shown in an ImageView child (top half for stereo
// over-under). Loading may run off the UI thread; the view and listener are updated by post.
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VrVideoView extends FrameLayout
{
    public static class Options
    {
        public static final int FORMAT_DEFAULT = 1;
        public static final int TYPE_MONO = 1;
        public static final int TYPE_STEREO_OVER_UNDER = 2;
        public int inputFormat = FORMAT_DEFAULT;
        public int inputType = TYPE_MONO;
    }

    private final ImageView image;
    private VrVideoEventListener listener;

    public VrVideoView(Context context)
    {
        super(context);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setEventListener(VrVideoEventListener l)
    {
        listener = l;
    }

    /**
     * Does nothing here, whereas the SDK shows or hides the widget's fullscreen button.
     */
    public void setFullscreenButtonEnabled(boolean enabled)
    {
    }

    public void setInfoButtonEnabled(boolean enabled)
    {
    }

    public void setStereoModeButtonEnabled(boolean enabled)
    {
    }

    /**
     * Shows only the first frame and never plays, so onNewFrame and onCompletion are never called,
     * unlike the SDK, which plays the video.
     */
    public void loadVideo(Uri uri, Options options) throws IOException
    {
        if (uri == null)
            throw new IOException("No video");
        if ("file".equals(uri.getScheme()) && !new File(uri.getPath()).exists())
            throw new IOException("Missing video " + uri.getPath());
        try (MediaMetadataRetriever r = new MediaMetadataRetriever())
        {
            r.setDataSource(getContext(), uri);
            show(r.getFrameAtTime(0), options);
        }
        catch (RuntimeException e)
        {
            throw new IOException(e);
        }
    }

    public void loadVideoFromAsset(String name, Options options) throws IOException
    {
        // copie de l'asset pour le lire par chemin
        File tmp = new File(getContext().getCacheDir(), "vrvideo_" + new File(name).getName());
        try (InputStream in = getContext().getAssets().open(name); OutputStream out = new FileOutputStream(tmp))
        {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
        }
        loadVideo(Uri.fromFile(tmp), options);
    }

    private void show(Bitmap frame, final Options options)
    {
        Bitmap b = frame;
        if (b != null && options != null && options.inputType == Options.TYPE_STEREO_OVER_UNDER)
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), Math.max(1, b.getHeight() / 2));
        final Bitmap fb = b;
        post(new Runnable()
        {
            @Override
            public void run()
            {
                VrVideoEventListener l = listener;
                if (fb == null)
                {
                    if (l != null)
                        l.onLoadError("No frame in video");
                    return;
                }
                image.setImageBitmap(fb);
                if (l != null)
                    l.onLoadSuccess();
            }
        });
    }

    /**
     * Does nothing here, whereas the SDK pauses the video's rendering.
     */
    public void pauseRendering()
    {
    }

    public void shutdown()
    {
        image.setImageBitmap(null);
        listener = null;
    }
}
