package com.selrovik.wdremote.core.impl.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpClientTest {

    private DeviceStandIn device;

    /** Success as the app judges it: a JSON body with "success":1. */
    private final HttpClient.CheckRequestSuccess succeeded = new HttpClient.CheckRequestSuccess() {
        @Override
        public boolean isRequestSuccess(HttpResponse response) {
            try {
                return response != null && new JSONObject(response.getBodyAsString()).getInt("success") == 1;
            } catch (Exception e) {
                return false;
            }
        }
    };

    @Before
    public void startDevice() throws Exception {
        device = new DeviceStandIn(0).start();
    }

    @After
    public void stopDevice() {
        device.stop();
    }

    @Test
    public void postIsRepeatedOnlyWhileTheReplyIsNotASuccess() {
        HttpResponse accepted = new HttpClient(device.getUrl(), succeeded).post(null, null, "{\"volume\":-1}", 3);
        assertEquals(200, accepted.getStatus());
        assertEquals(1, device.getRequests().size());

        // The player refuses a duration for a file it doesn't have: 1 try + 3 retries, last reply kept.
        String unknownFile = "{\"media\":{\"content_info\":{\"content_category\":\"Video\", \"path\":\"/nope.mkv\"}}}";
        HttpResponse refused = new HttpClient(device.getUrl(), succeeded).post(null, null, unknownFile, 3);
        assertEquals(5, device.getRequests().size());
        assertTrue(refused.getBodyAsString().contains("\"success\":0"));

        // A 404 whose body is not JSON fails the check as well.
        HttpResponse notFound = new HttpClient(device.getUrl() + "x", succeeded).post(null, null, "{\"volume\":-1}", 1);
        assertEquals(404, notFound.getStatus());
        assertEquals(7, device.getRequests().size());
    }
}
