/*
 * Robolectric test of the media screen's music popup. It builds a list with a folder first and
 * then one artist's tracks, and opens the popup at a chosen position. It checks the popup's titles
 * and track rows, that play starts at the chosen track, the pad list's pull-up footer, playing a
 * track tapped in the popup, and the share chooser. Each test gets a new MediaScreen that setUp
 * opens and tearDown closes, and all posted bodies and playing state are read from that screen.
 */
package com.selrovik.wdremote.localmedia.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.localmedia.dlna.LocalMediaBrowserBuilder;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.ui.activity.MediaScreen;
import com.selrovik.wdremote.ui.widget.pulltorefresh.PullToRefreshBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPopupWindowTest {
    /**
     * The harness for this test; the helpers and the test reach its activity, app, posted bodies
     * and shown views through it.
     */
    private MediaScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = new MediaScreen();
        // open must come before anything that reads items, activity or posted from the screen.
        screen.open();
    }

    @After
    public void tearDown() {
        // The null check keeps tearDown from throwing a second error when the MediaScreen
        // constructor itself failed in setUp.
        if (screen != null) {
            screen.close();
        }
    }

    /** An artist's folder as the carousel holds it: a folder beside the artist's tracks. */
    private List<WDMediaItem> folderAndTracks() {
        // The folder is added first, so every position below is shifted by one: position 0 is the
        // folder and the tracks start at 1.
        List<WDMediaItem> artists = screen.items("Music", "Artist");
        List<WDMediaItem> list = new ArrayList<>();
        list.add(MediaScreen.named(artists, "Paper Lanterns"));
        // The second artist's tracks come from startFolderBrowsing and are appended after the
        // folder.
        list.addAll(LocalMediaBrowserBuilder.getLocalMediaBrowser(null).startFolderBrowsing(MediaScreen.named(artists, "Blue Coast"), 0, 30));
        return list;
    }

    private Dialog popup(List<WDMediaItem> list, int position) {
        // The method is given the tapped item, the whole list, its index, the list's first item
        // (here the folder) and the list's size.
        screen.activity.playMusicInGuestureWindow(list.get(position), list, position, list.get(0), list.size());
        // Idling the main looper runs the posted work that shows the dialog, so getLatestDialog
        // returns the new popup and not an earlier one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(android.view.View root, int id) {
        // If the id is missing or is not a TextView, this throws and fails the test at the lookup.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "h900dp") // a pad tall enough for its track list to be pulled
    public void thePopupListsTheTracksPlayStartsAtTheTappedOneAndShareSendsIt() throws Exception {
        List<WDMediaItem> list = folderAndTracks();
        // Pins the order that the positions below depend on: index 2 is the last track.
        assertEquals("[Paper Lanterns, Low Clouds, Morning Tide]", list.stream().map(WDMediaItem::getTitle).toList().toString());

        // Opened at the last track, which the list with the folder counts as the third.
        Dialog dialog = popup(list, 2);
        assertTrue(dialog.isShowing());
        // The rows live in the ListView inside the popup's pull-to-refresh container, so
        // android.R.id.list is looked up within it.
        ListView tracks = (ListView) dialog.findViewById(R.id.music_popup_album_list_view).findViewById(android.R.id.list);
        // The wait lets the track rows load before they are counted.
        MediaScreen.settle(300);
        assertEquals(3, tracks.getCount()); // the pull-to-refresh header and two tracks
        assertEquals("Harbour Songs", text(dialog.getWindow().getDecorView(), R.id.content_name));
        assertEquals("Blue Coast", text(dialog.getWindow().getDecorView(), R.id.artist_name_txt));
        // Child 2 is the second track, because child 0 is the header.
        assertEquals("Morning Tide", text(tracks.getChildAt(2), R.id.album_title));
        dialog.findViewById(R.id.play_music).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // the drive's track goes as the player's own content (1500), not a DLNA server's
        MediaScreen.waitFor(() -> screen.posted().stream().anyMatch(b -> b.startsWith("{\"service\":{\"id\":1500") && b.contains("\"index\":2")));
        MediaScreen.waitFor(() -> "Morning Tide".equals(MediaScreen.playing().getmTitle()));
        MediaScreen.waitFor(() -> screen.shown(R.id.music_content_view));
        // After play, the gesture flipper shows its child 2, the music content view checked by
        // shown just above.
        assertEquals(2, ((ViewFlipper) screen.activity.findViewById(R.id.gesture_media_flipper)).getDisplayedChild());
        assertEquals("Morning Tide", ((TextView) screen.activity.findViewById(R.id.music_content_name)).getText().toString());

        // The pad's track list pulled up past its end, with no more tracks: its indicator closes.
        PullToRefreshBase<?> padList = (PullToRefreshBase<?>) screen.activity.findViewById(R.id.music_album_list_view);
        ListView padTracks = (ListView) padList.getRefreshableView();
        // Selecting the last row puts the list at its end, so the pull below goes past it.
        padTracks.setSelection(padTracks.getCount() - 1);
        MediaScreen.settle(300);
        int[] at = new int[2];
        padList.getLocationInWindow(at);
        float x = at[0] + padList.getWidth() / 2f;
        // The touch starts at the list's horizontal centre and 5 px above its bottom edge, so it
        // lands inside the list.
        float y = at[1] + padList.getHeight() - 5;
        long t = SystemClock.uptimeMillis();
        View root = padList.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // There are ten moves, 20 ms apart and 25 px higher each time, so the finger rises 250 px
        // over 200 ms. The up event at t+220 ends at y-250.
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - 25 * i, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y - 250, 0));
        // A positive scrollY means the container has shifted to bring its footer into view.
        assertTrue("the footer in sight while it loads", padList.getScrollY() > 0);
        // The next page is asked for at offset 2, just past the two tracks already loaded.
        MediaScreen.waitFor(() -> screen.posted().stream().anyMatch(b -> b.contains("\"offset\":2,")));
        MediaScreen.settle(500);
        // No further tracks come back, so the footer closes and scrollY returns to 0.
        assertEquals(0, padList.getScrollY());

        // A track tapped in the popup plays from there.
        dialog = popup(list, 2);
        tracks = (ListView) dialog.findViewById(R.id.music_popup_album_list_view).findViewById(android.R.id.list);
        MediaScreen.settle(300);
        // Row 1 is the first track after the header.
        tracks.performItemClick(tracks.getChildAt(1), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        MediaScreen.waitFor(() -> screen.posted().stream().anyMatch(b -> b.startsWith("{\"service\":{\"id\":1500")));
        MediaScreen.waitFor(() -> "Low Clouds".equals(MediaScreen.playing().getmTitle()));
        assertEquals("Low Clouds", ((TextView) screen.activity.findViewById(R.id.music_content_name)).getText().toString());

        // Share, from the pad's music view: the system's chooser gets the track's share.
        screen.activity.findViewById(R.id.music_content_share).performClick();
        Intent chooser = null;
        // Up to 100 polls 25 ms apart, about 2.5 s. If no activity was started, chooser stays null
        // and the next line throws.
        for (int i = 0; i < 100 && chooser == null; i++) {
            MediaScreen.settle(25);
            chooser = shadowOf(screen.app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_SEND intent inside it as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Music: Low Clouds", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
