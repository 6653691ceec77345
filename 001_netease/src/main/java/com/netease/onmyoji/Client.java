package com.netease.onmyoji;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.netease.ntunisdk.base.SdkMgr;

/** The main Activity: the one start of the app, which sets its parts going. */
public class Client extends Activity {
    /** Device facts, word review and the GM bridge, for the engine. */
    public G37Misc m_g37Misc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(R.string.app_name);
        setContentView(view);
        // the download engine: DownloadSdkManager.start(json, listener) hands it the game's files
        SdkMgr.getDLInst().setContext(this);
        m_g37Misc = new G37Misc(this);
        if (getIntent().getData() != null) {
            m_g37Misc.m_uri = getIntent().getDataString();
        }
    }
}
