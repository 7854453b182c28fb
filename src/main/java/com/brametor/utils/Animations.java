package com.brametor.utils;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides a view in from, or out to, the bottom edge. The visibility changes at once, so callers
 * can test it right after the call; the slide only plays on top.
 */
public class Animations {

    public static void showFromBottom(Activity activity, View view) {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(slide(activity, 1f, 0f));
    }

    public static void hideToBottom(Activity activity, View view) {
        // A view that is GONE is still drawn while its animation runs.
        view.startAnimation(slide(activity, 0f, 1f));
        view.setVisibility(View.GONE);
    }

    private static Animation slide(Activity activity, float fromY, float toY) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(activity.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        return animation;
    }
}
