/*
 * Fills a list of bind-channel rows from BindEntry pairs. Each pair joins display data
 * (ChannelInfo) with the account payload (BoundChannel) that the click listener receives. getView
 * inflates a row view or reuses one, then sets every child's content and visibility from the
 * entry's clickable and bound flags, so a recycled row keeps nothing from its last use. The icon
 * is the app config's small login icon for the account's login type when one loads, and the
 * channel's own resource otherwise. Clicks reach OnBindEntryClickListener only from clickable rows
 * that have a non-null account and a listener.
 */
package com.netease.mpay.oversea.task.handlers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayAppInstance;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.module.LoginType;
import com.netease.mpay.oversea.widget.SingleClickListener;

import java.util.ArrayList;

/**
 * Rows of login channels showing icon, name, optional username and bind status. Only clickable
 * rows react to clicks.
 */
public class BindEntryAdapter extends BaseAdapter {
    protected Context context;
    protected int numColumns;
    /**
     * Read directly on every call, so the count and the rows follow the list as it stands whenever
     * the view asks.
     */
    protected ArrayList<BindEntry> entries;
    protected OnBindEntryClickListener listener;

    public BindEntryAdapter(Context context, int numColumns, ArrayList<BindEntry> entries, OnBindEntryClickListener listener) {
        this.context = context;
        this.numColumns = numColumns;
        this.entries = entries;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a position at or past the end instead of throwing; getView has no such
        // guard and expects a valid position.
        return position < entries.size() ? entries.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids move when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused as it is, which is why every child below is set on each
        // call and the click listener is cleared for rows that are not clickable.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    R.layout.netease_mpay_oversea__select_bind_entry, parent, false);
        }

        ImageView iconView = (ImageView) convertView
                .findViewById(R.id.netease_mpay_oversea__bind_channel_icon);
        TextView nameView = (TextView) convertView.findViewById(R.id.netease_mpay_oversea__bind_channel_name);
        TextView usernameView = (TextView) convertView.findViewById(R.id.netease_mpay_oversea__bind_channel_username);
        View bindText = convertView.findViewById(R.id.netease_mpay_oversea__bind_text);
        TextView unbindText = (TextView) convertView.findViewById(R.id.netease_mpay_oversea__unbind_text);

        View enterView = convertView.findViewById(R.id.netease_mpay_oversea__enter);

        final BindEntry entry = entries.get(position);

        // Passes a null login type when the entry has no account; when no drawable comes back, the
        // channel's resource id is used instead.
        Drawable iconDrawable = MpayAppInstance.getInstance().getAppConfig().loadSmallLoginIcon(context, MpayAppInstance.getInstance().getAppId(),
                (entry == null || entry.account == null)? null: entry.account.loginType);

        if (iconDrawable != null) {
            iconView.setImageDrawable(iconDrawable);
        } else {
            iconView.setImageResource(entry.channel.iconRes);
        }

        iconView.setVisibility(View.VISIBLE);
        nameView.setText(entry.channel.name);
        nameView.setVisibility(View.VISIBLE);
        // An empty or null username hides the username view entirely, so the row shows the name
        // alone.
        if (!TextUtils.isEmpty(entry.channel.username)) {
            usernameView.setText(entry.channel.username);
            usernameView.setVisibility(View.VISIBLE);
        } else {
            usernameView.setVisibility(View.GONE);
        }

        bindText.setVisibility(entry.channel.clickable && !entry.channel.bound ? View.VISIBLE : View.GONE);

        // Bound channels show unbindText: the go-unbind text when clickable, the bound text
        // otherwise. Other channels show bindText only when clickable.
        if (entry.channel.bound) {
            bindText.setVisibility(View.GONE);
            unbindText
                    .setText(entry.channel.clickable ? R.string.netease_mpay_oversea__go_unbind : R.string.netease_mpay_oversea__bound);
            unbindText.setVisibility(View.VISIBLE);
        } else {
            bindText.setVisibility(entry.channel.clickable ? View.VISIBLE : View.GONE);
            unbindText.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the arrow's space, so clickable and other rows line up.
        enterView.setVisibility(entry.channel.clickable ? View.VISIBLE : View.INVISIBLE);

        // Both flags follow clickable, so a non-clickable row is disabled and takes no clicks.
        convertView.setClickable(entry.channel.clickable);
        convertView.setEnabled(entry.channel.clickable);

        if (entry.channel.clickable) {
            convertView.setOnClickListener(new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    // A click on a row with no account, or with no listener set, does nothing.
                    if (entry != null && entry.account != null && listener != null) {
                        listener.onEntryClicked(entry.account);
                    }
                }
            });
        } else {
            convertView.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * Receives the clicked row's BoundChannel rather than its position.
     */
    public interface OnBindEntryClickListener {
        void onEntryClicked(BoundChannel channel);
    }

    /**
     * One row. channel drives what is shown, and account is what a click hands out; a null account
     * leaves a clickable row doing nothing on click.
     */
    public static class BindEntry {
        ChannelInfo channel;
        BoundChannel account;

        public BindEntry(ChannelInfo channel, BoundChannel account) {
            this.channel = channel;
            this.account = account;
        }
    }

    /**
     * Display data for a row. clickable controls the arrow, click handling and the bind or
     * go-unbind text; bound chooses the unbind text over the bind text.
     */
    public static class ChannelInfo {
        String name;
        int iconRes;
        boolean clickable;
        boolean bound;
        String username;

        public ChannelInfo(String name, int iconRes, boolean clickable, boolean bound, String username) {
            this.name = name;
            this.iconRes = iconRes;
            this.clickable = clickable;
            this.bound = bound;
            this.username = username;
        }
    }

    /**
     * Passed to OnBindEntryClickListener when a clickable row is clicked.
     */
    public static class BoundChannel {
        public LoginType loginType;
        public boolean bound;

        public BoundChannel(LoginType loginType, boolean bound) {
            this.loginType = loginType;
            this.bound = bound;
        }
    }
}
