package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;

/**
 * The see-through host that login flows run on.
 */
public class MpayInterimActivity extends Activity {
}
