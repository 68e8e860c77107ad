/*
 * Each test starts a fresh DeviceStandIn before connecting and stops it afterwards, while
 * NetworkHelper is one shared helper. The tests cover the drive list and the library status,
 * paging through a folder of 34 photos, and keyword search. The search test also checks the exact
 * JSON body sent for a keyword with special characters.
 */
package com.selrovik.wdremote.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.status.model.MediaDB;
import com.selrovik.wdremote.ui.activity.ConnectedMainScreen;
import com.selrovik.wdremote.vendorimpl.alpha.USBWDDrive;
import com.selrovik.wdremote.vendorimpl.alpha.USBWDLocalDevice;
import com.selrovik.wdremote.vendorimpl.alpha.USBWDMediaItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import host.DeviceStandIn;
import host.Start;

/**
 * The media library's requests as the browsers send them to the connected player (the main
 * screen's URL), and their replies parsed into the app's models.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryRequestsTest {

    /**
     * This is the library name the device reports for the USB drive, and also the path prefix for
     * folders and searches.
     */
    private static final String DISK = "usb://Sample Disk";

    /**
     * Every request in these tests goes through the helper obtained from getNetworkHelper.
     */
    private final NetworkHelper helper = NetworkHelper.getNetworkHelper();
    private DeviceStandIn device;

    /**
     * The order matters: the host starts first, then the device, so the device is already running
     * when the main screen opens.
     */
    @Before
    public void connect() throws Exception {
        Start.host(RuntimeEnvironment.getApplication());
        device = new DeviceStandIn().start();
        ConnectedMainScreen.open();
    }

    @After
    public void stopDevice() {
        device.stop();
    }

    /**
     * Titles reduce a page or a result list to one string that can be compared in a single
     * assertion.
     */
    private static List<String> titles(List<WDMediaItem> items) {
        List<String> titles = new ArrayList<String>();
        for (WDMediaItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void drivesAndTheMediaDbStatusAreParsedIntoTheirModels() throws Exception {
        Map<String, USBWDDrive> drives = helper.getUSBDrives();
        // The keys go through a TreeSet so the comparison does not depend on the map's iteration
        // order.
        assertEquals("[smb://Home Share, usb://Sample Disk]", new TreeSet<String>(drives.keySet()).toString());
        assertEquals("usb://Sample Disk", drives.get(DISK).getM_libraryName());
        assertEquals(USBWDLocalDevice.SOURCE_TYPE_USB, drives.get(DISK).getSourceType());
        assertEquals(USBWDLocalDevice.SOURCE_TYPE_SMB, drives.get("smb://Home Share").getSourceType());

        MediaDB status = helper.getWDTVMediaStatus().getStatus();
        assertEquals("9", status.getmMediaStatusId());
        assertEquals("Idle", status.getmMediaStatusDesc());
        assertEquals("Auto", status.getmMediaStatusGetContentInfo());
        device.setLibraryBuilding(true);
        // After setLibraryBuilding(true) the device reports a different status, and the ID goes
        // from 9 to 1.
        assertEquals("1", helper.getWDTVMediaStatus().getStatus().getmMediaStatusId());
    }

    @Test
    public void aFolderIsListedPageByPageAndAPagePastItsEndIsEmpty() throws Exception {
        String path = DISK + "/Photo/Garden Walk";
        WDMediaItem folder = new USBWDMediaItem("Garden Walk", path, "", "folder", "Photo", 3, 0);
        // The start offset and page size are passed as strings. The first page holds 30 of the
        // folder's 34 entries, and the same call stores the total in the folder's item count.
        List<WDMediaItem> first = helper.getUSBFilesAndDirsFolders(folder, path, "Photo", "0", "30", false);
        assertEquals(30, first.size());
        assertEquals(34, folder.getItemCount());
        WDMediaItem photo = first.get(0);
        assertEquals("walk 01", photo.getTitle());
        assertFalse(photo.isDirectory());
        assertEquals(2, photo.getItemType());
        // The thumbnail URL ends with the file's path under /media/usb, with each space
        // percent-encoded as %20.
        assertTrue(photo.getThumbURL(), photo.getThumbURL().endsWith("/media/usb/Sample%20Disk/Photo/Garden%20Walk/walk%2001.png"));

        // Worked number: from offset 30 only entries 31 to 34 remain, so a page of 30 returns 4.
        assertEquals("[walk 31, walk 32, walk 33, walk 34]", titles(helper.getUSBFilesAndDirsFolders(folder, path, "Photo", "30", "30", false)).toString());
        // Offset 34 equals the item count, so nothing is left to return.
        assertTrue(helper.getUSBFilesAndDirsFolders(folder, path, "Photo", "34", "30", false).isEmpty());
    }

    @Test
    public void aSearchFindsTheLibrarysFilesByNameInTheCategoryAsked() throws Exception {
        WDMediaItem results = new USBWDMediaItem("", DISK, "", "folder", "", 0, 0);
        // Matching ignores case: the keyword harbour finds Harbour Lights.
        assertEquals("[Harbour Lights]", titles(helper.getUSBFilesSearchByKeywordAndCategory(results, DISK, "", "harbour", 0, 90)).toString());
        assertEquals("[garden, Garden Hour s01e02]", titles(helper.getUSBFilesSearchByKeywordAndCategory(results, DISK, "", "garden", 0, 90)).toString());
        // An empty category searches every category, while Video keeps only the video match.
        assertEquals("[Garden Hour s01e02]", titles(helper.getUSBFilesSearchByKeywordAndCategory(results, DISK, "Video", "garden", 0, 90)).toString());
        assertTrue(helper.getUSBFilesSearchByKeywordAndCategory(results, DISK, "", "zebra", 0, 90).isEmpty());
        // A dollar sign and a quote go out as typed, the quote escaped for JSON.
        assertTrue(helper.getUSBFilesSearchByKeywordAndCategory(results, DISK, "", "Ke$ha \"live\"", 0, 90).isEmpty());
        List<DeviceStandIn.Request> requests = device.getRequests();
        // The last recorded request is the search just sent. Its body holds the keyword with each
        // quote escaped as \" and the dollar sign left untouched.
        assertTrue(requests.get(requests.size() - 1).body.contains("\"keyword\":\"Ke$ha \\\"live\\\"\""));
    }
}
