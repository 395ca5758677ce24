// Stand-in for the Vuforia AR engine (engine life cycle). No native code: the engine only keeps
// the activity that runs it; detection is driven by CameraDevice.show.
package com.vuforia;

import android.app.Activity;

public class Vuforia
{
    static Activity activity;

    /**
     * Gives true at once; Vuforia.init reports progress.
     */
    public static boolean init(Activity act)
    {
        activity = act;
        return true;
    }

    public static void deinit()
    {
        CameraDevice.stop();
        activity = null;
    }
}
