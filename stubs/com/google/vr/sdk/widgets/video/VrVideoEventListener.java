// Stand-in for the VR video widget's event listener (360 video SDK).
package com.google.vr.sdk.widgets.video;

public class VrVideoEventListener
{
    public void onLoadSuccess()
    {
    }

    public void onLoadError(String errorMessage)
    {
    }

    public void onClick()
    {
    }

    public void onNewFrame()
    {
    }

    public void onCompletion()
    {
    }
}
