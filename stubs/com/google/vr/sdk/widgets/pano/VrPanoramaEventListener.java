// Stand-in for the VR panorama widget's event listener (360 panorama SDK): callbacks of a load.
package com.google.vr.sdk.widgets.pano;

public class VrPanoramaEventListener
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
}
