package com.selrovik.wdremote.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.WdRemoteApplication;
import com.selrovik.wdremote.core.impl.NetworkHelper;
import com.selrovik.wdremote.ipscanner.WDTVLocalDevice;
import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.dlna.LocalMediaBrowser;
import com.selrovik.wdremote.localmedia.dlna.LocalMediaBrowserBuilder;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.util.PrefStorage;
import com.selrovik.wdremote.localmedia.util.Utilities;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.status.StatusGrabber;
import com.selrovik.wdremote.status.model.Service;
import com.selrovik.wdremote.status.model.Status;
import com.selrovik.wdremote.vendorimpl.alpha.USBWDLocalDevice;

import host.DeviceStandIn;
import host.MetadataStandIn;
import host.Start;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The main screen with connected media on, connected to the player stand-in, its USB drive the
 * chosen source, and the metadata stand-in answering the movie and TV requests.
 */
public class MediaScreen {
    public static final String USB = "usb://Sample Disk";

    public final WdRemoteApplication app;
    public final DeviceStandIn device;
    public final MetadataStandIn metadata;
    public MainControlActivity activity;
    private ActivityController<MainControlActivity> controller;
    private int seen;

    public MediaScreen() throws Exception {
        endStatusPolls();
        Start.host(RuntimeEnvironment.getApplication());
        app = WdRemoteApplication.getInstance();
        // Marks the EULA as accepted before any screen starts.
        app.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.acceptedA08-1", true).commit();
        // Marks each first-use flag as done, as a later start would find it. The walkthrough test
        // shows FIRST_START being updated this way sends a start straight on to the main screen.
        for (String first : new String[] { PrefStorage.FIRST_START, PrefStorage.FIRST_GESTURE, PrefStorage.FIRST_SERVICE, PrefStorage.FIRST_SETTING, PrefStorage.FIRST_MEDIA }) {
            PrefStorage.updateFirstStatus(app, first);
        }
        // The source remembered for this network, should the app choose one itself.
        PrefStorage.setDMSUUID(app, Utilities.getSSIDString(app) + "|" + USB);
        // As in a process just started: nothing played yet.
        WDRemoteState.setmMusicContentView(null);
        WDRemoteState.setmPhotoContent(null);
        WDRemoteState.setmCurrentModel(null);
        WDRemoteState.setmCurrentMusic(null);
        WDRemoteState.setmCurrentPhoto(null);
        WDRemoteState.setmMusic(null);
        WDRemoteState.setmPhotos(null);
        device = new DeviceStandIn().start();
        metadata = new MetadataStandIn().start();
        MetadataStandIn.applySettings(metadata.getPort());
        WDRemoteState.setShowConnectedMedia(true);
        // The cached device is the one the main screen connects to. It carries the current Wi-Fi
        // SSID.
        app.setCachedSelectedDevice(new WDTVLocalDevice("http://127.0.0.1:3388/cgi-bin/toServerValue.cgi", "WD TV Live", "Living room",
                app.getNetworkAgent().getWifiSsid()));
    }

    /** The main screen, once connected and its source chosen. */
    public MediaScreen open() throws Exception {
        // setup() runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainControlActivity.class).setup();
        activity = controller.get();
        // The player's USB drive is the source, its library ready (type 11), as the settings tab
        // chooses it.
        waitFor(() -> activity.getConnectState());
        LocalDevice usb = new USBWDLocalDevice(USB, "usb:Sample Disk", USBWDLocalDevice.SOURCE_TYPE_USB);
        usb.setDeviceType(11);
        LocalMediaController.getInstance().setDMSServer(usb, null);
        // Lets the app act on the new source before waitFor checks for it.
        settle(500);
        waitFor(() -> USB.equals(LocalMediaController.getInstance().getCurrentDMS().getDeviceID())
                && LocalMediaController.getInstance().getCurrentDMS().getDeviceType() == 11);
        // Drops the bodies posted while opening, so a test's first posted() returns only what the
        // test itself caused.
        posted();
        return this;
    }

    public void close() {
        StatusGrabber.stopGrabberThread();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        WDRemoteState.setShowConnectedMedia(false);
        metadata.stop();
        device.stop();
    }

    /**
     * Ends the status polls an earlier test's main screen left running: the poll's state is
     * static, so an old poll that meets no player would stop this test's poll too.
     */
    private static void endStatusPolls() throws InterruptedException {
        // Stopping alone is not enough: this also waits for running poll threads to leave.
        StatusGrabber.stopGrabberThread();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                // Only threads of this test's class loader count. The test's own thread is
                // skipped, since it cannot join itself.
                if (frame.getClassName().equals(StatusGrabber.class.getName()) && thread != Thread.currentThread()
                        && thread.getContextClassLoader() == StatusGrabber.class.getClassLoader()) {
                    // Waits up to 30 s per poll thread. break moves on to the next thread once one
                    // frame matches.
                    thread.join(30000);
                    break;
                }
            }
        }
    }

    /**
     * Lets the app's threads and the main looper run for a while, drawing the windows as a display
     * does (drawing is what moves view animations on).
     */
    public static void settle(long ms) throws InterruptedException {
        // Steps of 25 ms, rounded up: settle(30) runs two steps, 50 ms.
        for (long t = 0; t < ms; t += 25) {
            // Real sleep gives background threads time. idleFor then advances the looper clock by
            // the same amount.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
            for (String name : wm.getViewRootNames()) {
                View root = wm.getRootView(name);
                // Roots not yet laid out are skipped, since Bitmap.createBitmap rejects a zero
                // width or height.
                if (root != null && root.getWidth() > 0 && root.getHeight() > 0) {
                    root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
                }
            }
        }
    }

    /**
     * Checks once before waiting. Otherwise it allows up to 600 rounds of 25 ms (at least 15 s),
     * then fails the test through assertTrue.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 600 && !met; i++) {
            settle(25);
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /** The items of the source's category (Video, Music, Photo), in the group of that name. */
    public List<WDMediaItem> items(String category, String group) {
        LocalMediaBrowser browser = LocalMediaBrowserBuilder.getLocalMediaBrowser(null);
        for (WDMediaItem c : browser.startDeviceBrowsing(LocalMediaController.getInstance().getCurrentDMS())) {
            if (c.getTitle().equals(category)) {
                for (WDMediaItem g : browser.startFolderBrowsing(c, 0, 30)) {
                    if (g.getTitle().equals(group)) {
                        return browser.startFolderBrowsing(g, 0, 30);
                    }
                }
            }
        }
        // null when the category or the group is not among the titles listed.
        return null;
    }

    public static WDMediaItem named(List<WDMediaItem> items, String title) {
        // get() throws NoSuchElementException when no item has that title.
        return items.stream().filter(i -> i.getTitle().equals(title)).findFirst().get();
    }

    /** The bodies posted to the player since the last call. */
    public List<String> posted() {
        List<String> bodies = new ArrayList<>();
        for (DeviceStandIn.Request r : device.getRequests()) {
            // Only posts to the player's CGI path count. seen indexes this filtered list, so the
            // device's request list must only grow.
            if (r.path.equals(DeviceStandIn.CGI_PATH)) {
                bodies.add(r.body);
            }
        }
        List<String> fresh = new ArrayList<>(bodies.subList(seen, bodies.size()));
        seen = bodies.size();
        return fresh;
    }

    /** What the player says it plays, as the app reads its status reply. */
    public static Service playing() {
        Status status = NetworkHelper.getNetworkHelper().getWDTVStatus();
        return StatusGrabber.getActiveService(status);
    }

    /**
     * false both for an id not found and for a view that is hidden or has a hidden ancestor.
     */
    public boolean shown(int id) {
        View v = activity.findViewById(id);
        return v != null && v.isShown();
    }
}
