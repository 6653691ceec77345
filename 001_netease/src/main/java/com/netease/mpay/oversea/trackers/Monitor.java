/*
 * Turns login milestones into TrackEvent objects and reports them through one process-wide
 * Monitor. Each trace helper builds the matching event, fills its login data, and passes it to
 * trace. trace logs the JSON at debug level, then forwards the event name, status and JSON to the
 * registered Callback, if one is set. The callback is the only state shared between calls, and
 * registering a new one replaces the old one.
 */
package com.netease.mpay.oversea.trackers;

import org.json.JSONObject;

import com.netease.mpay.oversea.widget.log.Logger;

public class Monitor {

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_CANCEL = 1;
    public static final int STATUS_FAILED = 10;

    /**
     * Receives each traced event: status is the event's status field, and data is a fresh toJson
     * result for that event.
     */
    public interface Callback {

        void onTrace(String event, int status, JSONObject data);
    }

    private static Monitor instance;

    private Callback callback;

    private Monitor() {
    }

    /**
     * Creates the singleton lazily; the second null check inside the lock stops two racing threads
     * from each creating one.
     */
    public static Monitor getInstance() {
        if (instance == null) {
            synchronized (Monitor.class) {
                if (instance == null) {
                    instance = new Monitor();
                }
            }
        }
        return instance;
    }

    public void init() {

    }

    /**
     * Keeps a single callback: a second call replaces the first, and passing null turns forwarding
     * off. Returns this so calls can be chained.
     */
    public Monitor addTraceCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public void trace(TrackEvent event) {
        // toJson builds a new object on each call, so the logged JSON and the one handed to the
        // callback are separate instances.
        Logger.debug("trace:" + event.toJson());
        if (callback != null) {
            callback.onTrace(event.eventName, event.status, event.toJson());
        }
    }

    public void traceLoginStart(String userId) {
        TrackEvent event = new TrackEvent.LoginStartEvent(userId);

        trace(event);
    }

    public void traceLoginDone(String userId, String loginType, String uid, int status, int code) {
        TrackEvent.LoginDoneEvent event = new TrackEvent.LoginDoneEvent(userId, status);

        event.putLoginData(loginType, uid, code);

        trace(event);
    }

    /**
     * A null uid is skipped by putLoginData, so the event carries no uid key.
     */
    public void traceLoginDone(String userId, String loginType, int status, int code) {
        traceLoginDone(userId, loginType, null, status, code);
    }

    public void traceTokenLoginStart(String userId, String loginType) {
        TrackEvent.TokenLoginStartEvent event = new TrackEvent.TokenLoginStartEvent(userId);
        event.putLoginData(loginType);

        trace(event);
    }

    public void traceTokenLoginDone(String userId, String loginType, String uid, int status) {
        TrackEvent.TokenLoginDoneEvent event = new TrackEvent.TokenLoginDoneEvent(userId, status);
        // status is passed again as the code, so the code inside event_data always equals the
        // event status.
        event.putLoginData(loginType, uid, status);

        trace(event);
    }

    public void traceTokenLoginDone(String userId, String loginType, int status) {
        traceTokenLoginDone(userId, loginType, null, status);
    }

    public void traceSpecLoginStart(String userId, String loginType) {
        TrackEvent.SpecLoginStartEvent event = new TrackEvent.SpecLoginStartEvent(userId);
        event.putLoginData(loginType);

        trace(event);
    }

    public void traceSpecLoginDone(String userId, String loginType, int status, int code) {
        TrackEvent.SpecLoginDoneEvent event = new TrackEvent.SpecLoginDoneEvent(userId, status);
        event.putLoginData(loginType, code);

        trace(event);
    }
}
