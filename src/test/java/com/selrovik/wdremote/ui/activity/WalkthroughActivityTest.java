package com.selrovik.wdremote.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.selrovik.wdremote.Eula;
import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WdRemoteApplication;
import com.selrovik.wdremote.ipscanner.SecondaryIPScannerFragment;
import com.selrovik.wdremote.localmedia.util.PrefStorage;
import com.selrovik.wdremote.model.LocalDevice;

import host.DeviceStandIn;
import host.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WalkthroughActivityTest {
    private DeviceStandIn device;
    /**
     * Set only by start(); tearDown destroys whatever activity it last built.
     */
    private ActivityController<WalkthroughActivity> controller;

    @Before
    public void setUp() throws Exception {
        Start.host(RuntimeEnvironment.getApplication());
        device = new DeviceStandIn().start();
    }

    @After
    public void tearDown() {
        // JUnit makes a new instance per test, so this stays null in
        // voiceHelpListsTheVoiceCommands, which builds its own activity and never calls start().
        if (controller != null) {
            controller.destroy();
        }
        device.stop();
    }

    private WalkthroughActivity start() {
        // setup() runs create, start, resume and makes the activity visible, so a dialog opened
        // during those steps is already there for ShadowDialog to return.
        controller = Robolectric.buildActivity(WalkthroughActivity.class).setup();
        return controller.get();
    }

    /**
     * Polls up to 200 times, stopping early once the condition holds. Each round sleeps 25 ms of
     * real time so other threads can progress, then advances the main looper 25 ms so posted UI
     * work runs. That gives at most about 5 s; the final assert fails the test if the condition
     * never became true.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void firstStartShowsTheEulaAndRemembersItsAcceptance() {
        WalkthroughActivity activity = start();
        // On a first start the latest dialog is the EULA, and the walkthrough layout stays
        // invisible until it is accepted.
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.walkthrough_lay).getVisibility());

        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the layout is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.walkthrough_lay).getVisibility());
        // A second Eula on the same activity returns true, which the test takes as the acceptance
        // having been stored.
        assertTrue(new Eula().show(activity));
    }

    @Test
    public void decliningTheEulaClosesTheApp() {
        WalkthroughActivity activity = start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theScanFindsThePlayerWhichIsSavedWhenPickedAndGotItOpensTheMainScreen() throws Exception {
        WalkthroughActivity activity = start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // start_now moves the pager to page 1, the device list, and hides its own layout.
        activity.findViewById(R.id.start_now).performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.walkthrough_pager)).getCurrentItem());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.start_now_layout).getVisibility());

        // The scan is started by adding the scanner fragment under the tag "IPScannerTask". Its
        // results reach the list asynchronously, hence waitFor.
        activity.getSupportFragmentManager().beginTransaction().add(new SecondaryIPScannerFragment(), "IPScannerTask").commit();
        final ListView list = (ListView) activity.findViewById(R.id.wailthrough_device_listview);
        waitFor(() -> list.getAdapter().getCount() == 1);
        LocalDevice found = (LocalDevice) list.getAdapter().getItem(0);
        assertEquals("http://127.0.0.1", found.getHost());

        WdRemoteApplication app = WdRemoteApplication.getInstance();
        String ssid = app.getNetworkAgent().getWifiSsid();
        // Clicks on the same row toggle the default device for this SSID: the first stores it, the
        // second clears it, and the third picks it again before start_now.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> app.getDataBaseAgent().getDefaultDevice(ssid) != null);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> app.getDataBaseAgent().getDefaultDevice(ssid) == null);

        list.performItemClick(list.getChildAt(0), 0, 0);
        // With a device picked, start_now clears the first-start flag, caches the device in the
        // application, starts MainControlActivity and finishes.
        activity.findViewById(R.id.start_now).performClick();
        assertFalse(PrefStorage.isFirstStart(activity));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainControlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(found, app.getCachedSelectedDevice());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aScanWithoutPlayersShowsTheTip() {
        WalkthroughActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.device_tip_layout).getVisibility());
        // Called directly with nothing found: the tip appears and the progress bar is gone.
        activity.onScanEnd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.device_tip_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.wailthrough_progressbar).getVisibility());
    }

    @Test
    public void aLaterStartGoesStraightToTheMainScreen() {
        start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first activity is destroyed, the first-start status is written through PrefStorage,
        // and ShadowDialog is reset. The null latest dialog then shows that the second start
        // opened no EULA.
        controller.destroy();
        PrefStorage.updateFirstStatus(RuntimeEnvironment.getApplication(), PrefStorage.FIRST_START);
        ShadowDialog.reset();

        WalkthroughActivity activity = start();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainControlActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void voiceHelpListsTheVoiceCommands() {
        VoiceHelpActivity help = Robolectric.buildActivity(VoiceHelpActivity.class).setup().get();
        ListView list = (ListView) help.findViewById(R.id.VoiceCommandHelpListView);
        assertNotNull(list);
        // The adapter holds 38 commands; the last, at index 37, is "Youtube".
        assertEquals(38, list.getAdapter().getCount());
        assertEquals("Youtube", list.getAdapter().getItem(37));
    }
}
