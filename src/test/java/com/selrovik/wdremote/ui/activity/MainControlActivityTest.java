/*
 * Robolectric tests of the main control activity against a local HTTP player. They cover
 * connecting and picking a device, remote keys and pad gestures, volume, typed text, the services
 * drawer and dragging in it, tips, the logging toggle, Wi-Fi changes and back. setUp hosts the
 * app, marks the EULA and the first-run flags, and starts a new DeviceStandIn. Tests build the
 * activity through start or connected and compare the CGI bodies it posts using received and
 * expect, which move a cursor kept in seen. scriptedPlayer swaps the device for an HttpServer on
 * the same port that picks its reply by the JSON key each body opens with. tearDown destroys the
 * activity and stops both servers.
 */
package com.selrovik.wdremote.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WdRemoteApplication;
import com.selrovik.wdremote.core.impl.NetworkHelper;
import com.selrovik.wdremote.ipscanner.WDTVLocalDevice;
import com.selrovik.wdremote.localmedia.handler.MetadataBuilder;
import com.selrovik.wdremote.localmedia.util.PrefStorage;
import com.selrovik.wdremote.ui.widget.pagecontrol.ApplicationInfo;
import com.selrovik.wdremote.ui.widget.pagecontrol.CellLayout;
import com.selrovik.wdremote.ui.widget.pagecontrol.DragLayer;
import com.sun.net.httpserver.HttpServer;

import host.DeviceStandIn;
import host.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainControlActivityTest {
    /**
     * The loopback URL that tests hand to the app as the chosen player's address.
     */
    private static final String PLAYER = "http://127.0.0.1:3388/cgi-bin/toServerValue.cgi";

    private WdRemoteApplication app;
    private DeviceStandIn device;
    private HttpServer scripted;
    private ActivityController<MainControlActivity> controller;
    private MainControlActivity activity;

    /** The video metadata passes the media tests started end before this class counts what the player is sent. */
    @BeforeClass
    public static void letMetadataPassesEnd() throws InterruptedException {
        // Polls up to 240 times, 500 ms apart (at most 2 minutes), while any live thread has a
        // stack frame whose class name starts with MetadataBuilder's. The prefix match also
        // catches its nested and anonymous classes.
        for (int i = 0; i < 240 && Thread.getAllStackTraces().values().stream()
                .anyMatch(trace -> Arrays.stream(trace).anyMatch(f -> f.getClassName().startsWith(MetadataBuilder.class.getName()))); i++) {
            Thread.sleep(500);
        }
    }

    @Before
    public void setUp() throws Exception {
        Start.host(RuntimeEnvironment.getApplication());
        app = WdRemoteApplication.getInstance();
        // The first-run flags are set so no tip dialog appears; the tips test removes two of them
        // again to bring its dialogs back.
        app.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.acceptedA08-1", true).commit();
        for (String first : new String[] { PrefStorage.FIRST_START, PrefStorage.FIRST_GESTURE, PrefStorage.FIRST_SERVICE, PrefStorage.FIRST_SETTING }) {
            PrefStorage.updateFirstStatus(app, first);
        }
        // Each test gets a newly started device, so its request log holds only that test's
        // traffic.
        device = new DeviceStandIn().start();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity is torn down only in tests that called start.
            controller.pause().stop().destroy();
        }
        device.stop();
        if (scripted != null) {
            // A delay of 0 stops the scripted server without waiting for open exchanges, which
            // frees the port for the next test.
            scripted.stop(0);
        }
    }

    /** The main screen, given the player the walkthrough picked, if any. */
    private MainControlActivity start(String url, String model) {
        if (url != null) {
            // With a null url nothing is cached, and the activity comes up with whatever the app
            // already holds; restart relies on this.
            app.setCachedSelectedDevice(new WDTVLocalDevice(url, model, "Living room", app.getNetworkAgent().getWifiSsid()));
        }
        // setup drives the activity through create, start, resume and visible, so views and
        // connection work begin before this returns.
        controller = Robolectric.buildActivity(MainControlActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    private void restart() {
        // Rebuilding the activity lets a test check what was saved to preferences or the database,
        // and not what was held in memory.
        controller.pause().stop().destroy();
        start(null, null);
    }

    /** Lets the app's threads and the main looper run for a while. */
    private static void settle(long ms) throws InterruptedException {
        // Works in steps of 25 ms, so a value that is not a multiple rounds up: 30 gives two
        // steps, 50 ms. The real sleep lets background threads run while idleFor moves the looper
        // clock on by the same amount.
        for (long t = 0; t < ms; t += 25) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 checks 25 ms apart, about 10 s. The check is then made once more, so a timeout
        // fails with the condition false.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            settle(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Every CGI body already handed out by received. JUnit creates a new instance for each test,
     * so this starts empty every time.
     */
    private final List<String> seen = new ArrayList<>();

    /** The bodies posted to the player since the last call. */
    private List<String> received() {
        List<String> bodies = new ArrayList<>();
        for (DeviceStandIn.Request r : device.getRequests()) {
            // Only requests to the CGI path are counted; requests to any other path on the device
            // are ignored.
            if (r.path.equals(DeviceStandIn.CGI_PATH)) {
                bodies.add(r.body);
            }
        }
        // The new bodies are those past the ones already seen. For example, with 3 seen and 5 now
        // logged, the last 2 are returned.
        List<String> fresh = new ArrayList<>(bodies.subList(seen.size(), bodies.size()));
        seen.clear();
        seen.addAll(bodies);
        return fresh;
    }

    /** Waits until the player has been posted these bodies, in this order, and no other. */
    private void expect(String... bodies) throws InterruptedException {
        List<String> got = new ArrayList<>();
        // Each poll adds the fresh bodies, and the wait ends once at least as many as expected
        // have arrived.
        waitFor(() -> {
            got.addAll(received());
            return got.size() >= bodies.length;
        });
        // The extra 100 ms and the last read catch any surplus body, so the equality fails on an
        // extra or out-of-order post as well as on a missing one.
        settle(100);
        got.addAll(received());
        assertEquals(Arrays.asList(bodies), got);
    }

    private static String remote(String code) {
        // For example, remote("u") gives {"remote":"u"}.
        return "{\"remote\":\"" + code + "\"}";
    }

    /** The main screen connected to the player, its volume read and its services' icons in. */
    private MainControlActivity connected(String model) throws InterruptedException {
        start(PLAYER, model);
        // Connection alone is not enough: the volume reply (40) and all four service cells with
        // their downloaded icons must also be in, or their traffic would mix into a test's
        // expected bodies.
        waitFor(() -> activity.getConnectState() && ((SeekBar) activity.findViewById(R.id.seekbar_volume)).getProgress() == 40
                && cells().size() == 4 && cells().stream().noneMatch(c -> ((ApplicationInfo) c.getTag()).usingDefaultIcon));
        settle(300);
        // The result is dropped so that seen moves past all connection traffic and expect
        // afterwards sees only the test's own commands.
        received();
        return activity;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs any work the click posted before the next step checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shown(int id) {
        // True only for VISIBLE; INVISIBLE and GONE both count as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The services drawer's cells, screen by screen. */
    private List<View> cells() {
        List<View> cells = new ArrayList<>();
        ViewGroup workspace = (ViewGroup) activity.findViewById(R.id.workspace);
        // Each child of the workspace is cast to a CellLayout screen, and its children are
        // collected in screen order.
        for (int i = 0; i < workspace.getChildCount(); i++) {
            CellLayout screen = (CellLayout) workspace.getChildAt(i);
            for (int j = 0; j < screen.getChildCount(); j++) {
                cells.add(screen.getChildAt(j));
            }
        }
        return cells;
    }

    private View cell(String title) {
        // get() throws when no cell's ApplicationInfo has this title.
        return cells().stream().filter(c -> ((ApplicationInfo) c.getTag()).title.equals(title)).findFirst().get();
    }

    /** A finger (or two) put on the view at x,y, moved by dx,dy in steps of 50 ms, and lifted. */
    private static void swipe(View v, int x, int y, int dx, int dy, int fingers, long ms) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(Start.event(down, down, MotionEvent.ACTION_DOWN, 1, x, y));
        if (fingers == 2) {
            // The second finger goes down at the same point as pointer index 1, shifted into the
            // action's index bits.
            v.dispatchTouchEvent(Start.event(down, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y));
        }
        // Moves come every 50 ms and are placed in a straight line. With dx -100 over 150 ms,
        // integer division puts x at -33, -66 and then -100 from the start.
        for (long t = 50; t <= ms; t += 50) {
            settle(50);
            // A tap (dx and dy both 0) sends no moves; it only holds the finger for ms.
            if (dx != 0 || dy != 0) {
                v.dispatchTouchEvent(Start.event(down, down + t, MotionEvent.ACTION_MOVE, fingers, x + dx * t / ms, y + dy * t / ms));
            }
        }
        if (fingers == 2) {
            v.dispatchTouchEvent(Start.event(down, down + ms, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x + dx, y + dy));
        }
        // The last finger lifts at the end point, ms after the down event.
        v.dispatchTouchEvent(Start.event(down, down + ms, MotionEvent.ACTION_UP, 1, x + dx, y + dy));
    }

    /**
     * A player of our own on the player's port, answering each command with the reply given for
     * its key ({"success":1} otherwise).
     */
    private void scriptedPlayer(Map<String, String> replies) throws Exception {
        // The device is stopped first so its port is free to bind.
        device.stop();
        scripted = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), DeviceStandIn.PORT), 0);
        scripted.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply = "{\"success\":1}";
            for (Map.Entry<String, String> r : replies.entrySet()) {
                // Each key is matched together with its closing quote, so at most one key fits a
                // body and the order of Map.of does not matter. Any body with no match gets the
                // success reply.
                reply = body.startsWith("{\"" + r.getKey() + "\"") ? r.getValue() : reply;
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        scripted.start();
    }

    /**
     * The version reply the scripted player returns so the activity treats it as a player it can
     * connect to.
     */
    private static final String VERSION = "{\"success\":1,\"firmware_version\":\"1.10.13\",\"webremote_version\":\"2.0.1\",\"model_name\":\"WD TV Live\"}";

    @Test
    public void thePlayerPickedFromTheListIsConnectedAndTheSavedOneAtALaterStart() throws Exception {
        String ssid = app.getNetworkAgent().getWifiSsid();
        app.setCachedDevices(List.of(new WDTVLocalDevice(PLAYER, "WD TV Live", "Living room", ssid)));
        // With only a cached device list and no chosen device, the activity stays disconnected and
        // posts nothing.
        start(null, null);
        settle(500);
        assertFalse(activity.getConnectState());
        assertEquals(List.of(), received());

        click(R.id.select_device);
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(null, 0, 0);
        List<String> bodies = new ArrayList<>();
        // The non-short-circuit | runs addAll on every poll, so bodies keeps gathering even on
        // polls where the other side decides the result.
        waitFor(() -> bodies.addAll(received()) | bodies.containsAll(List.of("{\"version\":\"\"}", "{\"service\":-1}", "{\"volume\":-1}"))
                && ((SeekBar) activity.findViewById(R.id.seekbar_volume)).getProgress() == 40);
        // The first body sent after the pick contains media_db, and the activity reports itself
        // connected.
        assertTrue(bodies.toString(), bodies.get(0).contains("media_db") && activity.getConnectState());
        assertTrue(shown(R.id.gen_2_layout) && shown(R.id.button_a));

        waitFor(() -> app.getDataBaseAgent().getDefaultDevice(ssid) != null);
        // Clearing the cached pick makes the restart fall back on the default device saved for
        // this SSID.
        app.resetCachedDevice();
        restart();
        waitFor(() -> activity.getConnectState());
        assertTrue(received().stream().anyMatch(body -> body.contains("media_db")));
        assertEquals("Living room", ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
    }

    @Test
    public void anUnreachablePlayerIsNotConnectedAndGetsNoCommand() throws Exception {
        // Nothing listens at this loopback address, so after 2 s the activity is still
        // disconnected, and its clicks reach neither it nor the device.
        start("http://127.0.0.5:3388/cgi-bin/toServerValue.cgi", "WD TV Live");
        settle(2000);
        assertFalse(activity.getConnectState());
        click(R.id.button_ok);
        click(R.id.button_home);
        settle(300);
        assertEquals(List.of(), device.getRequests());
    }

    @Test
    public void keysPadAndMenuSendTheirRemoteCodes() throws Exception {
        connected("WD TV Live");
        // 22 buttons, clicked in the same order as the 22 codes expected below.
        for (int id : new int[] { R.id.button_up, R.id.button_down, R.id.button_left, R.id.button_right, R.id.button_ok,
                R.id.button_home, R.id.button_back, R.id.button_prev_page, R.id.button_next_page, R.id.button_power,
                R.id.button_search, R.id.button_option, R.id.button_rewind, R.id.button_previous, R.id.button_play_pause,
                R.id.button_stop, R.id.button_next, R.id.button_forward, R.id.button_a, R.id.button_b, R.id.button_c,
                R.id.button_d }) {
            click(id);
        }
        expect(remote("u"), remote("d"), remote("l"), remote("r"), remote("n"), remote("o"), remote("T"), remote("U"),
                remote("D"), remote("w"), remote("E"), remote("G"), remote("H"), remote("["), remote("p"), remote("t"),
                remote("]"), remote("I"), remote("x"), remote("y"), remote("z"), remote("A"));

        View pad = activity.findViewById(R.id.gesture_layout);
        // Nine gestures in order: one-finger swipes up, down, left and right of 100 px over 150
        // ms, a one-finger tap, a two-finger tap, then two-finger down, left and right. They map
        // in order to the nine codes expected.
        swipe(pad, 100, 100, 0, -100, 1, 150);
        swipe(pad, 100, 100, 0, 100, 1, 150);
        swipe(pad, 100, 100, -100, 0, 1, 150);
        swipe(pad, 100, 100, 100, 0, 1, 150);
        swipe(pad, 100, 100, 0, 0, 1, 100);
        swipe(pad, 100, 100, 0, 0, 2, 100);
        swipe(pad, 100, 100, 0, 100, 2, 150);
        swipe(pad, 100, 100, -100, 0, 2, 150);
        swipe(pad, 100, 100, 100, 0, 2, 150);
        expect(remote("u"), remote("d"), remote("l"), remote("r"), remote("n"), remote("o"), remote("T"), remote("U"), remote("D"));

        // Held, a swipe repeats (at most every 250 ms) until the finger lifts; the next tap is OK.
        swipe(pad, 100, 100, 150, 0, 1, 1500);
        settle(200);
        List<String> held = received();
        // At least 3 repeats across 1.5 s, and all of them are the right code; the 250 ms spacing
        // allows only a handful.
        assertTrue(held.toString(), held.size() >= 3 && held.stream().allMatch(remote("r")::equals));
        swipe(pad, 100, 100, 0, 0, 1, 100);
        expect(remote("n"));

        for (int id : new int[] { R.id.button_subtitle, R.id.button_audio, R.id.button_setup, R.id.button_options, R.id.button_eject }) {
            // Each menu item is clicked from a newly opened drawer, and the click must close the
            // drawer again.
            activity.openMenuDrawer();
            settle(300);
            assertTrue(activity.isMenuOpened());
            click(id);
            assertFalse(activity.isMenuOpened());
        }
        // The Java literal holds two backslashes, which is one backslash escaped in JSON.
        expect(remote("\\\\"), remote(","), remote("s"), remote("G"), remote("X"));
    }

    @Test
    public void aFirstGenerationPlayerHidesTheKeysItLacks() throws Exception {
        connected("WD TV Live Plus");
        // The first-generation model hides the second-generation row, the colour keys, volume
        // toggle, subtitle, audio and setup, but keeps options, eject and home.
        for (int id : new int[] { R.id.gen_2_layout, R.id.button_a, R.id.button_b, R.id.button_c, R.id.button_d, R.id.button_volume_toggle,
                R.id.button_subtitle, R.id.textview_subtitle, R.id.button_audio, R.id.button_setup }) {
            assertFalse(shown(id));
        }
        assertTrue(shown(R.id.button_options) && shown(R.id.button_eject) && shown(R.id.button_home));
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.gesture_volume_flipper)).getDisplayedChild());
    }

    @Test
    public void theChoiceOfPadOrKeysIsKept() throws Exception {
        start(null, null);
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.gesture_media_flipper);
        // With no choice saved yet, the flipper starts on child 1, and the metadata button
        // switches it to child 0.
        assertEquals(1, flipper.getDisplayedChild());
        click(R.id.button_metadata);
        assertEquals(0, flipper.getDisplayedChild());

        restart();
        flipper = (ViewFlipper) activity.findViewById(R.id.gesture_media_flipper);
        // Child 0 survives the restart, and the navigation buttons stay hidden while it shows.
        assertEquals(0, flipper.getDisplayedChild());
        assertFalse(shown(R.id.navigation_buttons_layout));
        click(R.id.button_metadata);
        assertEquals(1, flipper.getDisplayedChild());
        restart();
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.gesture_media_flipper)).getDisplayedChild());
    }

    @Test
    public void theVolumeBarSendsItsStepAndMuteTakesItToNothingAndBack() throws Exception {
        connected("WD TV Live");
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar_volume);
        // 75 and 70 both post 60, and only once; 7 posts 20. Mute posts 0 with the bar at 0, and
        // unmute puts the bar back to 7 and posts 20 again.
        bar.setProgress(75);
        bar.setProgress(70);
        bar.setProgress(7);
        expect("{\"volume\":60}", "{\"volume\":20}");
        click(R.id.button_volume_mute);
        assertEquals(0, bar.getProgress());
        click(R.id.button_volume_mute);
        assertEquals(7, bar.getProgress());
        expect("{\"volume\":0}", "{\"volume\":20}");
    }

    @Test
    public void aPlayerAtAVolumeBetweenTheStepsIsLeftAtIt() throws Exception {
        // The device is set to 55 through NetworkHelper before any activity exists.
        NetworkHelper.getNetworkHelper().sendTVCommand(device.getUrl(), "volume", Integer.valueOf(55));
        expect("{\"volume\":55}");
        start(PLAYER, "WD TV Live");
        waitFor(() -> activity.getConnectState() && ((SeekBar) activity.findViewById(R.id.seekbar_volume)).getProgress() == 55);
        settle(1000);
        // After a second, nothing but the -1 volume query has been posted, so the player's 55 is
        // left unchanged.
        assertTrue(received().stream().noneMatch(body -> body.startsWith("{\"volume\":") && !body.equals("{\"volume\":-1}")));
    }

    @Test
    public void typedTextGoesToThePlayerAsItsKeyboardAsksAndEnterClosesTheLine() throws Exception {
        connected("WD TV Live");
        // Opening the input line also queries the player's keyboard with -1.
        click(R.id.button_keyboard);
        assertTrue(shown(R.id.layout_input));
        expect("{\"keyboard\":-1}");
        settle(200);
        EditText input = (EditText) activity.findViewById(R.id.edittext_input);
        input.append("h");
        input.append("i");
        // Each append posts the whole line typed so far; Enter posts 13 and closes the line.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        expect("{\"keyboard\":\"h\"}", "{\"keyboard\":\"hi\"}", "{\"keyboard\":13}");
        assertFalse(shown(R.id.layout_input));
    }

    @Test
    public void aPlayerWithoutTextInputShowsTheToast() throws Exception {
        // Only the keyboard reply differs from a normal player: its keyboard_type is unsupported.
        scriptedPlayer(Map.of("version", VERSION, "keyboard", "{\"success\":1,\"keyboard_type\":\"unsupported\"}",
                "volume", "{\"success\":1,\"volume\":40,\"muted\":0}"));
        start(PLAYER, "WD TV Live");
        waitFor(() -> activity.getConnectState());
        click(R.id.button_keyboard);
        waitFor(() -> ShadowToast.showedCustomToast(activity.getString(R.string.keyboard_not_supported), R.id.toast_text));
        assertFalse(shown(R.id.layout_input));
    }

    @Test
    public void servicesAreShownSavedLaunchedAndMovedForGood() throws Exception {
        connected("WD TV Live");
        // Cells follow the order the player lists its services in, and all four are saved for this
        // player along with their icon files.
        assertEquals(List.of("Movies", "Radio", "Photo Share", "News"),
                cells().stream().map(c -> ((ApplicationInfo) c.getTag()).title).toList());
        assertEquals(4, app.getDataBaseAgent().getServices(PLAYER).size());
        assertTrue(new File(activity.getFileSystemAgent().getIconPath(PLAYER, "Radio")).exists());
        ViewGroup strip = (ViewGroup) activity.findViewById(R.id.service_linearLayout);
        // The strip below holds six children, and the placeholder strip stays hidden while
        // services exist.
        assertEquals(6, strip.getChildCount());
        assertFalse(shown(R.id.dummy_service_linearLayout));

        cell("Radio").performClick();
        // The Radio cell posts service 27, and child 4 of the strip posts service 45.
        strip.getChildAt(4).performClick();
        expect("{\"service\":27}", "{\"service\":45}");

        // Long pressed, Movies is dragged from the first cell to the third one.
        activity.openServicesDrawer();
        settle(300);
        DragLayer layer = (DragLayer) activity.findViewById(R.id.drag_layer);
        Rect from = new Rect();
        Rect to = new Rect();
        cell("Movies").getHitRect(from);
        cell("Photo Share").getHitRect(to);
        long down = SystemClock.uptimeMillis();
        // A long press: the finger goes down, holds for 800 ms, makes ten moves 50 ms apart along
        // the line to the target, waits 500 ms, then lifts at the target at down+1800.
        layer.dispatchTouchEvent(Start.event(down, down, MotionEvent.ACTION_DOWN, 1, from.centerX(), from.centerY()));
        settle(800);
        for (int i = 1; i <= 10; i++) {
            layer.dispatchTouchEvent(Start.event(down, down + 800 + 50 * i, MotionEvent.ACTION_MOVE, 1,
                    from.centerX() + (to.centerX() - from.centerX()) * i / 10, from.centerY() + (to.centerY() - from.centerY()) * i / 10));
            settle(50);
        }
        settle(500);
        layer.dispatchTouchEvent(Start.event(down, down + 1800, MotionEvent.ACTION_UP, 1, to.centerX(), to.centerY()));
        // Moving Movies (12) to position 2 shifts the others: Radio (27) to 0 and 31 to 1.
        waitFor(() -> app.getDataBaseAgent().getPosition(PLAYER, "12") == 2);
        assertEquals(0, app.getDataBaseAgent().getPosition(PLAYER, "27"));
        assertEquals(1, app.getDataBaseAgent().getPosition(PLAYER, "31"));

        restart();
        waitFor(() -> activity.getConnectState() && cells().size() == 4);
        // After the restart, the saved position 2 is read back as the cell's position and its
        // column.
        assertEquals(2, ((ApplicationInfo) cell("Movies").getTag()).position);
        assertEquals(2, ((ApplicationInfo) cell("Movies").getTag()).cellX);
    }

    @Test
    public void aServicesReplyWithoutSuccessLeavesNoServices() throws Exception {
        // The service reply has success 0, while version and volume answer normally.
        scriptedPlayer(Map.of("version", VERSION, "service", "{\"success\":0}", "volume", "{\"success\":1,\"volume\":40,\"muted\":0}"));
        start(PLAYER, "WD TV Live");
        waitFor(() -> activity.getConnectState() && activity.serviceLoaded());
        settle(1000);
        // With no services there are no cells, the drag layer is hidden, the placeholder strip
        // shows, and nothing is saved.
        assertEquals(List.of(), cells());
        assertFalse(shown(R.id.drag_layer));
        assertTrue(shown(R.id.dummy_service_linearLayout));
        assertTrue(app.getDataBaseAgent().getServices(PLAYER).isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theServicesAndMenuTipsShowTheirTextsWhole() throws Exception {
        // Removing these two first-run flags makes opening each drawer show its tip dialog.
        app.getSharedPreferences(PrefStorage.PREFS_TV, Context.MODE_PRIVATE).edit().remove(PrefStorage.FIRST_SERVICE)
                .remove(PrefStorage.FIRST_SETTING).commit();
        connected("WD TV Live");
        for (int drawer : new int[] { R.id.button_service_slide, R.id.button_menu_slide }) {
            click(drawer);
            settle(500);
            // each text of the tip is as tall as its lines
            ViewGroup tip = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
            for (int i = 0; i < tip.getChildCount(); i++) {
                if (tip.getChildAt(i) instanceof TextView) {
                    TextView text = (TextView) tip.getChildAt(i);
                    // Under NATIVE graphics mode text is really laid out. The laid-out lines plus
                    // the top and bottom padding must fit the view's height, or the text is cut
                    // off.
                    assertTrue(text.getText() + " is cut", text.getLayout().getHeight() + text.getTotalPaddingTop()
                            + text.getTotalPaddingBottom() <= text.getHeight());
                }
            }
            ShadowDialog.getLatestDialog().dismiss();
            // The drawer is closed with closeServicesDrawer after both the services and the menu
            // tip.
            activity.closeServicesDrawer();
            settle(500);
        }
    }

    @Test
    public void fourTapsOnTheVersionLineAskToTurnLoggingOnOrOff() throws Exception {
        start(null, null);
        TextView version = (TextView) activity.findViewById(R.id.textview_menu_info);
        assertEquals("Version 1.0 Build-1", version.getText().toString());
        boolean logging = PrefStorage.GetLogEnabled(app);
        // Two rounds, so that both the on and the off prompt are seen; each confirmation flips the
        // saved flag.
        for (int n = 0; n < 2; n++) {
            for (int i = 0; i < 4; i++) {
                long t = SystemClock.uptimeMillis();
                // Four quick taps at (1,1), each with its down and up 50 ms apart.
                version.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
                version.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
            }
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(logging ? "Turn logging off?" : "Turn logging on?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(!logging, PrefStorage.GetLogEnabled(app));
            logging = !logging;
        }
    }

    @Test
    public void aWifiChangeShowsItsToastAndScansAgainAndBackClosesTheDrawerThenLeaves() throws Exception {
        connected("WD TV Live");
        // The count is taken before the change: each switch to a named network binds one more
        // service connection, and turning Wi-Fi off binds none, which gives bound+2.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        Start.wifi(app, "OtherNet");
        waitFor(() -> "Wi-Fi changed from \"HomeWifi\" to \"OtherNet\"".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.getConnectState());
        assertEquals(bound + 1, shadowOf(app).getBoundServiceConnections().size());
        Start.wifi(app, "off");
        waitFor(() -> activity.getString(R.string.no_network_tips).equals(ShadowToast.getTextOfLatestToast()));
        Start.wifi(app, "HomeWifi");
        waitFor(() -> "Wi-Fi changed from \"OtherNet\" to \"HomeWifi\"".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(bound + 2, shadowOf(app).getBoundServiceConnections().size());

        activity.openServicesDrawer();
        // The first back press only closes the drawer. The second finishes the activity, starts
        // the home intent and clears the current device.
        activity.onBackPressed();
        assertFalse(activity.isServiceOpened());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertNull(activity.getCurrentDevice());
    }
}
