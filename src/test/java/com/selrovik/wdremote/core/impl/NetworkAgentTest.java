/*
 * Checks NetworkAgent.checkConnected against a DeviceStandIn in three cases. It returns true when
 * the player answers, false for a path that answers 404, and false once the device has stopped.
 */
package com.selrovik.wdremote.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkAgentTest {

    @Test
    public void pingTellsWhetherThePlayerAnswers() throws Exception {
        NetworkAgent agent = new NetworkAgent(RuntimeEnvironment.getApplication());
        DeviceStandIn device = new DeviceStandIn(0).start();
        // The URL is read while the device runs, so the final check can aim at the same URL once
        // nothing is listening there.
        String url = device.getUrl();
        try {
            assertTrue(agent.checkConnected(url));
            // The first request's body is compared character for character, so any change to how
            // checkConnected frames its status query fails here.
            assertEquals("{\"{\"status\":{\"media_db\":\"\"}}\":\"{\"status\":{\"media_db\":\"\"}}\"}",
                    device.getRequests().get(0).body);

            // A path the player's CGI does not serve answers 404: not the player.
            assertFalse(agent.checkConnected(url + ":3388/cgi-bin/toServerValue.cgi"));
        } finally {
            // Stopping the device in finally frees it even when an assertion fails, and the check
            // after this block relies on the device being down.
            device.stop();
        }
        // Nothing listening: false, not an exception.
        assertFalse(agent.checkConnected(url));
    }
}
