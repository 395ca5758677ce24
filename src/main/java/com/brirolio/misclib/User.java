package com.brirolio.misclib;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device user: an id made at first start and kept in the SharedPreferences "user".
 */
public class User
{
    public static Activity activity;
    public static String id;

    public User()
    {
    }

    public static void init(Activity activity)
    {
        User.activity = activity;
        SharedPreferences pref = activity.getSharedPreferences("user", Activity.MODE_PRIVATE);
        id = pref.getString("id", null);
        if(id == null)
        {
            id = UUID.randomUUID().toString();
            pref.edit().putString("id", id).apply();
        }
    }
}
