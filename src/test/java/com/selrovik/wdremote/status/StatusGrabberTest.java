/*
 * Checks how the app reads the player's status replies into Status and Service models, and how the
 * media pad's views follow what the player plays, using the player server and screen that
 * MediaScreen sets up. Tests tell the player to play by posting the JSON its own remote would
 * send. They then use MediaScreen.waitFor until the views or the read status match. One test puts
 * a scripted HttpServer on the player's port so status requests get chosen replies. The screen and
 * any scripted server are per-test and released in tearDown.
 */
package com.selrovik.wdremote.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.core.impl.NetworkHelper;
import com.selrovik.wdremote.model.ContentHolder;
import com.selrovik.wdremote.status.model.Service;
import com.selrovik.wdremote.status.model.Status;
import com.selrovik.wdremote.ui.activity.MediaScreen;
import com.selrovik.wdremote.util.StringUtils;
import com.sun.net.httpserver.HttpServer;

import host.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusGrabberTest {
    /**
     * Paths on the USB source MediaScreen chooses; the read status must give these back exactly as
     * content URLs.
     */
    private static final String TRACK = MediaScreen.USB + "/Music/Blue Coast/Morning Tide.mp3";
    private static final String MOVIE = MediaScreen.USB + "/Video/Movies/The Night Train.mkv";
    private static final String PHOTO = MediaScreen.USB + "/Photo/Holiday/beach.png";

    /**
     * Built fresh in setUp. Each test calls open itself, some after first telling the player what
     * to play, so the app finds it already playing when it connects.
     */
    private MediaScreen screen;
    /**
     * Set only by statusAnswers, so tearDown stops it only when a test made one.
     */
    private HttpServer scripted;

    @Before
    public void setUp() throws Exception {
        screen = new MediaScreen();
    }

    @After
    public void tearDown() {
        // close stops the status poll, the activity and both servers. The scripted server is then
        // stopped without delay, freeing the port.
        if (screen != null) {
            screen.close();
        }
        if (scripted != null) {
            scripted.stop(0);
        }
    }

    /** The player told to play, as by its own remote. */
    private void playOnThePlayer(String category, String url, String title, String artist, String album) throws Exception {
        // Service id 1500 with one content entry at position 00:00:00. The values are put into the
        // JSON as they are, so they must hold no double quotes.
        post("{\"service\":{\"id\":1500,\"content_info\":[{\"url\":\"" + url + "\",\"content_category\":\"" + category + "\",\"title\":\""
                + title + "\",\"artist\":\"" + artist + "\",\"album\":\"" + album + "\",\"content_position\":\"00:00:00\"}]}}");
    }

    private static void post(String body) throws Exception {
        // Posts straight to the player's CGI path on port 3388, requires a 200 and reads the reply
        // to its end before returning.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:3388" + DeviceStandIn.CGI_PATH).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        c.getInputStream().readAllBytes();
    }

    /**
     * Requires open to have run and the id to name a TextView.
     */
    private String text(int id) {
        return ((TextView) screen.activity.findViewById(id)).getText().toString();
    }

    /**
     * In these tests 0 is the pad, 1 the video view, 2 music and 3 photo.
     */
    private int padChild() {
        return ((ViewFlipper) screen.activity.findViewById(R.id.gesture_media_flipper)).getDisplayedChild();
    }

    /** A player of our own on the player's port, answering the status poll with this. */
    private void statusAnswers(int code, String reply) throws Exception {
        // The app's player is stopped first so this server can bind the same port; an earlier
        // scripted server is stopped for the same reason.
        screen.device.stop();
        if (scripted != null) {
            scripted.stop(0);
        }
        scripted = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), DeviceStandIn.PORT), 0);
        scripted.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A body starting {"status":{"stream" is the status poll and gets the scripted code
            // and reply. Every other request gets 200 with {"success":1}.
            byte[] bytes = (body.startsWith("{\"status\":{\"stream\"") ? reply : "{\"success\":1}").getBytes(StandardCharsets.UTF_8);
            int status = body.startsWith("{\"status\":{\"stream\"") ? code : 200;
            // HttpServer reads length -1 as no body, so an empty reply is sent with none; any
            // other reply has its exact byte length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        scripted.start();
    }

    @Test
    public void aPlayRequestChangesWhatThePlayerReportsAndItsRepliesAreReadIntoTheirModels() throws Exception {
        screen.open();
        // With nothing played, the service list is empty and getActiveService still returns a
        // Service whose id is "0".
        Status idle = NetworkHelper.getNetworkHelper().getWDTVStatus();
        assertEquals(0, idle.getServiceList().size());
        assertEquals("0", StatusGrabber.getActiveService(idle).getmServiceId());
        Status library = NetworkHelper.getNetworkHelper().getWDTVMediaStatus();
        assertEquals("9", library.getStatus().getmMediaStatusId());
        assertEquals("Auto", library.getStatus().getmMediaStatusGetContentInfo());

        // The request carries position 0:01:00. The player then reports at least 60 seconds and a
        // length of 0:03:35, which the request never sent.
        NetworkHelper.getNetworkHelper().sendPlayRequest("1500", List.of(new ContentHolder(TRACK, "Music", "Morning Tide", "audio/mpeg", "",
                "Blue Coast", "Harbour Songs", "", "0:01:00")), null, null);
        // The title is null until the player has taken the request.
        MediaScreen.waitFor(() -> MediaScreen.playing().getmTitle() != null);
        Service playing = MediaScreen.playing();
        assertEquals("1500", playing.getmServiceId());
        assertEquals("foreground", playing.getmProcessType());
        assertEquals("Music", playing.getmContentCategory());
        assertEquals(1, playing.getContentCategoryInt());
        assertEquals(TRACK, playing.getmContentURL());
        assertEquals("Morning Tide / Blue Coast / Harbour Songs / audio/mpeg", playing.getmTitle() + " / " + playing.getArtist() + " / "
                + playing.getAlbum() + " / " + playing.getmMimeType());
        assertEquals("0:03:35", playing.getmContentLength());
        // Compared in seconds, so "0:01:00" gives 60; the message shows the actual text.
        assertTrue(playing.getmContentPosition(), StringUtils.getSecondsFromTimeString(playing.getmContentPosition()) >= 60);
    }

    @Test
    public void thePadsViewsShowWhatThePlayerPlaysAndTheSeekBarSeeks() throws Exception {
        // Music playing when the app connects: the pad turns to it, the poll keeps its position.
        playOnThePlayer("Music", TRACK, "Morning Tide", "Blue Coast", "Harbour Songs");
        screen.open();
        // Both must hold in the same check: the music child shown and the length read from the
        // status.
        MediaScreen.waitFor(() -> padChild() == 2 && text(R.id.seekbar_music_length).equals("0:03:35"));
        assertEquals("Morning Tide", text(R.id.music_content_name));
        assertEquals("Blue Coast", text(R.id.music_artist_name_txt));
        assertEquals("Harbour Songs", text(R.id.music_album_name_txt));
        assertTrue(text(R.id.seekbar_music_position).startsWith("0:00:0"));

        // The seek bar moved to the middle: the player plays on from there.
        SeekBar bar = (SeekBar) screen.activity.findViewById(R.id.music_seekbar_media);
        // The listener comes from the Robolectric shadow, and the test calls it as a drag would:
        // start, move to 50, stop.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        seek.onProgressChanged(bar, 50, true);
        // Drops the bodies sent so far, so the wait below sees only what the drag's end posts.
        screen.posted();
        seek.onStopTrackingTouch(bar);
        MediaScreen.waitFor(() -> screen.posted().stream().anyMatch(b -> b.startsWith("{\"service\":{\"id\":1500") && b.contains(TRACK)));
        // Halfway through 0:03:35 (215 s) is about 107 s, so the shown position has to reach at
        // least that.
        MediaScreen.waitFor(() -> StringUtils.getSecondsFromTimeString(text(R.id.seekbar_music_position)) >= 107);
        assertEquals("Morning Tide", MediaScreen.playing().getmTitle());
        // Accepts 49 as well as 50, since after the seek the progress is set again from what the
        // player reports.
        assertTrue(bar.getProgress() >= 49);

        // A film started on the player: the video view, with what the catalogue gave for it.
        playOnThePlayer("Video", MOVIE, "The Night Train", "", "");
        // The total time and the title "The Night Train.mkv" are not from the play request, which
        // sent no length and the title "The Night Train".
        MediaScreen.waitFor(() -> padChild() == 1 && screen.shown(R.id.video_content_view) && text(R.id.video_total_time).equals("1:30:00"));
        assertEquals("The Night Train.mkv", text(R.id.video_title));

        // A photo: the photo view, named.
        playOnThePlayer("Photo", PHOTO, "beach", "", "");
        MediaScreen.waitFor(() -> padChild() == 3 && text(R.id.photo_content_name).equals("beach"));

        // the pad's button takes it back to the pad
        screen.activity.findViewById(R.id.button_metadata).performClick();
        // Runs what the click posted to the main looper before the flipper is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, padChild());
    }

    @Test
    public void aLibraryThatGetsContentInformationManuallyIsAskedAndTheAnswerSetsItToAuto() throws Exception {
        // Set before open so the app meets a library in Manual mode when it connects.
        screen.device.setGetContentInfo("Manual");
        screen.open();
        MediaScreen.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.activity.getString(R.string.content_setting), ((TextView) ask.findViewById(R.id.message)).getText().toString());
        // Accepting posts setGetContentInfo Auto, and the media status read afterwards gives Auto
        // back.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MediaScreen.waitFor(() -> screen.posted().contains("{\"media\":{\"setGetContentInfo\":\"Auto\"}}"));
        assertEquals("Auto", NetworkHelper.getNetworkHelper().getWDTVMediaStatus().getStatus().getmMediaStatusGetContentInfo());
    }

    @Test
    public void aStatusReplyNotJsonOrAServerErrorChangesNothingAndAnEmptyOneEndsThePollAndTheMediaView() throws Exception {
        playOnThePlayer("Music", TRACK, "Morning Tide", "Blue Coast", "Harbour Songs");
        screen.open();
        MediaScreen.waitFor(() -> padChild() == 2 && !text(R.id.seekbar_music_length).isEmpty());

        // not JSON, or a server error's page: read as a status of nothing, so the view stays and
        // the poll goes on
        statusAnswers(200, "<html><body>Busy</body></html>");
        // HTML under 200, and a 500, both give a Status whose service list is null, unlike the
        // idle case's empty list.
        assertNull(NetworkHelper.getNetworkHelper().getWDTVStatus().getServiceList());
        statusAnswers(500, "Internal Server Error");
        assertNull(NetworkHelper.getNetworkHelper().getWDTVStatus().getServiceList());
        // Four seconds of polls with these replies leave the music child and its title in place.
        MediaScreen.settle(4000);
        assertEquals(2, padChild());
        assertEquals("Morning Tide", text(R.id.music_content_name));

        // empty: no status at all, so the poll stops and the pad comes back
        statusAnswers(200, "");
        // Null here, where the bad replies above still gave a Status object.
        assertNull(NetworkHelper.getNetworkHelper().getWDTVStatus());
        MediaScreen.waitFor(() -> padChild() == 0);
    }
}
