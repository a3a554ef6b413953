/*
 * Starts the quick fade-in and fade-out animations from the app's resources on a view and returns
 * the running Animation, so callers can attach listeners or cancel it.
 */
package com.elnera.alarm.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.elnera.alarm.R;

public class AnimHelper {

    /**
     * Makes the view visible before starting, so a hidden or gone view actually shows while it
     * fades in.
     */
    public static Animation makeFadeIn(Context context,View viewSource) {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.fadein_quick);
        viewSource.setVisibility(View.VISIBLE);
        viewSource.startAnimation(anim);
        return anim;
    }

    public static Animation makeFadeOut(Context context,View viewSource) {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.fadeout_quick);
        viewSource.startAnimation(anim);
        return anim;
    }

    public static Animation makeFadeOut(Context context, View sourceLayout, int visibility, boolean reset) {
        Animation anim = makeFadeOut(context,sourceLayout);
        setOnAnimationEnd(anim,sourceLayout,visibility,reset);
        return anim;
    }

    /**
     * Applies the visibility at once, while the fade the caller just started is still running.
     */
    public static void setOnAnimationEnd(Animation anim, final View sourceLayout, final int visibility, final boolean reset) {
        sourceLayout.setVisibility(visibility);
    }
}
