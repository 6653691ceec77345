/*
 * Runs the app under Robolectric from a plain main. main runs the nested Run test class through
 * JUnitCore, prints any failures and exits with 0 or 1. Run starts the account, download,
 * agreement and JF servers and points AppConfig, NetUtil and SdkMgr at them. It then builds Client
 * and prints its visible text, the agreement dialog, the objects Client set up and a checked
 * order, and stops every server in finally. The static helpers client and shownAgreement are also
 * used by the other tests to wait for the agreement's worker threads.
 */
package com.netease.onmyoji;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.Set;
import com.netease.download.network.NetUtil;
import com.netease.mpay.oversea.MpayOverseaApiTest;
import com.netease.mpay.oversea.common.AppConfig;
import com.netease.mpay.oversea.server.AccountServer;
import com.netease.ntunisdk.base.OnOrderCheckListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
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
import stubs.server.JfServer;

/**
 * The README's start command: starts the stand-in servers on 127.0.0.1, points the app's settings
 * at them, launches Client under Robolectric and prints its screen and what it set going.
 */
public class Start {
    public static void main(String[] args) {
        // Set before JUnitCore starts Robolectric, so Robolectric instruments the Android jars
        // itself instead of using preinstrumented ones.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit code follows the test result, so a script running this can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        // Walking from the decor view collects text from the whole window, not only from the
        // content view.
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Any visible TextView counts, including subclasses such as Button; a parent's visibility
        // is never checked, so a visible TextView inside a hidden group is still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Client started, with its user agreement's thread done: a dialog it shows comes before the test's own. */
    static Client client() throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Client client = Robolectric.buildActivity(Client.class).setup().get();
        // The returned dialog is ignored here; only the waiting matters.
        shownAgreement(before);
        return client;
    }

    /**
     * Waits for the threads begun since {@code before} that the user agreement runs on (plain
     * "Thread-N"), then for the main looper: the agreement dialog showing then, or null.
     */
    static Dialog shownAgreement(Set<Thread> before) throws InterruptedException {
        // getAllStackTraces lists only live threads, so a thread that has already finished needs
        // no join; threads given names other than "Thread-N" are left out.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                // Each join waits up to 20 s; a thread still running after that is left alone and
                // the loop goes on.
                thread.join(20000);
            }
        }
        // Idling afterwards runs what those threads posted to the main thread, such as showing the
        // dialog.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An earlier dialog that was dismissed can still be the latest one, so only a dialog that
        // is still showing is returned.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The channels SdkMgr created from the shipped config, and an order checked against the JF server stand-in. */
    static void unisdk(JfServer jf) throws Exception {
        SdkBase main = SdkMgr.getInst();
        System.out.println("UniSDK main channel: " + main.getChannel() + " (" + main.getClass().getName() + ")");
        for (SdkBase sub : main.loginSdkInstMap.values()) {
            System.out.println("  login sub-SDK: " + sub.getChannel() + " (" + sub.getClass().getName() + ")");
        }
        for (SdkBase sub : main.sdkInstMap.values()) {
            System.out.println("  pay sub-SDK: " + sub.getChannel() + " (" + sub.getClass().getName() + ")");
        }
        // JF_GAS_URL is pointed at the JF server's base URL before the order is checked.
        main.setPropStr("JF_GAS_URL", jf.base());
        jf.addProduct("gold_60", "60 gold", "google_play", "gp.gold_60");
        jf.orderPaid("order-1", "gold_60");
        System.out.println("JF server stand-in: " + jf.base() + "; the google_play stand-in holds no purchase (unpaid)");
        // A one-element array lets the anonymous listener set a flag that the wait below polls,
        // since a captured local must be effectively final.
        final boolean[] checked = {false};
        main.setOrderListener(new OnOrderCheckListener() {
            public void orderCheckDone(OrderInfo order) {
                System.out.println("game <- orderCheckDone " + OrderInfo.obj2Json(order));
                checked[0] = true;
            }

            public void orderConsumeDone(OrderInfo order) {
                System.out.println("game <- orderConsumeDone " + order.getOrderId() + " (ntConsume)");
            }
        }, 1);
        main.ntCheckOrder(new OrderInfo("order-1", "gold_60"));
        // The wait is only for orderCheckDone; orderConsumeDone is printed but never waited for.
        MpayOverseaApiTest.waitFor(() -> checked[0]);
        System.out.println("JF server got: " + jf.requests);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            AccountServer accounts = new AccountServer();
            accounts.start();
            // These settings are made before Client is built, so its setup already sees the local
            // servers.
            AppConfig.defaultHost = accounts.url();
            DownloadServer downloads = new DownloadServer();
            NetUtil.sLocalServer = downloads.base();
            ProtocolServer agreements = new ProtocolServer(1);
            agreements.publish("User Agreement, version 1 (from the agreement server)\n\nPlay fair and keep your account to yourself.");
            SdkMgr.sRunProps.put("COMPACT_URL", agreements.url());
            JfServer jf = new JfServer();
            try {
                Set<Thread> before = Thread.getAllStackTraces().keySet();
                Activity client = Robolectric.buildActivity(Client.class).setup().get();
                System.out.println("== Client's screen ==");
                // Only the activity's own window is printed here; the agreement dialog has a
                // window of its own and is printed separately below.
                System.out.print(screenText(client));
                Dialog agreement = shownAgreement(before);
                System.out.println("== user agreement dialog (COMPACT_URL " + agreements.url() + ") ==");
                if (agreement != null) {
                    StringBuilder text = new StringBuilder();
                    collect(agreement.getWindow().getDecorView(), text);
                    System.out.print(text);
                    // After accepting, a second Client is built with a fresh thread sample, and
                    // the printed true or false reports whether the dialog came back.
                    agreement.findViewById(com.netease.ntunisdk.example.unisdkjoybomb.R.id.unisdk_protocol_accept_btn).performClick();
                    before = Thread.getAllStackTraces().keySet();
                    Robolectric.buildActivity(Client.class).setup();
                    System.out.println("accepted; after a restart the dialog shows again: " + (shownAgreement(before) != null));
                }
                System.out.println("== set going ==");
                System.out.println("download engine: " + SdkMgr.getDLInst().getClass().getName()
                        + " (CDNs, config and logs at " + downloads.base() + ")");
                System.out.println("account server stand-in: " + accounts.url());
                // getPlugin is assumed to return an object for both names; if it returned null,
                // getClass would throw and the run would fail.
                System.out.println("engine plug-ins: ar -> " + ((Client) client).getPlugin("ar").getClass().getName()
                        + ", artoolkit -> " + ((Client) client).getPlugin("artoolkit").getClass().getName());
                System.out.println("engine helper: " + ((Client) client).m_g37Misc.getClass().getName()
                        + " (word review, device facts, GM bridge)");
                unisdk(jf);
            } finally {
                // finally removes COMPACT_URL and stops every server even when a step fails, so
                // their ports are released before main exits.
                SdkMgr.sRunProps.remove("COMPACT_URL");
                agreements.stop();
                jf.stop();
                downloads.stop();
                accounts.stop();
            }
        }
    }
}
