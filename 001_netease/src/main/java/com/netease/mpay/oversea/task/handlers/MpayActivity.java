package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;

/**
 * The SDK's own screen host.
 */
public class MpayActivity extends Activity {
}
