// Stand-in for the VR panorama widget (360 panorama SDK). No GL renderer: the panorama bitmap is
// shown flat in an ImageView child (top half only for a stereo over-under image).
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class VrPanoramaView extends FrameLayout
{
    public static class Options
    {
        public static final int TYPE_MONO = 1;
        public static final int TYPE_STEREO_OVER_UNDER = 2;
        public int inputType = TYPE_MONO;
    }

    private final ImageView image;
    private VrPanoramaEventListener listener;

    public VrPanoramaView(Context context)
    {
        super(context);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setEventListener(VrPanoramaEventListener l)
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
     * Shows the image flat, cropped to its top half for over-under input, where the SDK wraps the
     * panorama round a sphere.
     */
    public void loadImageFromBitmap(Bitmap b, Options options)
    {
        if (b == null)
        {
            if (listener != null)
                listener.onLoadError("No bitmap");
            return;
        }
        if (options != null && options.inputType == Options.TYPE_STEREO_OVER_UNDER)
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), Math.max(1, b.getHeight() / 2));
        image.setImageBitmap(b);
        if (listener != null)
            listener.onLoadSuccess();
    }

    public void pauseRendering()
    {
    }

    public void shutdown()
    {
        image.setImageBitmap(null);
        listener = null;
    }
}
