/*
 * Robolectric test of the photo content view. It browses from the photo folders down to one album
 * and opens that album's photos in the gesture window. It then checks the gallery, playing the
 * selected photo, play-all and the shared picture file. setUp opens a new MediaScreen for the test
 * and tearDown closes it if it was created.
 */
package com.selrovik.wdremote.localmedia.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.localmedia.dlna.LocalMediaBrowserBuilder;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.ui.activity.MediaScreen;
import com.selrovik.wdremote.ui.widget.ImageGallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoContentViewTest {
    private MediaScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = new MediaScreen();
        screen.open();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.close();
        }
    }

    @Test
    public void theGalleryShowsThePhotosTheSelectedOnePlaysPlayAllPlaysThemAllAndShareSendsThePicture() throws Exception {
        // There are two levels of browsing: the Photo group gives its albums, and the Holiday
        // album gives the photos passed to the window.
        List<WDMediaItem> groups = screen.items("Photo", "Folders");
        WDMediaItem photo = MediaScreen.named(groups, "Photo");
        List<WDMediaItem> albums = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).startFolderBrowsing(photo, 0, 30);
        WDMediaItem holiday = MediaScreen.named(albums, "Holiday");
        List<WDMediaItem> photos = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).startFolderBrowsing(holiday, 0, 30);

        // The first photo is passed as the one to show, along with the album, the photo count and
        // the full list.
        screen.activity.playPhotoInGuestureWindow(holiday, photos.size(), photos.get(0), photos, null, 0);
        MediaScreen.waitFor(() -> screen.shown(R.id.photo_content_view));
        // Child 3 of the gesture flipper is the photo content view.
        assertEquals(3, ((ViewFlipper) screen.activity.findViewById(R.id.gesture_media_flipper)).getDisplayedChild());
        MediaScreen.waitFor(() -> "beach".equals(MediaScreen.playing().getmTitle()));
        ImageGallery gallery = (ImageGallery) screen.activity.findViewById(R.id.photo_gallery);
        // The album holds two photos, beach and dunes, in that order.
        assertEquals(2, gallery.getCount());

        // Selecting index 1 with animation is enough to make dunes the playing item and to update
        // the name label.
        gallery.setSelection(1, true);
        MediaScreen.waitFor(() -> "dunes".equals(MediaScreen.playing().getmTitle())
                && "dunes".equals(((TextView) screen.activity.findViewById(R.id.photo_content_name)).getText().toString()));
        // Its picture is in (the share below sends it) before play-all drops the downloads still waiting.
        MediaScreen.waitFor(() -> WDRemoteState.getmCurrentModel().getPoster() != null);

        screen.posted();
        screen.activity.findViewById(R.id.photo_content_play_all).performClick();
        // Play-all sends one body that names both of the album's photo paths.
        MediaScreen.waitFor(() -> screen.posted().stream().anyMatch(b -> b.contains("Holiday/beach.png") && b.contains("Holiday/dunes.png")));
        // After play-all, playback returns to the album's first photo.
        MediaScreen.waitFor(() -> "beach".equals(MediaScreen.playing().getmTitle()));

        screen.activity.findViewById(R.id.photo_content_share).performClick();
        Intent chooser = null;
        // Up to 200 polls 25 ms apart, about 5 s. A null chooser means the share never started an
        // activity.
        for (int i = 0; i < 200 && chooser == null; i++) {
            MediaScreen.settle(25);
            chooser = shadowOf(screen.app).getNextStartedActivity();
        }
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject names dunes, the photo whose poster was waited for, and not beach, which
        // play-all started.
        assertEquals("Photo: dunes", share.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The EXTRA_STREAM uri points at a file on disk that is not empty.
        assertTrue(new File(picture.getPath()).length() > 0);
    }
}
