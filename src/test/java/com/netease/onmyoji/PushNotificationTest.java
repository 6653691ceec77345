/*
 * Pushes messages through PushSetting.deliver into a started Client and reads the result from
 * Robolectric's NotificationManager shadow. push() idles the main looper after delivery and
 * expects exactly one posted notification, under id 12345, so a later push must update that
 * notification rather than add another. The tests check the notification's text, channel and
 * immutable content intent. They also check that tapping it reopens Client with the message in its
 * extras, and that messages stack until Client is opened.
 */
package com.netease.onmyoji;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.netease.push.utils.NotifyMessage;
import com.netease.push.utils.PushSetting;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private Client client;
    private android.app.NotificationManager notifications;

    @Before
    public void start() throws Exception {
        // NotificationManager is one per process; each test has a new application
        Field instance = NotificationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null drops the instance tied to the previous test's
        // application, so the next use builds one for this application.
        instance.set(null, null);
        client = Robolectric.buildActivity(Client.class).setup().get();
        // This is Android's NotificationManager, not the package's own NotificationManager class
        // reset above.
        notifications = client.getSystemService(android.app.NotificationManager.class);
    }

    private Notification push(String title, String message, String ext) {
        PushSetting.deliver(client, new NotifyMessage(title, message, ext));
        ShadowLooper.idleMainLooper();
        // There is one notification after every push, because each later push reuses id 12345.
        assertEquals(1, shadowOf(notifications).size());
        return shadowOf(notifications).getNotification(12345);
    }

    @Test
    public void tapOnPushedMessageOpensClientWithIt() throws Exception {
        Notification notification = push("Festival", "The festival starts at noon", "{\"event\":7}");
        assertEquals("The festival starts at noon", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(notification.getChannelId(), notifications.getNotificationChannels().get(0).getId());
        // The bitwise AND is nonzero only when the content intent carries FLAG_IMMUTABLE.
        assertNotEquals(0, shadowOf(notification.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE);

        // Sending the content intent starts an activity; that intent is then used to build a
        // Client, which must carry the title, message and ext as extras.
        notification.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Client reopened = Robolectric.buildActivity(Client.class, opened).setup().get();
        assertEquals("Festival", reopened.getIntent().getStringExtra("NOTIFICATION_TITLE"));
        assertEquals("The festival starts at noon", reopened.getIntent().getStringExtra("NOTIFICATION_MESSAGE"));
        assertEquals("{\"event\":7}", reopened.getIntent().getStringExtra("NOTIFICATION_EXT"));
    }

    @Test
    public void secondPushStacksOnTheFirstUntilClientOpens() {
        push("News", "first", null);
        Notification stacked = push("News", "second", null);
        // The stacked lines list the newest message first.
        assertArrayEquals(new CharSequence[]{"second", "first"},
                stacked.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        // Starting a Client clears the stack, so the third push is shown alone.
        Robolectric.buildActivity(Client.class).setup(); // the user opens the game
        assertArrayEquals(new CharSequence[]{"third"},
                push("News", "third", null).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }
}
