/*
 * Models one tracked login event as a name, a status and an optional event_data object, which
 * toJson serialises. Subclasses fix the event name and set start events to STATUS_SUCCESS. They
 * also expose narrower putLoginData overloads that fill in the source ("third_login" for spec
 * logins, "mpay" otherwise) and pass an empty uid where none is given. Monitor builds each event,
 * calls putLoginData at most once, then reads toJson.
 */
package com.netease.mpay.oversea.trackers;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONObject;

public abstract class TrackEvent {

    public String eventName;

    public int status;

    // 事件具体内容, 依事件确定
    protected JSONObject data;

    public TrackEvent(String userId, String eventName, int status) {
        this.eventName = eventName;
        this.status = status;
    }

    /**
     * Replaces any earlier data with a new object. A null or empty loginType, uid or source is
     * left out, while code is always written. For example, ("Google", "", "mpay", 0) gives
     * {"login_type":"google","source":"mpay","code":0}. Locale.ROOT keeps the lowercasing
     * independent of the device locale. An exception keeps whatever keys were put before it.
     */
    protected TrackEvent putLoginData(String loginType, String uid, String source, int code) {
        data = new JSONObject();
        try {
            if (!TextUtils.isEmpty(loginType)) {
                data.put("login_type", loginType.toLowerCase(Locale.ROOT));
            }

            if (!TextUtils.isEmpty(uid)) {
                data.put("uid", uid);
            }

            if (!TextUtils.isEmpty(source)) {
                data.put("source", source);
            }

            data.put("code", code);
        } catch (Exception ignore) {
        }
        return this;
    }

    /**
     * event_data appears only after putLoginData has run. LoginStartEvent never calls it, so its
     * JSON holds just event_name and status.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event_name", eventName);
            jsonObject.put("status", status);
            if (data != null) {
                jsonObject.put("event_data", data);
            }
        } catch (Exception ignore) {
        }

        return jsonObject;
    }

    public static class SpecLoginStartEvent extends TrackEvent {

        public SpecLoginStartEvent(String userId) {
            super(userId, "login_spec_type_start", Monitor.STATUS_SUCCESS);
        }

        protected TrackEvent putLoginData(String loginType) {
            //调用start时还无法知道code
            return super.putLoginData(loginType, "", "third_login", 0);
        }
    }

    public static class SpecLoginDoneEvent extends TrackEvent {

        public SpecLoginDoneEvent(String userId, int status) {
            super(userId, "login_spec_type_done", status);
        }

        protected TrackEvent putLoginData(String loginType, int code) {
            return super.putLoginData(loginType, "", "third_login", code);
        }
    }

    public static class TokenLoginStartEvent extends TrackEvent {

        public TokenLoginStartEvent(String userId) {
            super(userId, "login_token_start", Monitor.STATUS_SUCCESS);
        }

        protected TrackEvent putLoginData(String loginType) {
            // status here is the STATUS_SUCCESS set by the constructor, so the code written is 0
            // as well.
            return super.putLoginData(loginType, "", "mpay", status);
        }
    }

    public static class TokenLoginDoneEvent extends TrackEvent {

        public TokenLoginDoneEvent(String userId, int status) {
            super(userId, "login_token_done", status);
        }

        protected TrackEvent putLoginData(String loginType, String uid, int code) {
            return super.putLoginData(loginType, uid, "mpay", code);
        }
    }

    public static class LoginStartEvent extends TrackEvent {

        public LoginStartEvent(String userId) {
            super(userId, "login_start", Monitor.STATUS_SUCCESS);
        }
    }

    public static class LoginDoneEvent extends TrackEvent {

        public LoginDoneEvent(String userId, int status) {
            super(userId, "login_done", status);
        }

        /**
         * uid may be null when it comes from Monitor's shorter overload, and is then omitted.
         */
        protected TrackEvent putLoginData(String loginType, String uid, int code) {
            return super.putLoginData(loginType, uid, "mpay", code);
        }

    }

}
