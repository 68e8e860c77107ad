package com.selrovik.wdremote.localmedia.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.WdRemoteApplication;
import com.selrovik.wdremote.ipscanner.WDTVLocalDevice;
import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.dlna.LocalDMSScanner;
import com.selrovik.wdremote.localmedia.dlna.LocalMediaBrowserBuilder;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.util.PrefStorage;
import com.selrovik.wdremote.localmedia.util.Utilities;
import com.selrovik.wdremote.metadata.MetadataInstanceFactory;
import com.selrovik.wdremote.metadata.model.MovieDBSearchData;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.service.ScanDLNAService;
import com.selrovik.wdremote.status.MediaStatusGrabber;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.widget.Navigation;
import com.selrovik.wdremote.ui.widget.pulltorefresh.PullToRefreshBase;
import com.selrovik.wdremote.ui.widget.pulltorefresh.PullToRefreshGallery;
import com.selrovik.wdremote.vendorimpl.alpha.USBWDLocalDevice;
import com.selrovik.wdremote.vendorimpl.alpha.USBWDMediaDriveGrabber;

import host.DeviceStandIn;
import host.MetadataStandIn;
import host.Start;
import host.TwonkyStandIn;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/**
 * The media drawer's jobs from the start of the main screen, connected to the player's stand-in
 * with connected media on: its drives (and, for DLNA, the SDK stand-in's media server) as sources,
 * the tabs, carousels, grids, search and clear cache.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaDrawerTest {
    private static final String PLAYER = "http://127.0.0.1:3388/cgi-bin/toServerValue.cgi";
    /**
     * The drive id the tests choose and expect in posted paths; the saved choice is keyed by it.
     */
    private static final String DISK = "usb://Sample Disk";

    private WdRemoteApplication app;
    private DeviceStandIn device;
    private MetadataStandIn metadata;
    private ServiceController<ScanDLNAService> dlna;
    private ActivityController<MainControlActivity> controller;
    private MainControlActivity activity;
    private int seen;

    @Before
    public void setUp() throws Exception {
        Start.host(RuntimeEnvironment.getApplication());
        app = WdRemoteApplication.getInstance();
        app.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.acceptedA08-1", true).commit();
        // Each first-run flag is recorded before the activity is built.
        for (String first : new String[] { PrefStorage.FIRST_START, PrefStorage.FIRST_GESTURE, PrefStorage.FIRST_MEDIA }) {
            PrefStorage.updateFirstStatus(app, first);
        }
        device = new DeviceStandIn().start();
        metadata = new MetadataStandIn().start();
        MetadataStandIn.applySettings(metadata.getPort());
        // Clears the singletons left by the previous test in this shared process.
        newProcess();
        WDRemoteState.setShowConnectedMedia(true);
    }

    @After
    public void tearDown() {
        // Null when a test never called start(); dlna is set only by the DLNA test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (dlna != null) {
            dlna.destroy();
        }
        MediaStatusGrabber.getInstance().stop();
        // A metadata pass still asleep finds no source when it wakes.
        WDRemoteState.setSelectedDevice(null);
        WDRemoteState.setShowConnectedMedia(false);
        // Removes the DLNA network property so later tests do not see it.
        System.clearProperty(TwonkyStandIn.NETWORK);
        metadata.stop();
        device.stop();
    }

    /** The pollers of the last test end before other tests count what the player is sent. */
    @AfterClass
    public static void letTheLastPollsEnd() throws InterruptedException {
        Thread.sleep(5000);
    }

    /**
     * The media layer as a new process of the app has it, its singletons not yet made (the host
     * runs every test in one process).
     */
    private static void newProcess() throws Exception {
        USBWDMediaDriveGrabber.stopDriveGrabber();
        Thread poller = (Thread) field(USBWDMediaDriveGrabber.class, "mRunner").get(null);
        if (poller != null) {
            poller.interrupt();
            poller.join(5000);
        }
        USBWDMediaDriveGrabber.clearCurrentMediaDrives();
        // With these statics set to null, the next getInstance calls find no instance, as in a new
        // process.
        field(USBWDMediaDriveGrabber.class, "mLibGrabber").set(null, null);
        field(LocalMediaController.class, "instance").set(null, null);
        field(LocalDMSScanner.class, "instance").set(null, null);
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on that class. get(null) and set(null, …)
        // work because these fields are static.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The main screen connected to the player, its media button shown. */
    private void start() throws InterruptedException {
        // The cached player carries the current Wi-Fi SSID, the same network used as the prefix of
        // the saved source key.
        app.setCachedSelectedDevice(new WDTVLocalDevice(PLAYER, "WD TV Live", "Living room", app.getNetworkAgent().getWifiSsid()));
        controller = Robolectric.buildActivity(MainControlActivity.class).setup();
        activity = controller.get();
        // setup() takes the activity through create, start and resume; the wait then covers the
        // connection made off the main thread.
        waitFor(() -> activity.getConnectState() && shown(activity.findViewById(R.id.button_drop_down)));
    }

    /** The app ended and started again: a new process and main screen. */
    private void restart() throws Exception {
        controller.pause().stop().destroy();
        // The cached device is reset along with the singletons, so the restart repeats device and
        // source discovery.
        app.resetCachedDevice();
        newProcess();
        start();
    }

    /** The main screen with the player's disk as the source chosen before on this network. */
    private void startOnTheDisk() throws InterruptedException {
        // The saved source key has the form "ssid|deviceId", the form the first test reads back
        // from getDMSUUID.
        PrefStorage.setDMSUUID(app, Utilities.getSSIDString(app) + "|" + DISK);
        start();
        waitFor(() -> current() != null && current().getDeviceID().equals(DISK));
        openDrawer();
    }

    private void openDrawer() throws InterruptedException {
        click(R.id.button_drop_down);
        settle(600);
        assertTrue(activity.isMediaViewOpened());
    }

    private static LocalDevice current() {
        return LocalMediaController.getInstance().getCurrentDMS();
    }

    private static List<LocalDevice> sources() {
        try {
            // The checked exception is wrapped so the waitFor lambdas can call this.
            return LocalDMSScanner.getInstance(null, null).getDMSList();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app's threads and the main looper run for a while. */
    private static void settle(long ms) throws InterruptedException {
        // The real sleep lets background threads run. idleFor moves the main looper's clock by the
        // same 25 ms so delayed posts fire. For example, settle(600) is 24 steps.
        for (long t = 0; t < ms; t += 25) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        // The condition is checked once before any settling, then up to 400 × 25 ms = 10 s more.
        // If it is never met, the test fails.
        for (int i = 0; i < 400 && !met; i++) {
            settle(25);
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    private static boolean shown(View v) {
        return v != null && v.isShown();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs on the looper whatever the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bodies posted to the player since the last call. */
    private List<String> posted() {
        List<String> bodies = new ArrayList<String>();
        List<DeviceStandIn.Request> requests = device.getRequests();
        // Only requests after seen are read, and only those to CGI_PATH are kept. seen still moves
        // past the skipped ones.
        for (DeviceStandIn.Request r : requests.subList(seen, requests.size())) {
            if (r.path.equals(DeviceStandIn.CGI_PATH)) {
                bodies.add(r.body);
            }
        }
        seen = requests.size();
        return bodies;
    }

    private static boolean any(List<String> bodies, String part) {
        return bodies.stream().anyMatch(body -> body.contains(part));
    }

    /** A finger's tap on the view (the drawer takes the touches over the main screen). */
    private static void tap(View v) throws InterruptedException {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre of the view in window coordinates. Sending the events to the root lets the
        // drawer's touch handling see them as a real tap would.
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(Start.event(down, down, MotionEvent.ACTION_DOWN, 1, x, y));
        v.getRootView().dispatchTouchEvent(Start.event(down, down + 50, MotionEvent.ACTION_UP, 1, x, y));
        settle(100);
    }

    /** A finger pulling the view slowly on past its end, up or (a carousel) to the left, and let go. */
    private static void pull(PullToRefreshBase<?> view, boolean sideways) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(Start.event(down, down, MotionEvent.ACTION_DOWN, 1, x, y));
        for (int i = 1; i <= 40; i++) {
            // 40 moves 20 ms apart, 5 px each, give 200 px over 800 ms. The release at 900 ms sits
            // at that same 200 px offset.
            root.dispatchTouchEvent(Start.event(down, down + 20 * i, MotionEvent.ACTION_MOVE, 1, sideways ? x - 5 * i : x, sideways ? y : y - 5 * i));
        }
        root.dispatchTouchEvent(Start.event(down, down + 900, MotionEvent.ACTION_UP, 1, sideways ? x - 200 : x, sideways ? y : y - 200));
        settle(300);
    }

    private static <T> List<T> find(View v, Class<T> type, List<T> into) {
        // Only shown views are collected, so views of hidden tabs are left out. Children are
        // visited depth-first in order.
        if (type.isInstance(v) && v.isShown()) {
            into.add(type.cast(v));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            find(((ViewGroup) v).getChildAt(i), type, into);
        }
        return into;
    }

    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : find(v, TextView.class, new ArrayList<TextView>())) {
            sb.append(t.getText());
        }
        return sb.toString();
    }

    private static List<String> titles(Adapter adapter) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            WDMediaItem item = (WDMediaItem) adapter.getItem(i);
            // A "/" after a title marks a folder, e.g. "Video/".
            titles.add(item.getTitle() + (item.isDirectory() ? "/" : ""));
        }
        return titles;
    }

    /** The carousels and grids a tab's panel shows: each one's breadcrumb and its items (a folder with "/"). */
    private List<String> panel(int id) {
        List<String> shown = new ArrayList<String>();
        for (PullToRefreshBase<?> strip : find(activity.findViewById(id), PullToRefreshBase.class, new ArrayList<PullToRefreshBase>())) {
            View box = (View) strip.getParent();
            // A gallery sits one level deeper than a grid, so its breadcrumb box is its
            // grandparent. Each entry reads as breadcrumb, a space, then titles, e.g. "Folders
            // [Video/]".
            box = strip instanceof PullToRefreshGallery ? (View) box.getParent() : box;
            Adapter adapter = (Adapter) (strip instanceof PullToRefreshGallery ? ((PullToRefreshGallery) strip).getRefreshableView().getAdapter()
                    : ((GridView) strip.getRefreshableView()).getAdapter());
            shown.add(text(find(box, Navigation.class, new ArrayList<Navigation>()).get(0)) + " " + titles(adapter));
        }
        return shown;
    }

    /** The carousel or grid of a tab's panel whose breadcrumb ends with the folder's name. */
    private PullToRefreshBase<?> strip(int panel, String folder) {
        for (PullToRefreshBase<?> strip : find(activity.findViewById(panel), PullToRefreshBase.class, new ArrayList<PullToRefreshBase>())) {
            View box = strip instanceof PullToRefreshGallery ? (View) strip.getParent().getParent() : (View) strip.getParent();
            // Matches on the end of the breadcrumb, so "Video" finds "Folders  /  Video".
            if (text(find(box, Navigation.class, new ArrayList<Navigation>()).get(0)).endsWith(folder)) {
                return strip;
            }
        }
        throw new AssertionError("no " + folder + " in " + panel(panel));
    }

    /** A tap on the item of that title in the carousel or grid. */
    private void open(PullToRefreshBase<?> strip, String title) throws InterruptedException {
        for (TextView t : find(strip, TextView.class, new ArrayList<TextView>())) {
            if (t.getText().toString().equals(title)) {
                // The title's parent, the item's cell, is what takes the tap.
                tap((View) t.getParent());
                return;
            }
        }
        throw new AssertionError("no " + title + " shown");
    }

    private static AlertDialog dialog() {
        // The most recent dialog, which may already be dismissed, so tests check isShowing.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void drivesAppearTheFirstIsChosenAnotherFromTheSettingsTabAndItIsKeptForTheNetwork() throws Exception {
        start();
        // With two sources found and none saved, the first in the list is chosen and saved under
        // the current SSID.
        waitFor(() -> sources().size() == 2 && current() != null);
        assertEquals(sources().get(0), current());
        String ssid = Utilities.getSSIDString(app);
        assertEquals(ssid + "|" + current().getDeviceID(), PrefStorage.getDMSUUID(app));

        openDrawer();
        click(R.id.setting_tab);
        // The settings tab opens a popup whose content is the source list.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        settle(100);
        assertEquals(2, list.getCount());
        // each listed under the player's name and its own
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.device_name_dms)).getText().toString());
        }
        assertEquals(new TreeSet<String>(List.of("Living room/Home Share", "Living room/Sample Disk")), new TreeSet<String>(names));
        // The list order is not fixed, so the disk's position is looked up.
        int disk = ((LocalDevice) list.getItemAtPosition(0)).getDeviceID().equals(DISK) ? 0 : 1;
        // Consumes earlier bodies so only those after the pick are searched.
        posted();
        list.performItemClick(list.getChildAt(disk), disk, 0);
        waitFor(() -> current().getDeviceID().equals(DISK));
        waitFor(() -> "Living room/Sample Disk".equals(((TextView) activity.findViewById(R.id.selected_device)).getText().toString()));
        // The media-db status is asked, then the library browsed.
        List<String> bodies = new ArrayList<String>();
        // Bodies are gathered across polls because posted() consumes them. The library request
        // must come after the media-db status request.
        waitFor(() -> {
            bodies.addAll(posted());
            int status = bodies.indexOf("{\"status\":{\"media_db\":\"\"}}");
            return status >= 0 && any(bodies.subList(status, bodies.size()), "\"library\":\"" + DISK + "\"");
        });
        // The disk's type here is 11. In the next test it is 12 while the library is building, and
        // it changes to 11 once the library is done.
        assertEquals(11, current().getDeviceType());
        assertEquals(ssid + "|" + DISK, PrefStorage.getDMSUUID(app));

        // A later start on this network chooses the disk again, whichever drive is found first.
        restart();
        waitFor(() -> current() != null && current().getDeviceID().equals(DISK) && current().getDeviceType() == 11);
        // On another network the choice is not taken: nothing is chosen.
        PrefStorage.setDMSUUID(app, "\"OtherNet\"|" + DISK);
        restart();
        waitFor(() -> sources().size() == 2);
        // Gives a late choice a full second to appear before asserting that there is none.
        settle(1000);
        assertNull(current());
    }

    @Test
    public void aLibraryStillBuildingIsBrowsedByFolderUntilItIsDone() throws Exception {
        device.setLibraryBuilding(true);
        startOnTheDisk();
        assertEquals(12, current().getDeviceType());
        // While building, the tab shows only a folder view, and the player is sent a "list"
        // request for the disk's path.
        waitFor(() -> panel(R.id.videoTab).equals(List.of("Folder [Video/]")));
        assertTrue(any(posted(), "{\"list\":{\"path\":\"" + DISK + "\""));

        // Picked from the settings tab, the player says when its library is done.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        click(R.id.setting_tab);
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        settle(100);
        int disk = ((LocalDevice) list.getItemAtPosition(0)).getDeviceID().equals(DISK) ? 0 : 1;
        list.performItemClick(list.getChildAt(disk), disk, 0);
        waitFor(() -> dialog() != null && dialog().isShowing());
        // Picking a building library shows the compiling message.
        assertEquals(activity.getString(R.string.compiling_message), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Picked again while the player is still asked: one poll goes on, and it still tells.
        click(R.id.setting_tab);
        list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        settle(100);
        list.performItemClick(list.getChildAt(disk), disk, 0);
        waitFor(() -> dialog() != null && dialog().isShowing());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two picks start exactly one new MediaStatusGrabber thread.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("MediaStatusGrabber") && !before.contains(t)).count());
        device.setLibraryBuilding(false);
        waitFor(() -> dialog().isShowing() && activity.getString(R.string.compiling_completed__message).equals(shadowOf(dialog()).getMessage().toString()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After that dialog, the disk becomes type 11, and the tab rebuilds with both the All
        // Videos and Folders carousels.
        waitFor(() -> current().getDeviceType() == 11 && panel(R.id.videoTab).size() == 2);
        assertEquals(List.of("All Videos [Harbour Lights, The Night Train, Garden Hour s01e02]", "Folders [Video/]"), panel(R.id.videoTab));
    }

    @Test
    public void tabsShowTheirRootCategoriesAndFoldersBrowseInCarouselsAndGridsWithThumbnailsAndPaging() throws Exception {
        startOnTheDisk();
        assertEquals(11, current().getDeviceType());
        waitFor(() -> panel(R.id.videoTab).size() == 2);
        assertEquals(List.of("All Videos [Harbour Lights, The Night Train, Garden Hour s01e02]", "Folders [Video/]"), panel(R.id.videoTab));

        // Into a folder and back by its breadcrumb.
        open(strip(R.id.videoTab, "Folders"), "Video");
        // Opening a folder replaces the Folders strip's items with its contents and adds to its
        // breadcrumb.
        waitFor(() -> panel(R.id.videoTab).get(1).equals("Folders  /  Video [Movies/, Shows/]"));
        TextView root = find(find((View) strip(R.id.videoTab, "Video").getParent().getParent(), Navigation.class, new ArrayList<Navigation>()).get(0),
                TextView.class, new ArrayList<TextView>()).get(0);
        long t = SystemClock.uptimeMillis();
        // The events are local to the breadcrumb's first text, so tapping its root returns to the
        // top folder.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> panel(R.id.videoTab).get(1).equals("Folders [Video/]"));

        click(R.id.music_tab);
        waitFor(() -> panel(R.id.musicTab).size() == 2);
        assertEquals(List.of("Artist [Blue Coast/, Paper Lanterns/]", "Album [Harbour Songs/, Night Market/]"), panel(R.id.musicTab));

        click(R.id.photo_tab);
        waitFor(() -> panel(R.id.photoTab).size() == 2);
        open(strip(R.id.photoTab, "Folders"), "Photo");
        waitFor(() -> panel(R.id.photoTab).get(1).endsWith("[Garden Walk/, Holiday/, Home/]"));
        open(strip(R.id.photoTab, "Photo"), "Garden Walk");
        waitFor(() -> panel(R.id.photoTab).get(1).endsWith("Garden Walk [walk 01, walk 02, walk 03, walk 04, walk 05, walk 06, walk 07, walk 08, walk 09, walk 10, "
                + "walk 11, walk 12, walk 13, walk 14, walk 15, walk 16, walk 17, walk 18, walk 19, walk 20, walk 21, walk 22, walk 23, walk 24, walk 25, walk 26, "
                + "walk 27, walk 28, walk 29, walk 30]"));
        // A photo is its own thumbnail.
        ImageView first = (ImageView) find(strip(R.id.photoTab, "Garden Walk"), ImageView.class, new ArrayList<ImageView>()).get(0);
        // The thumbnail is decoded from the photo itself; a bitmap 64 wide shows the image has
        // loaded.
        waitFor(() -> first.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth() == 64);

        // "See all": the folder as a grid, a page of 30, then the rest pulled up, then nothing more.
        View more = find((View) strip(R.id.photoTab, "Garden Walk").getParent().getParent(), TextView.class, new ArrayList<TextView>()).stream()
                .filter(v -> v.getId() == R.id.tab_carousel_more).findFirst().get();
        // "See all" opens the folder as a grid holding the first page of 30.
        more.performClick();
        settle(600);
        waitFor(() -> panel(R.id.photoTabSeeAll).size() == 1 && panel(R.id.photoTabSeeAll).get(0).contains("walk 30]"));
        PullToRefreshBase<?> grid = strip(R.id.photoTabSeeAll, "Garden Walk");
        assertEquals(30, ((GridView) grid.getRefreshableView()).getCount());
        ((GridView) grid.getRefreshableView()).setSelection(29);
        settle(300);
        posted();
        pull(grid, false);
        // The folder holds 34 photos, so the second page (offset 30, limit 30) adds the remaining
        // 4.
        waitFor(() -> ((GridView) grid.getRefreshableView()).getCount() == 34);
        assertTrue(any(posted(), "\"offset\":30, \"limit\":30, \"path\":\"" + DISK + "/Photo/Garden Walk\""));
        ((GridView) grid.getRefreshableView()).setSelection(33);
        settle(300);
        pull(grid, false);
        // A further pull asks from offset 34, gets nothing, and the count stays at 34.
        waitFor(() -> any(posted(), "\"offset\":34"));
        settle(300);
        assertEquals(34, ((GridView) grid.getRefreshableView()).getCount());

        click(R.id.navigation_back_button);
        settle(600);
        assertFalse(shown(activity.findViewById(R.id.photoTabSeeAll)));
    }

    @Test
    public void theSearchTabFindsItemsByNameOrSaysNothingWasFound() throws Exception {
        startOnTheDisk();
        click(R.id.search_tab);
        EditText box = (EditText) activity.findViewById(R.id.local_search_info_text);
        GridView results = (GridView) activity.findViewById(R.id.local_search_results);
        box.setText("harbour");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search posts the box's text and shows only the matching item.
        waitFor(() -> results.getCount() == 1 && shown(results));
        assertEquals(List.of("Harbour Lights"), titles(results.getAdapter()));
        assertFalse(shown(activity.findViewById(R.id.no_result_text)));

        box.setText("zebra");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // No match shows the no-result text and leaves the grid empty.
        waitFor(() -> shown(activity.findViewById(R.id.no_result_text)));
        assertEquals(0, results.getCount());
    }

    @Test
    public void aMediaServerFoundByDlnaBrowsesAndSearchesTheSameWay() throws Exception {
        System.setProperty(TwonkyStandIn.NETWORK, "stubs/dlna");
        dlna = Robolectric.buildService(ScanDLNAService.class).create();
        waitFor(() -> !sources().isEmpty());
        start();
        // The DLNA server comes up as type 10 and is chosen without any saved key.
        waitFor(() -> current() != null && current().getDeviceType() == 10);
        assertEquals("Home Media Server", current().getName());
        openDrawer();
        // An empty folder (Trailers) has no carousel.
        waitFor(() -> panel(R.id.videoTab).size() == 2);
        assertEquals(List.of("Movies [Harbour Lights, The Night Train]", "Shows [Garden Hour]"), panel(R.id.videoTab));
        click(R.id.music_tab);
        waitFor(() -> panel(R.id.musicTab).size() == 2);
        assertEquals(List.of("Harbour Songs [Low Clouds, Morning Tide, Salt Air]", "Night Market [Candle Walk]"), panel(R.id.musicTab));
        // One folder is shown as a grid.
        click(R.id.photo_tab);
        waitFor(() -> panel(R.id.photoTab).equals(List.of("Holiday [beach, dunes]")));

        click(R.id.search_tab);
        EditText box = (EditText) activity.findViewById(R.id.local_search_info_text);
        GridView results = (GridView) activity.findViewById(R.id.local_search_results);
        box.setText("harbour");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> results.getCount() == 2);
        // (in the order the server's results come)
        int songs = titles(results.getAdapter()).indexOf("Harbour Songs/");
        assertEquals(List.of("Harbour Lights", "Harbour Songs/"), titles(results.getAdapter()).stream().sorted().toList());
        settle(100);
        // Opening a folder result lists its items in the same grid, and shows a back button and
        // the folder's name.
        results.performItemClick(results.getChildAt(songs), songs, songs);
        waitFor(() -> shown(activity.findViewById(R.id.local_search_info_back)));
        assertEquals(List.of("Low Clouds", "Morning Tide", "Salt Air"), titles(results.getAdapter()));
        assertEquals("Harbour Songs", text(activity.findViewById(R.id.search_navigation)));
        click(R.id.local_search_info_back);
        // Back restores the two results and the search box.
        waitFor(() -> results.getCount() == 2 && shown(activity.findViewById(R.id.local_search_info_text)));
    }

    @Test
    public void clearCacheAsksThenEmptiesTheMetadataCacheAndRefreshesTheTabs() throws Exception {
        startOnTheDisk();
        waitFor(() -> panel(R.id.videoTab).size() == 2);
        MovieDBSearchData movie = new MovieDBSearchData();
        movie.setmTitle("The Night Train");
        MetadataInstanceFactory.getMetaData(movie, DISK + "/Video/Movies/The Night Train.mkv", null, activity);
        waitFor(() -> activity.getDataBaseAgent().getSearchData("The Night Train").getmMovieID() == 7101);

        // The settings icon asks before clearing, with the clear-cache message.
        click(R.id.setting_tab_icon);
        assertEquals(activity.getString(R.string.clear_cache_message), shadowOf(dialog()).getMessage().toString());
        // Consumes earlier bodies so that the rebuild request below is seen fresh.
        posted();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The movie's record is emptied: no original title and a movie id of 0.
        waitFor(() -> activity.getDataBaseAgent().getSearchData("The Night Train").getmOriginalTitle().isEmpty());
        assertEquals(0, activity.getDataBaseAgent().getSearchData("The Night Train").getmMovieID());
        waitFor(() -> !activity.isMediaViewOpened());
        // The tabs are built again from the source.
        waitFor(() -> any(posted(), "{\"media\":{\"group\":{\"content_category\":\"Video\""));
        openDrawer();
        waitFor(() -> panel(R.id.videoTab).size() == 2);
    }

    @Test
    public void aSourceOfUnknownTypeHasNoBrowserAndSaysSo() throws Exception {
        start();
        USBWDLocalDevice unknown = new USBWDLocalDevice("usb://Other", "usb://Other", USBWDLocalDevice.SOURCE_TYPE_USB);
        unknown.setDeviceType(9);
        // Type 9 gets no browser. Instead an error dialog shows, its message being the source's
        // toString().
        assertNull(LocalMediaBrowserBuilder.getLocalMediaBrowser(unknown));
        AlertDialog error = dialog();
        assertTrue(error.isShowing());
        assertEquals(unknown.toString(), shadowOf(error).getMessage().toString());
    }
}
