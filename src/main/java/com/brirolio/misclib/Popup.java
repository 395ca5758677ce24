package com.brirolio.misclib;

import android.app.Activity;

/**
 * Holds the index of the item chosen in the last list shown.
 */
public class Popup
{
    public Activity activity;
    public int itemchoisi = -1;

    public Popup(Activity activity)
    {
        this.activity = activity;
    }
}
