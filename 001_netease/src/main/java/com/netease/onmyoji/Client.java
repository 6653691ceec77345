package com.netease.onmyoji;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.netease.neox.PluginAR;
import com.netease.neox.PluginARToolkit;
import com.netease.neox.PluginBase;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkMgr;

/** The main Activity: the one start of the app, which sets its parts going. */
public class Client extends Activity {
    // engine plug-ins: created at start, found by name, handed the Activity's calls (below)
    private final PluginBase[] plugins = {new PluginAR(), new PluginARToolkit()};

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
        handOn(plugin -> plugin.onCreate(this, savedInstanceState));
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
        handOn(plugin -> plugin.onResume(this));
    }

    @Override
    protected void onPause() {
        SdkMgr.getInst().sdkOnPause();
        handOn(plugin -> plugin.onPause(this));
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SdkMgr.getInst().sdkOnActivityResult(requestCode, resultCode, data);
        handOn(plugin -> plugin.onActivityResult(this, requestCode, resultCode, data));
    }

    @Override
    protected void onDestroy() {
        SdkMgr.getInst().exit();
        super.onDestroy();
    }

    // --- engine plug-ins ---
    private interface PluginCall {
        void to(PluginBase plugin);
    }

    private void handOn(PluginCall call) {
        for (PluginBase plugin : plugins) {
            call.to(plugin);
        }
    }

    /** The plug-in the engine asks for by name ("ar", "artoolkit"), or null. */
    public PluginBase getPlugin(String name) {
        for (PluginBase plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        handOn(plugin -> plugin.onSaveInstanceState(this, outState));
    }

    @Override
    protected void onStop() {
        super.onStop();
        handOn(plugin -> plugin.onStop(this));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        handOn(plugin -> plugin.onRestart(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handOn(plugin -> plugin.onNewIntent(this, intent));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        handOn(plugin -> plugin.onWindowFocusChanged(this, hasFocus));
    }

    @Override
    public void onBackPressed() {
        handOn(plugin -> plugin.onBackPressed(this));
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handOn(plugin -> plugin.onConfigurationChanged(this, newConfig));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handOn(plugin -> plugin.onRequestPermissionsResult(requestCode, permissions, grantResults));
    }
    // --- end engine plug-ins ---
}
