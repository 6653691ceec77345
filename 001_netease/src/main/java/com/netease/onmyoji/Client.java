package com.netease.onmyoji;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkMgr;

/** The main Activity: the one start of the app, which sets its parts going. */
public class Client extends Activity {
    /** The engine's share plug-in: the engine takes it from here, calls initialize(), then shareToFriend(...). */
    public SocialNtsdk socialNtsdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(R.string.app_name);
        setContentView(view);
        // the download engine: DownloadSdkManager.start(json, listener) hands it the game's files
        SdkMgr.getDLInst().setContext(this);
        // UniSDK: the channels from the app's config (assets/ntunisdk.json), then their init
        SdkMgr.init(this);
        SdkMgr.getInst().ntInit(sdkInitListener);
        socialNtsdk = new SocialNtsdk(this);
    }

    /** UniSDK's init is done: code 0 when the main channel is ready. */
    private final OnFinishInitListener sdkInitListener = new OnFinishInitListener() {
        public void finishInit(int code) {
            Log.i("Client", "UniSDK init done: " + code);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        SdkMgr.getInst().sdkOnResume();
    }

    @Override
    protected void onPause() {
        SdkMgr.getInst().sdkOnPause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SdkMgr.getInst().sdkOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        SdkMgr.getInst().exit();
        super.onDestroy();
    }
}
