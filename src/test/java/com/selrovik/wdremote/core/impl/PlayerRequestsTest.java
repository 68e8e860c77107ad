package com.selrovik.wdremote.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrovik.wdremote.core.impl.httpclient.HttpClient;
import com.selrovik.wdremote.core.impl.httpclient.HttpResponse;
import com.selrovik.wdremote.localmedia.queue.SimpleTaskQueue;
import com.selrovik.wdremote.model.ContentHolder;
import com.selrovik.wdremote.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import host.DeviceStandIn;

/** Requests to the player as MainControlActivity and the browsers send them, to their URL. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRequestsTest {

    private final NetworkHelper helper = NetworkHelper.getNetworkHelper();
    private final PostRequestHandler handler = new PostRequestHandler();
    private DeviceStandIn device;

    /** NetworkHelper's test of a reply. */
    private final HttpClient.CheckRequestSuccess succeeded = new HttpClient.CheckRequestSuccess() {
        @Override
        public boolean isRequestSuccess(HttpResponse response) {
            // A null response counts as a failure. Otherwise success is judged from the body text
            // alone, not the HTTP status, which is why the 404 below is retried.
            return response != null && StringUtils.isRequestSuccessful(response.getBodyAsString());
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

    /** The bodies received, once count of them have arrived (commands go out on a queue). */
    private List<String> bodies(int count) throws InterruptedException {
        // Waits at most 100 × 50 ms = 5 s. On timeout it returns whatever has arrived, so the
        // caller's assertion reports the shortfall instead of hanging.
        for (int i = 0; i < 100 && device.getRequests().size() < count; i++) {
            Thread.sleep(50);
        }
        List<String> bodies = new ArrayList<String>();
        for (DeviceStandIn.Request request : device.getRequests()) {
            bodies.add(request.body);
        }
        return bodies;
    }

    @Test
    public void keysTextVolumeAndServicesArriveAsTheCodeBuildsThem() throws Exception {
        String url = device.getUrl();
        helper.sendTVCommand(url, "remote", "u");
        helper.sendTVCommand(url, "remote", "\\\\");
        helper.sendTVCommand(url, "keyboard", "hello world & more");
        helper.sendTVCommand(url, "keyboard", Integer.valueOf(13));
        helper.sendTVCommand(url, "volume", Integer.valueOf(40));
        // Neither an Integer nor a String: nothing is sent.
        helper.sendTVCommand(url, "volume", Long.valueOf(60));
        helper.sendTVCommand(url, "service", "12");
        // Six, not seven, because the Long volume sent nothing. Waiting here keeps the queued
        // commands ahead of the synchronized post, so the expected order below holds.
        assertEquals(6, bodies(6).size());
        helper.postSynchronized(url, "service", Integer.valueOf(12), true);

        // The keyboard text is form-encoded (space to "+", "&" to "%26"). Integers go out
        // unquoted. The String "12" stays quoted while the Integer 12 does not. The two-backslash
        // key is sent as it stands.
        assertEquals(Arrays.asList("{\"remote\":\"u\"}", "{\"remote\":\"\\\\\"}",
                "{\"keyboard\":\"hello+world+%26+more\"}", "{\"keyboard\":13}", "{\"volume\":40}",
                "{\"service\":\"12\"}", "{\"service\":12}"), bodies(7));
    }

    @Test
    public void aLongListGoesOutAsJsonWithTheWindowAroundTheChosenItem() throws Exception {
        List<ContentHolder> tracks = new ArrayList<ContentHolder>();
        for (int i = 0; i < 250; i++) {
            tracks.add(new ContentHolder("usb://Sample Disk/Music/" + i + ".mp3", "Music", "Track " + i, "audio/mpeg", ""));
        }
        // 250 tracks give only 100 entries, the first 100, so index 99 holds "Track 99".
        JSONArray all = new JSONObject(StringUtils.generateJSONServiceBody("1500", tracks)).getJSONObject("service").getJSONArray("content_info");
        assertEquals(100, all.length());
        assertEquals("Track 99", all.getJSONObject(99).getString("title"));

        JSONObject fromTen = new JSONObject(StringUtils.generateJSONServiceBodyWithIndex("1500", tracks, null, 10)).getJSONObject("service");
        assertEquals(0, fromTen.getInt("index"));
        assertEquals(100, fromTen.getJSONArray("content_info").length());
        // With the chosen item at 10, the window begins at Track 9 and the body reports index 0.
        assertEquals("Track 9", fromTen.getJSONArray("content_info").getJSONObject(0).getString("title"));
    }

    @Test
    public void volumeAndTextSentAreReadBack() throws Exception {
        String url = device.getUrl();
        helper.sendTVCommand(url, "volume", Integer.valueOf(60));
        helper.sendTVCommand(url, "keyboard", "hello world");
        helper.sendTVCommand(url, "keyboard", Integer.valueOf(127));
        bodies(3);

        // Posting -1 reads the current value instead of setting it, as the expected 60 shows.
        Map<Object, Object> volume = StringUtils.getVolumeMap(helper.postSynchronized(url, "volume", Integer.valueOf(-1)).getBodyAsString());
        assertEquals("60", volume.get("volume"));
        assertEquals("0", volume.get("muted"));

        Map<Object, Object> keyboard = StringUtils.getKeyboardMap(helper.postSynchronized(url, "keyboard", Integer.valueOf(-1)).getBodyAsString());
        assertEquals("native", keyboard.get("keyboard_type"));
        // The code 127 sent after the text removed its last character, leaving "hello worl".
        assertEquals("hello worl", keyboard.get("string"));
    }

    @Test
    public void repeatedPostStopsAtTheFirstSuccessOrAfterTheRetries() {
        String url = device.getUrl();
        // The first reply succeeds, so exactly one request is made.
        assertEquals(200, handler.postRepeatRequest(url, "{\"volume\":-1}", 10, succeeded).getStatus());
        assertEquals(1, device.getRequests().size());

        // "success":0 (no such file) is retried: 1 try + 2 retries, and the last reply is kept.
        String unknownFile = "{\"media\":{\"content_info\":{\"content_category\":\"Video\", \"path\":\"/nope.mkv\"}}}";
        HttpResponse refused = handler.postRepeatRequest(url, unknownFile, 2, succeeded);
        assertEquals(0, StringUtils.getFileDuration(refused.getBodyAsString()));
        // 1 earlier request + 1 try + 2 retries = 4.
        assertEquals(4, device.getRequests().size());

        // A 404 whose body is not JSON: retried as well, and it parses as nothing.
        HttpResponse notFound = handler.postRepeatRequest(url + ":3388/cgi-bin/toServerValue.cgi", "{\"version\":\"\"}", 2, succeeded);
        assertEquals(404, notFound.getStatus());
        // 4 + 1 try + 2 retries = 7.
        assertEquals(7, device.getRequests().size());
        assertEquals(0, StringUtils.getVersionMap(notFound.getBodyAsString()).size());
    }

    @Test
    public void aRequestPutFirstGoesOutAheadOfTheWaitingOnesAndTheyStillGoOut() throws Exception {
        // The player's queue as NetworkHelper makes it, its one worker busy.
        final SimpleTaskQueue queue = new SimpleTaskQueue(1, 1, 250, "test");
        final CountDownLatch busy = new CountDownLatch(1);
        // Holds the only worker until the latch is counted down, so the three requests below wait
        // in the queue behind it.
        queue.addTask(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        final String[] requests = { "{\"volume\":-1}", "{\"keyboard\":-1}", "{\"remote\":\"n\"}" };
        final String[] replies = new String[3];
        Thread[] callers = new Thread[3];
        for (int i = 0; i < 3; i++) {
            final int n = i;
            // Only the third request (n == 2) asks to be put first.
            callers[i] = new Thread(() -> replies[n] = handler.postRepeatRequestTask(device.getUrl(), requests[n], 10, succeeded, n == 2, queue));
            callers[i].start();
            // The 200 ms gaps make the requests reach the queue in the order 0, 1, 2.
            Thread.sleep(200);
        }
        busy.countDown();
        // The request put first goes out first, and the other two follow in the order they were
        // queued.
        assertEquals(Arrays.asList(requests[2], requests[0], requests[1]), bodies(3));
        for (Thread caller : callers) {
            // The bounded join plus interrupt keeps a stuck caller from hanging the run; the null
            // check on the replies then fails.
            caller.join(5000);
            caller.interrupt();
        }
        assertTrue(replies[0] != null && replies[1] != null && replies[2] != null);
    }

    @Test
    public void queuedRequestGivesItsReplyEvenWhenItComesBeforeTheCallerWaits() throws Exception {
        // The caller is slow to get from queuing to waiting: the reply is in by then.
        final SimpleTaskQueue slowCaller = new SimpleTaskQueue(1, 1, 250, "test") {
            @Override
            public synchronized boolean addTask(Runnable task) {
                boolean added = super.addTask(task);
                try {
                    // The worker has the task before this sleep, so the reply comes in while the
                    // caller is still held here, before it waits.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                return added;
            }
        };
        final String[] reply = new String[1];
        Thread caller = new Thread(new Runnable() {
            @Override
            public void run() {
                reply[0] = handler.postRepeatRequestTask(device.getUrl(), "{\"volume\":-1}", 10, succeeded, false, slowCaller);
            }
        });
        caller.start();
        // A caller that missed the reply would still be blocked after 10 s, leaving isAlive true.
        caller.join(10000);
        boolean returned = !caller.isAlive();
        caller.interrupt();
        assertTrue("the caller still waits for a reply that has come", returned);
        assertEquals("40", StringUtils.getVolumeMap(reply[0]).get("volume"));
    }
}
