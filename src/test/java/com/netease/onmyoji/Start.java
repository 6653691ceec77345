package com.netease.onmyoji;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.Set;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.DownloadServer;
import stubs.server.ProtocolServer;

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

    /**
     * Waits for the threads begun since {@code before} that the user agreement runs on (plain
     * "Thread-N"), then for the main looper: the agreement dialog showing then, or null.
     */
    static Dialog shownAgreement(Set<Thread> before) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(20000);
            }
        }
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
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
            ProtocolServer agreements = new ProtocolServer(1);
            agreements.publish("User Agreement, version 1 (from the agreement server)\n\nPlay fair and keep your account to yourself.");
            SdkMgr.sRunProps.put("COMPACT_URL", agreements.url());
            try {
                Set<Thread> before = Thread.getAllStackTraces().keySet();
                Activity client = Robolectric.buildActivity(Client.class).setup().get();
                System.out.println("== Client's screen ==");
                System.out.print(screenText(client));
                Dialog agreement = shownAgreement(before);
                System.out.println("== user agreement dialog (COMPACT_URL " + agreements.url() + ") ==");
                if (agreement != null) {
                    StringBuilder text = new StringBuilder();
                    collect(agreement.getWindow().getDecorView(), text);
                    System.out.print(text);
                    agreement.findViewById(com.netease.ntunisdk.example.unisdkjoybomb.R.id.unisdk_protocol_accept_btn).performClick();
                    before = Thread.getAllStackTraces().keySet();
                    Robolectric.buildActivity(Client.class).setup();
                    System.out.println("accepted; after a restart the dialog shows again: " + (shownAgreement(before) != null));
                }
                System.out.println("== set going ==");
                System.out.println("download engine: " + SdkMgr.getDLInst().getClass().getName()
                        + " (CDNs, config and logs at " + downloads.base() + ")");
                System.out.println("account server stand-in: " + accounts.url());
                System.out.println("engine plug-ins: ar -> " + ((Client) client).getPlugin("ar").getClass().getName()
                        + ", artoolkit -> " + ((Client) client).getPlugin("artoolkit").getClass().getName());
                System.out.println("engine helper: " + ((Client) client).m_g37Misc.getClass().getName()
                        + " (word review, device facts, GM bridge)");
            } finally {
                SdkMgr.sRunProps.remove("COMPACT_URL");
                agreements.stop();
                downloads.stop();
                accounts.stop();
            }
        }
    }
}
