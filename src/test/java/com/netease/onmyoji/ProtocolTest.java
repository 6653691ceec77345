/*
 * Tests the user agreement dialog that Client shows. Its text comes from a ProtocolServer whose
 * URL is put into SdkMgr.sRunProps as COMPACT_URL before each test, and the server is stopped
 * afterwards. start() and show() note the live threads before acting and pass them to
 * Start.shownAgreement, which waits for the new worker threads and the main looper and returns the
 * dialog left showing. Acceptance is remembered across Client restarts within a test, per user id,
 * and publishing new text makes the dialog ask again.
 */
package com.netease.onmyoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.example.unisdkjoybomb.R;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import stubs.server.ProtocolServer;

/** U9: the agreement from COMPACT_URL (the stand-in server) is shown for a user until accepted. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private ProtocolServer server;
    private Client client;

    @Before
    public void startServer() throws Exception {
        server = new ProtocolServer(802);
        // These i18n entries supply the dialog's title and button labels, which the first test
        // reads back from the dialog's views.
        server.i18n.put("unisdk_protocol_title", "Terms");
        server.i18n.put("unisdk_protocol_confirm", "Close");
        server.i18n.put("unisdk_protocol_accept", "I agree");
        server.i18n.put("unisdk_protocol_reject", "No");
        SdkMgr.sRunProps.put("COMPACT_URL", server.url());
    }

    @After
    public void stopServer() throws Exception {
        // sRunProps is static, so clearing it keeps this server's URL from leaking into the next
        // test.
        SdkMgr.sRunProps.clear();
        // server is null when the test has already stopped it.
        if (server != null) {
            server.stop();
        }
    }

    /** Starts Client; the agreement dialog it shows for the user before sign-in, or null. */
    private Dialog start() throws Exception {
        // The thread set is taken before Client starts, so only the threads Client begins are
        // waited for.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        client = Robolectric.buildActivity(Client.class).setup().get();
        return Start.shownAgreement(before);
    }

    /** showProtocol as the game calls it; the dialog showing once its thread is done, or null. */
    private Dialog show(String uid, boolean force) throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        client.m_protocolManager.showProtocol(uid, force);
        return Start.shownAgreement(before);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Every button click is expected to dismiss the dialog at once.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shownUntilAcceptedForEachUser() throws Exception {
        server.publish("Terms, version 1");
        Dialog dialog = start();
        assertEquals("Terms, version 1", text(dialog, R.id.unisdk_protocol_tv));
        assertEquals("Terms", text(dialog, R.id.unisdk_protocol_title_tv));
        assertEquals("I agree", text(dialog, R.id.unisdk_protocol_accept_btn));
        click(dialog, R.id.unisdk_protocol_accept_btn);

        // a restart: accepted, so not shown again for that user; shown for another
        assertNull(start());
        // Acceptance is per user: user-2 still sees the dialog once, and after accepting it no
        // longer does.
        click(show("user-2", false), R.id.unisdk_protocol_accept_btn);
        assertNull(show("user-2", false));

        // a new version is asked for again
        server.publish("Terms, version 2");
        // A newly published text shows the dialog again to a user who accepted version 1.
        assertEquals("Terms, version 2", text(show("user-2", false), R.id.unisdk_protocol_tv));
    }

    // server down: the default asset and the dialog's own strings; force shows it to a user who
    // accepted, with confirm alone; reject ends the game
    @Test
    public void withoutTheServerTheDefaultTextServes() throws Exception {
        // With the server stopped, the dialog falls back to the built-in text and labels; nulling
        // the field keeps stopServer from stopping the server twice.
        server.stop();
        server = null;
        Dialog dialog = start();
        // Only the opening words of the fallback text are checked.
        assertTrue(text(dialog, R.id.unisdk_protocol_tv).startsWith("User Agreement"));
        assertEquals(client.getString(R.string.unisdk_protocol_accept), text(dialog, R.id.unisdk_protocol_accept_btn));
        click(dialog, R.id.unisdk_protocol_accept_btn);

        // force true with an empty uid shows the dialog even after acceptance, with the confirm
        // button in place of accept.
        dialog = show("", true);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.unisdk_protocol_confirm_btn).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.unisdk_protocol_accept_btn).getVisibility());
        click(dialog, R.id.unisdk_protocol_confirm_btn);

        click(show("user-3", false), R.id.unisdk_protocol_reject_btn);
        // Rejecting kills the process; ShadowProcess records the kill instead of ending the test
        // run.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
