package com.brirolio.misclib;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Screen transitions: initprevious keeps an image of the screen before it is rebuilt, doanim
 * brings the new screen in. "fade" cross-fades from the kept image (or fades in without one),
 * "right" slides the new screen in from the right.
 */
public class ScreenAppear
{
    public static final long DURATION = 300;

    private static Bitmap previous = null;

    public static void initprevious(View view)
    {
        previous = null;
        if((view.getWidth() <= 0) || (view.getHeight() <= 0))
            return;
        previous = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(previous));
    }

    public static void doanim(String kind, final View view)
    {
        Bitmap bmp = previous;
        previous = null;

        if("right".equals(kind))
        {
            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
            anim.setDuration(DURATION);
            view.startAnimation(anim);
            return;
        }

        if(bmp == null)
        {
            Animation anim = new AlphaAnimation(0f, 1f);
            anim.setDuration(DURATION);
            view.startAnimation(anim);
            return;
        }

        // Fondu : l'ancien écran, posé en surimpression, s'efface au-dessus du nouveau
        final BitmapDrawable old = new BitmapDrawable(view.getResources(), bmp);
        old.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
        view.getOverlay().add(old);
        ValueAnimator animator = ValueAnimator.ofInt(255, 0);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            public void onAnimationUpdate(ValueAnimator animation)
            {
                int alpha = (Integer)animation.getAnimatedValue();
                old.setAlpha(alpha);
                if(alpha == 0)
                    view.getOverlay().remove(old);
            }
        });
        animator.start();
    }
}
