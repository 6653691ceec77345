/*
 * Filters taps before they reach a subclass's onSingleClick, using the time of the last accepted
 * click. That time is kept per listener object, so buttons sharing one listener share one window.
 * Two static helpers wrap bitmaps as drawables, one per state or a pressed/normal pair.
 */
package com.netease.mpay.oversea.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores the repeat clicks of one tap (within CLICK_INTERVAL_MS), so a
 * button starts its screen or task once. Also builds the drawables of server-given login icons.
 */
public abstract class SingleClickListener implements View.OnClickListener {
    private static final long CLICK_INTERVAL_MS = 500;
    private long lastClickTime;

    @Override
    public final void onClick(View v) {
        // elapsedRealtime counts from boot and doesn't change when the wall clock is set.
        long now = SystemClock.elapsedRealtime();
        // A lastClickTime of 0 means no click yet. Example: taps at 1000, 1300 and 1600 ms. The
        // 1000 tap runs; 1300 comes 300 ms later and is dropped; 1600 comes 600 ms after 1000 and
        // runs. A dropped tap doesn't move the window.
        if (lastClickTime != 0 && now - lastClickTime < CLICK_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onSingleClick(v);
    }

    protected abstract void onSingleClick(View v);

    /** The pressed image while pressed, the normal one otherwise. */
    public static Drawable createStateDrawable(Context context, Bitmap pressed, Bitmap normal) {
        StateListDrawable drawable = new StateListDrawable();
        // The pressed state goes first. A StateListDrawable uses the first entry whose states
        // match, and the empty set matches every state, so added first it would hide the pressed
        // image. A null bitmap leaves that state without an image.
        drawable.addState(new int[]{android.R.attr.state_pressed}, createDrawable(context, pressed));
        drawable.addState(new int[]{}, createDrawable(context, normal));
        return drawable;
    }

    /** The bitmap as a drawable, or null without one. */
    public static Drawable createDrawable(Context context, Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }
}
