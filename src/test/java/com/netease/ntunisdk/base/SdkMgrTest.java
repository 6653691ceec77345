/*
 * Launches the Client activity under Robolectric and checks what SdkMgr holds afterwards: the main
 * channel with its properties and init flag, its map of sub-channels and its map of login
 * sub-channels, and the log line the game writes once init reports back. The second test sets a
 * login listener on the main channel and calls loginDone on a sub-channel from a worker thread. It
 * shows the result is delivered only after the main looper runs, and that it runs on the main
 * thread.
 */
package com.netease.ntunisdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.netease.ntunisdk.SdkGooglePlay;
import com.netease.ntunisdk.SdkNeteaseGlobal;
import com.netease.onmyoji.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

/** U1: Client creates the channels from the shipped config and inits them; results reach the game. */
@RunWith(RobolectricTestRunner.class)
public class SdkMgrTest {
    @Test
    public void clientCreatesTheChannelsFromTheConfigAndInitEndsInTheGamesListener() {
        // setup() drives create, start and resume, which is where the channels are built and
        // initialised; every assertion below reads the state this leaves in SdkMgr.
        Robolectric.buildActivity(Client.class).setup();
        SdkBase main = SdkMgr.getInst();
        assertTrue(main instanceof SdkNeteaseGlobal);
        assertEquals("standin-game", main.getPropStr("APPID"));
        assertTrue(main.hasInit);
        assertTrue(main.sdkInstMap.get("google_play") instanceof SdkGooglePlay);
        assertTrue(main.sdkInstMap.get("google_play").hasInit);
        // Each login sub-channel must be initialised too; its channel name is the failure message,
        // so a failing assert names the channel.
        for (SdkBase sub : main.loginSdkInstMap.values()) {
            assertTrue(sub.getChannel(), sub.hasInit);
        }
        // Init completion is seen only through the log tagged Client; the flag is OR-ed, so one
        // matching entry anywhere in that log is enough.
        boolean told = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Client")) {
            told |= item.msg.equals("UniSDK init done: 0");
        }
        assertTrue(told);
    }

    /** A sub-SDK reports from another thread: the listener set on the main channel hears it on the main thread. */
    @Test
    public void aSubSdksResultReachesTheMainChannelsListenerOnTheMainThread() throws Exception {
        Robolectric.buildActivity(Client.class).setup();
        final AtomicReference<String> heard = new AtomicReference<>();
        SdkMgr.getInst().setLoginListener(new OnLoginDoneListener() {
            public void loginDone(int code) {
                heard.set(code + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " elsewhere"));
            }
        }, 1);
        final SdkBase sub = SdkMgr.getInst().sdkInstMap.get("google_play");
        Thread thread = new Thread() {
            public void run() {
                sub.loginDone(10);
            }
        };
        thread.start();
        // join() guarantees loginDone has returned on the worker, so a still-null value proves the
        // listener call was posted rather than made on that thread.
        thread.join();
        assertEquals(null, heard.get());
        // Running the queued main-looper tasks delivers the posted call; the listener records code
        // 10 and that it ran on the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals("10 on main", heard.get());
    }
}
