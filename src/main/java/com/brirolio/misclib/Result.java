package com.brirolio.misclib;

import android.app.Activity;

/**
 * Result screen helper; the app creates it once and uses no member yet.
 */
public class Result
{
    public Activity activity;

    public Result(Activity activity)
    {
        this.activity = activity;
    }
}
