package com.brirolio.vuforia;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

public final class LoadingDialogHandler extends Handler
{
    /**
     * A weak reference keeps queued messages from holding the Activity alive. Once it is
     * collected, messages are dropped.
     */
    private final WeakReference<Activity> mActivity;


    public LoadingDialogHandler(Activity activity)
    {
        mActivity = new WeakReference<Activity>(activity);
    }


    // Holds the Loading Dialog view
    public View mLoadingDialogContainer;

    // Message codes for hiding or showing the Loading Dialog
    public static final int HIDE_LOADING_DIALOG = 0;
    public static final int SHOW_LOADING_DIALOG = 1;


    // Upon receiving either SHOW or HIDE messages, modify the visibility
    // of the loading dialog container accordingly
    public void handleMessage(Message msg)
    {
        Activity imageTargets = mActivity.get();
        if (imageTargets == null)
        {
            return;
        }
        
        // The container must be set before SHOW or HIDE arrives. Other message codes are ignored.
        if (msg.what == SHOW_LOADING_DIALOG)
            mLoadingDialogContainer.setVisibility(View.VISIBLE);
        else if (msg.what == HIDE_LOADING_DIALOG)
            mLoadingDialogContainer.setVisibility(View.GONE);
    }
}
