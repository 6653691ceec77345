/*
 * Builds the Client activity and checks that the text Start.screenText reads from it, once
 * trimmed, equals the app_name string resource.
 */
package com.netease.onmyoji;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    @Test
    public void startsAndShowsItsScreen() {
        Client client = Robolectric.buildActivity(Client.class).setup().get();
        assertEquals(client.getString(R.string.app_name), Start.screenText(client).trim());
    }
}
