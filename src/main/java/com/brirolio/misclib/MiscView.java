package com.brirolio.misclib;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

/**
 * Creates views sized and placed by a MiscRect inside a FrameLayout parent. The views are not
 * added to any parent: callers add them.
 */
public class MiscView
{
    public static ImageView initiv(Object unused, MiscRect rect)
    {
        ImageView iv = new ImageView(Misc.activity);
        placeview(iv, rect);
        return iv;
    }

    public static ListView initlv(MiscRect rect)
    {
        ListView lv = new ListView(Misc.activity);
        placeview(lv, rect);
        return lv;
    }

    public static ScrollView initsv(MiscRect rect)
    {
        ScrollView sv = new ScrollView(Misc.activity);
        placeview(sv, rect);
        return sv;
    }

    public static FrameLayout initv(MiscRect rect)
    {
        FrameLayout fl = new FrameLayout(Misc.activity);
        placeview(fl, rect);
        return fl;
    }

    // x = -1 / y = -1 : centré sur cet axe ; y = -2 : en bas ; sinon marges gauche/haut
    public static void placeview(View view, MiscRect rect)
    {
        if(rect == null)
            return;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rect.w, rect.h);
        int gravity = (rect.x == MiscRect.CENTER) ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT;
        if(rect.y == MiscRect.CENTER)
            gravity |= Gravity.CENTER_VERTICAL;
        else if(rect.y == MiscRect.BOTTOM)
            gravity |= Gravity.BOTTOM;
        else
            gravity |= Gravity.TOP;
        lp.gravity = gravity;
        lp.leftMargin = Math.max(rect.x, 0);
        lp.topMargin = Math.max(rect.y, 0);
        view.setLayoutParams(lp);
    }
}
