package com.brirolio.misclib;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Camera preview: shows the open camera on this surface from surfaceCreated on. setCamera swaps
 * the camera (null detaches it before the caller releases it).
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback
{
    private Camera camera;

    public Preview(Activity activity, Camera camera)
    {
        super(activity);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    public void setCamera(Camera newcamera)
    {
        if(camera == newcamera)
            return;
        if(camera != null)
            camera.stopPreview();
        camera = newcamera;
        if((getHolder().getSurface() != null) && getHolder().getSurface().isValid())
            startpreview(getHolder());
    }

    private void startpreview(SurfaceHolder holder)
    {
        if(camera == null)
            return;
        try
        {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        }
        catch(Exception e)
        {
            Misc.debug("Preview : " + e, false);
        }
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        startpreview(holder);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if(camera != null)
            camera.stopPreview();
    }
}
