// Stand-in for the push SDK's message (com.netease.push.utils.NotifyMessage): the title, text and
// extra data of one push message, carried in the Intent that delivers it to the app's receiver.
package com.netease.push.utils;

import android.content.Intent;

public class NotifyMessage {
    private final String title;
    private final String msg;
    private final String ext;

    public NotifyMessage(String title, String msg, String ext) {
        this.title = title;
        this.msg = msg;
        this.ext = ext;
    }

    public String getTitle() {
        return title;
    }

    public String getMsg() {
        return msg;
    }

    public String getExt() {
        return ext;
    }

    void putInto(Intent intent) {
        intent.putExtra("title", title).putExtra("msg", msg).putExtra("ext", ext);
    }

    public static NotifyMessage from(Intent intent) {
        return new NotifyMessage(intent.getStringExtra("title"), intent.getStringExtra("msg"),
                intent.getStringExtra("ext"));
    }

    @Override
    public String toString() {
        return "NotifyMessage{title=" + title + ", msg=" + msg + ", ext=" + ext + "}";
    }
}
