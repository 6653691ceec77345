/*
 * Checks the game's order verification through Client's channels. setUp creates a JfServer with
 * one product mapped to a Google Play id, points JF_GAS_URL at the server and records check and
 * consume callbacks as strings in the order they arrive. Tests mark products paid through
 * SdkGooglePlay, call ntCheckOrder or checkOrder, and count the requests the server logged by
 * path. drain joins the "UniSDK http" threads and idles the main looper, so retried requests
 * finish and their posted callbacks run before the assertions and before the server stops.
 */
package com.netease.ntunisdk.base;

import static org.junit.Assert.assertEquals;

import static com.netease.mpay.oversea.MpayOverseaApiTest.waitFor;

import com.netease.ntunisdk.SdkGooglePlay;
import com.netease.onmyoji.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.server.JfServer;

/** U5: the game's order check, from Client's channels, against the JF server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderCheckTest {
    private JfServer jf;
    private SdkBase main;
    /** What the game's order listener heard, in order. */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        jf = new JfServer();
        // Game product gold_60 is sold on google_play as gp.gold_60, and setPaid takes that second
        // id.
        jf.addProduct("gold_60", "60 gold", "google_play", "gp.gold_60");
        Robolectric.buildActivity(Client.class).setup();
        main = SdkMgr.getInst();
        main.setPropStr("JF_GAS_URL", jf.base());
        main.setOrderListener(new OnOrderCheckListener() {
            public void orderCheckDone(OrderInfo order) {
                heard.add("checked " + order.getOrderId() + " " + order.getOrderChannel() + " " + order.getOrderStatus());
            }

            public void orderConsumeDone(OrderInfo order) {
                heard.add("consumed " + order.getOrderId());
            }
        }, 1);
    }

    @After
    public void tearDown() throws Exception {
        drain();
        jf.stop();
        // The paid product is static, so it is cleared for the next test.
        SdkGooglePlay.setPaid(null);
    }

    /** Waits for the requests still being sent (and sent again), then runs what they posted. */
    private static void drain() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads are found by name, and each join waits at most 10 seconds, so a request that
            // never ends cannot hang teardown.
            if (thread.getName().equals("UniSDK http")) {
                thread.join(10000);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private int queries(String path) {
        int n = 0;
        // Holds the list's lock while iterating, because server threads may append to it at the
        // same time.
        synchronized (jf.requests) {
            for (String request : jf.requests) {
                n += request.startsWith(path) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void aPaidOrderGoesToItsPayChannelAndTheServersAnswer200ConsumesIt() throws Exception {
        SdkGooglePlay.setPaid("gp.gold_60");
        jf.orderPaid("o1", "gold_60");
        OrderInfo order = new OrderInfo("o1", "gold_60");
        main.ntCheckOrder(order);
        // Two callbacks are expected, the check and then the consume.
        waitFor(() -> heard.size() == 2);
        assertEquals("[checked o1 google_play 2, consumed o1]", heard.toString());
        assertEquals("60 gold", order.getProductName());
        assertEquals(1, queries("/queryProduct"));
        // Each path is asked exactly once: the server's 200 answer ends the check with no retry.
        assertEquals(1, queries("/queryOrder"));
    }

    /** The server doesn't know the order as paid: asked again, never consumed; an unpaid order isn't asked about. */
    @Test
    public void anOrderTheServerAnswersWithAFailureIsNeverConsumed() throws Exception {
        SdkGooglePlay.setPaid("gp.gold_60");
        main.ntCheckOrder(new OrderInfo("o2", "gold_60"));
        // The server never recorded o2 as paid, so /queryOrder is asked three times in all.
        waitFor(() -> queries("/queryOrder") == 3);
        SdkGooglePlay.setPaid(null);
        // An unpaid order reports status 3 without asking the server, which leaves the count at 3
        // after drain.
        main.ntCheckOrder(new OrderInfo("o3", "gold_60"));
        waitFor(() -> heard.size() == 2);
        drain();
        assertEquals("[checked o2 google_play 2, checked o3 google_play 3]", heard.toString());
        assertEquals(3, queries("/queryOrder"));
    }

    /** Without JF_GAS_URL the order still reaches a pay channel, but it is never consumed. */
    @Test
    public void withoutTheJfServerSettingAnOrderIsCheckedButNotConsumed() throws Exception {
        // With no server URL, o4's product id is used as the Google Play id and no request is
        // sent.
        main.setPropStr("JF_GAS_URL", null);
        SdkGooglePlay.setPaid("gp.gold_120");
        main.ntCheckOrder(new OrderInfo("o4", "gp.gold_120"));
        waitFor(() -> heard.size() == 1);
        drain();
        assertEquals("[checked o4 google_play 2]", heard.toString());
        assertEquals(0, jf.requests.size());
    }

    /** netease_global with no pay channel: the order fails and the game hears it. */
    @Test
    public void withNoPayChannelTheOrderFails() {
        // With the channel map cleared there is no pay channel, and checkOrder answers before it
        // returns, so no wait is needed.
        main.sdkInstMap.clear();
        OrderInfo order = new OrderInfo("o5", "gold_60");
        main.checkOrder(order);
        assertEquals("[checked o5 null 3]", heard.toString());
        assertEquals("No pay way", OrderInfo.obj2Json(order).optString("orderErrReason"));
    }
}
