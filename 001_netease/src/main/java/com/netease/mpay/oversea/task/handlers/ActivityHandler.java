/*
 * Base for the per-screen handlers that MpayActivity builds. The host forwards each lifecycle call
 * to the empty hooks here, and subclasses override the ones they need. A handler ends its flow
 * either through finishHandler, with a result, or through proceed.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * One SDK screen or login flow, run by MpayActivity, which hands it the activity's lifecycle.
 * Results leave through finishHandler; proceed() closes the screen without one (the flow goes on
 * in the screen it has just opened).
 */
public abstract class ActivityHandler {
    protected Activity activity;
    /**
     * Built on the same activity, so its check on whether the host is an SDK screen concerns this
     * handler's own screen.
     */
    protected FinishActivityHandler finishHandler;

    public ActivityHandler(Activity activity) {
        this.activity = activity;
        this.finishHandler = new FinishActivityHandler(activity);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** True when the handler took the back press. */
    public boolean onBackPressed() {
        // False lets MpayActivity run the default back press, which finishes the screen.
        return false;
    }

    protected void proceed() {
        // No setResult first, so a parent that started this screen for a result gets
        // RESULT_CANCELED, which it reads as ResultState.CANCEL.
        activity.finish();
    }
}
