/*
 * Inflates the title bar layout into itself and keeps its back icon, close icon and title. setup
 * wires both icons to the same listener, so whichever one is visible performs the return.
 * setReturnStyle chooses which icon that is. Until it is called, both icons keep the visibility
 * the layout gives them.
 */
package com.netease.mpay.oversea.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.mpay.oversea.R;

/**
 * The bar at the top of the SDK screens: a back (or close) button and the screen's title.
 */
public class TitleBarView extends LinearLayout {

    public enum ReturnStyle {
        BACK, CLOSE
    }

    private final View backIcon;
    private final View closeIcon;
    private final TextView title;

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // attachToRoot true puts the layout's views inside this LinearLayout, so the findViewById
        // calls below find them.
        LayoutInflater.from(context).inflate(R.layout.netease_mpay_oversea__title_bar, this, true);
        backIcon = findViewById(R.id.netease_mpay_oversea__title_bar_back_icon);
        closeIcon = findViewById(R.id.netease_mpay_oversea__title_bar_close_icon);
        title = findViewById(R.id.netease_mpay_oversea__title_bar_title);
    }

    /** The return button calls onReturn; the bar shows the title. */
    public void setup(OnClickListener onReturn, String title) {
        // Both icons get onReturn, so switching the style later needs no new listener.
        backIcon.setOnClickListener(onReturn);
        closeIcon.setOnClickListener(onReturn);
        setTitle(title);
    }

    public void setReturnStyle(ReturnStyle style) {
        // Exactly one icon is visible after this call. GONE also frees the hidden icon's space.
        backIcon.setVisibility(style == ReturnStyle.BACK ? VISIBLE : GONE);
        closeIcon.setVisibility(style == ReturnStyle.CLOSE ? VISIBLE : GONE);
    }

    public void setTitle(String text) {
        title.setText(text);
    }
}
