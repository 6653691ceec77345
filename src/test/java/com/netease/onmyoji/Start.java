package com.netease.onmyoji;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.netease.download.network.NetUtil;
import com.netease.mpay.oversea.common.AppConfig;
import com.netease.mpay.oversea.server.AccountServer;
import com.netease.ntunisdk.base.SdkMgr;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.server.DownloadServer;

/**
 * The README's start command: starts the stand-in servers on 127.0.0.1, points the app's settings
 * at them, launches Client under Robolectric and prints its screen and what it set going.
 */
public class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            AccountServer accounts = new AccountServer();
            accounts.start();
            AppConfig.defaultHost = accounts.url();
            DownloadServer downloads = new DownloadServer();
            NetUtil.sLocalServer = downloads.base();
            try {
                Activity client = Robolectric.buildActivity(Client.class).setup().get();
                System.out.println("== Client's screen ==");
                System.out.print(screenText(client));
                System.out.println("== set going ==");
                System.out.println("download engine: " + SdkMgr.getDLInst().getClass().getName()
                        + " (CDNs, config and logs at " + downloads.base() + ")");
                System.out.println("account server stand-in: " + accounts.url());
                System.out.println("engine plug-ins: ar -> " + ((Client) client).getPlugin("ar").getClass().getName()
                        + ", artoolkit -> " + ((Client) client).getPlugin("artoolkit").getClass().getName());
            } finally {
                downloads.stop();
                accounts.stop();
            }
        }
    }
}
