// Stand-in for the Vuforia camera and tracker. There is no camera: a test (or a launcher) calls
// CameraDevice.show(name) to "show" a target; if the camera is started and the name is a target
// of the loaded DataSet, the registered callback gets it on the UI thread of the engine's activity.
package com.vuforia;

public class CameraDevice
{
    public interface TargetCallback
    {
        void ondetect(String name);
    }

    private static DataSet dataset;
    private static TargetCallback callback;

    /**
     * Only records the data set and callback and opens no camera, unlike Vuforia's CameraDevice,
     * whose start takes no arguments.
     */
    public static boolean start(DataSet ds, TargetCallback cb)
    {
        if (Vuforia.activity == null || ds == null)
            return false;
        dataset = ds;
        callback = cb;
        return true;
    }

    public static void stop()
    {
        dataset = null;
        callback = null;
    }

    // true when the shown target is reported
    public static boolean show(final String name)
    {
        final TargetCallback cb = callback;
        if (cb == null || !dataset.contains(name))
            return false;
        Vuforia.activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                cb.ondetect(name);
            }
        });
        return true;
    }
}
