/*
 * Starts the device and the metadata service, connects the main screen, selects the USB drive and
 * calls buildMetadataForAllVideos. The call returns before the cache is filled, so the test first
 * sees an empty entry for a movie. It then polls until the show it waits for is cached, and checks
 * the IDs and metadata types of three videos.
 */
package com.selrovik.wdremote.localmedia.handler;

import static org.junit.Assert.assertEquals;

import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.core.impl.DataBaseAgent;
import com.selrovik.wdremote.metadata.model.MovieDBSearchData;
import com.selrovik.wdremote.ui.activity.ConnectedMainScreen;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.vendorimpl.alpha.USBWDLocalDevice;

import host.DeviceStandIn;
import host.MetadataStandIn;
import host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetadataBuilderTest {

    @Test
    public void fillsTheMetadataCacheForEveryVideoOfTheDriveInTheBackground() throws Exception {
        Start.host(RuntimeEnvironment.getApplication());
        DeviceStandIn device = new DeviceStandIn().start();
        MetadataStandIn metadata = new MetadataStandIn().start();
        try {
            // The app's metadata settings are pointed at the local service's port before the main
            // screen opens.
            MetadataStandIn.applySettings(metadata.getPort());
            MainControlActivity activity = ConnectedMainScreen.open();
            DataBaseAgent db = activity.getDataBaseAgent();
            USBWDLocalDevice drive = new USBWDLocalDevice("usb://Sample Disk", "usb:Sample Disk",
                    USBWDLocalDevice.SOURCE_TYPE_USB);
            // The drive is made the selected device before the build starts.
            WDRemoteState.setSelectedDevice(drive);

            MetadataBuilder.getInstance().buildMetadataForAllVideos(activity, drive, null);
            // Right after the call returns, the movie has no cached entry yet, which the empty
            // original title shows.
            assertEquals("", db.getSearchData("The Night Train").getmOriginalTitle());

            // Polls every 100 ms for up to 400 tries, about 40 seconds, and stops as soon as the
            // show's entry has an original title; the assertions after it then read all three
            // entries.
            for (int i = 0; i < 400 && db.getSearchData("Garden Hour s01e02").getmOriginalTitle().isEmpty(); i++) {
                Thread.sleep(100);
            }
            MovieDBSearchData movie = db.getSearchData("The Night Train");
            assertEquals(MovieDBSearchData.MOVIE_DB_METADATA_TYPE, movie.getmMetadataType());
            // The movies get IDs from the movie catalogue and the show gets one from the TV
            // service, as their metadata types show.
            assertEquals(7101, movie.getmMovieID());
            assertEquals(7102, db.getSearchData("Harbour Lights").getmMovieID());
            MovieDBSearchData show = db.getSearchData("Garden Hour s01e02");
            assertEquals(MovieDBSearchData.TV_DB_METADATA_TYPE, show.getmMetadataType());
            assertEquals(81001, show.getmMovieID());
        } finally {
            // Both services stop in finally, so they are shut down even if an assertion fails.
            metadata.stop();
            device.stop();
        }
    }
}
