/*
 * Connects the Twonky MediaControl library to the app's ScanServiceCallback. On a single
 * background thread it unpacks a license archive, starts MediaControl and creates one server
 * context and one renderer context, which then send discovery callbacks to this object. Found and
 * lost servers (DMS) and renderers (DMR) are wrapped as TwonkyLocalDevice objects, kept in two
 * lists and reported to the callback. Three of the four list changes run as tasks on
 * LocalMediaController's global task queue, while server loss is handled on the thread that
 * delivers the callback. initTwonkyService is meant to come before closeTwonkyService, which waits
 * for start-up to finish before it removes listeners and stops MediaControl.
 */
package com.selrovik.wdremote.vendorimpl.twonky;

import android.content.Context;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlSettings;
import com.pv.twonky.mediacontrol.MediaControlStatusListener;
import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.RendererStatusListener;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.mediacontrol.ServerStatusListener;
import com.pv.twonky.metadata.DeviceMetadata;
import com.selrovik.wdremote.WdRemoteApplication;
import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.service.ScanServiceCallback;
import com.selrovik.wdremote.util.ActivityUtils;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TwonkyServiceImpl implements MediaControlStatusListener, ServerStatusListener, RendererStatusListener {

    private static final String tag = "TwonkyServiceImpl";

    /**
     * Set by startDMSScan on the worker thread and read in closeTwonkyService; it stays null if
     * start-up ends before the scans begin.
     */
    private ServerContext serverContext;
    private RendererContext rendererContext;

    /**
     * Servers in the order they were reported; getDmsDevicesList returns this list itself, so
     * callers see later additions and removals.
     */
    private List<LocalDevice> dmsDevicesList = new ArrayList<LocalDevice>();
    /**
     * Holds only renderers that passed listener.isWDTV, at most one entry per pair of device id
     * and name.
     */
    private List<LocalDevice> dmrDevicesList = new ArrayList<LocalDevice>();

    /**
     * Used for the application context, the current SSID, the model check and all device and error
     * reports.
     */
    private ScanServiceCallback listener;

    /**
     * Future of the start-up worker; null until initTwonkyService runs. closeTwonkyService waits
     * on it and onCriticalError cancels it.
     */
    private Future<?> initTask = null;

    private ExecutorService threadPoolExecutor;

    /**
     * The executor is created here so that both the start-up task and the shutdown use the same
     * single worker thread.
     */
    public TwonkyServiceImpl(ScanServiceCallback listener) {
        this.listener = listener;
        try {
            // single thread so init and close run in order
            threadPoolExecutor = Executors.newSingleThreadExecutor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once; the steps run on the executor in a fixed order: license, init, state
     * listener, start, then the two scans. If MediaControl.start returns false, the worker returns
     * before either context is created, so nothing is discovered and both context fields stay
     * null.
     */
    public void initTwonkyService(final Context context) {
        Runnable worker = new Runnable() {
            @Override
            public void run() {
                try {

                    // A failed license unpack is only logged, and start-up goes on.
                    try {
                        // unpack the license archive from assets into the data dir
                        TwonkyUtils.installLicense(context, "twonkySampleLicense.zip");
                        Log.i(tag, "Twonky license installation done");

                    } catch (Exception e1) {
                        Log.e(tag, "Twonky license installation fail!!!", e1);
                    }

                    // Caught on its own, so a failed init still lets addStateListener and start
                    // run.
                    try {
                        MediaControl.init(listener.getApplicationContext());
                    } catch (Exception e) {
                        Log.e(tag, "initTwonkyService _1_ Exception: ", e);
                    }

                    Log.d(tag, "initTwonkyService _2_");
                    // Registered before start, so state callbacks raised while starting can
                    // already reach this object.
                    MediaControl.addStateListener(TwonkyServiceImpl.this);

                    Log.d(tag, "initTwonkyService _3_");
                    // Library logging is limited to errors but enabled for every log source.
                    MediaControlSettings settings = new MediaControlSettings(
                            MediaControlSettings.LogLevel.ERRORS,
                            EnumSet.allOf(MediaControlSettings.LogSource.class));

                    Log.d(tag, "initTwonkyService _4_");
                    if(!MediaControl.start(listener.getApplicationContext(), settings)) {
                        Log.e(tag, "############# MediaControl.start failed");
                        return;
                    }

                    Log.d(tag, "TwonkyService Version: " + MediaControl.getVersion());
                    Log.d(tag, "TwonkyService Version Long: " + MediaControl.getVersionLong());

                    // Renderer and server discovery both start here.
                    startDMRScan();
                    // Each scan stores its context in a field and registers this object as that
                    // context's listener, here on the worker thread.
                    startDMSScan();

                    Log.d(tag, "initTwonkyService _5_");

                } catch (Exception e) {
                    Log.e(tag, "initTwonkyService _6_ Exception: ", e);
                }

                Log.w(tag, "initTwonkyService completed");
            }
        };
        // Keeping the future lets closeTwonkyService block until this worker has finished.
        initTask = threadPoolExecutor.submit(worker);
    }

    /**
     * Blocks the caller until start-up completes. If start-up was cancelled by onCriticalError or
     * threw, get throws, and the exception is logged before shutdown continues.
     */
    public void closeTwonkyService() {
        Log.d(tag, "closeTwonkyService");

        // Waits for a start-up still in progress, so it cannot create contexts or register
        // listeners after the shutdown below.
        if (initTask != null) {
            try {
                initTask.get();
            } catch (Exception e) {
                Log.e(tag, "closeTwonkyService", e);
            }
        }
        try {
            // Each context is null-checked because start-up may have stopped before creating it,
            // for example when MediaControl.start returned false.
            if (serverContext != null) {
                serverContext.removeAllServerStatusListeners();
            }
            if (rendererContext != null) {
                rendererContext.removeAllRendererStatusListeners();
            }

            // unregister ourself and stop MediaControl
            MediaControl.removeStateListener(this);
            MediaControl.stop();
            if (threadPoolExecutor != null) {
                // Clearing the field makes a second close skip this step.
                threadPoolExecutor.shutdownNow();
                threadPoolExecutor = null;
            }
        } catch (Exception e) {
            Log.e(tag, "closeTwonkyService", e);
        }
    }

    /**
     * Replaces any earlier context in the field; from this point server callbacks arrive at
     * onServerDetected and onServerLost.
     */
    private void startDMSScan() {
        // mediacontrol's serverContext scans Upnp network for DMS
        serverContext = MediaControl.createServerContext();
        serverContext.addServerStatusListener(this);
    }

    private void startDMRScan() {
        // mediacontrol's rendererContext scans Upnp network for DMR
        rendererContext = MediaControl.createRendererContext();
        rendererContext.addRendererStatusListener(this);
    }

    public List<LocalDevice> getDmsDevicesList() {
        return dmsDevicesList;
    }

    public List<LocalDevice> getDmrDevicesList() {
        return dmrDevicesList;
    }

    @Override
    public void onServerDetected(final ServerContext server, final Bookmark bookmark) {
        Log.d(tag, "### TwonkyService onServerDetected: ");
        LocalMediaController.getInstance().getGlobalTaskQueue().addTask(new Runnable() {
            @Override
            public void run() {
                LocalDevice newServer = new TwonkyLocalDevice(server, bookmark, listener.getCurrentSsid());
                dmsDevicesList.add(newServer);
                listener.dmsDeviceDetected(newServer);
            }
        });
    }

    @Override
    public void onServerLost(ServerContext server, final Bookmark bookmark) {
        handleDMSLost(bookmark);
    }

    /**
     * Builds a new context, moves it to the lost bookmark and asks the library whether the server
     * is still online. It removes only the first list entry whose device id matches that context's
     * DEVICE_ID metadata, and only when the server is offline. Any exception is logged and the
     * list is left as it was.
     */
    private void handleDMSLost(Bookmark bookmark) {
        try {
            ServerContext serverContext = MediaControl.createServerContext();
            serverContext.goBookmark(bookmark);
            Log.e(tag, "DMS Lost name: " + serverContext.extractMetadata(DeviceMetadata.DEVICE_NAME, 0));
            // ignore the notification if the server is still online
            if (serverContext.isServerOnline()) {
                Log.e(tag, "handleDMSLost, but looks like wrong notification");
            } else {
                if (null != dmsDevicesList) {
                    LocalDevice removedLocalDevice = null;
                    // find the device with this bookmark's device id
                    for (LocalDevice device : dmsDevicesList) {
                        if (device.getDeviceID().equals(serverContext.extractMetadata(DeviceMetadata.DEVICE_ID, 0))) {
                            removedLocalDevice = device;
                            break;
                        }
                    }
                    // With no matching entry, the listener is not told anything.
                    if (removedLocalDevice != null) {
                        dmsDevicesList.remove(removedLocalDevice);
                        listener.dmsDeviceRemoved(removedLocalDevice);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(tag, "handleDMSLost", e);
        }
    }

    @Override
    public void onServerUpdated(ServerContext server, Bookmark bookmark, Set<Bookmark> bookmarkSet) {

    }

    @Override
    public void onRendererDetected(final RendererContext renderer, final Bookmark bookmark) {
        LocalMediaController.getInstance().getGlobalTaskQueue().addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    LocalDevice newRenderer = new TwonkyLocalDevice(renderer, bookmark, listener.getCurrentSsid());
                    Log.e(tag, "Found DMR::" + newRenderer.getName());

                    // only WD TV renderers are tracked
                    if (listener.isWDTV(newRenderer.getModelName())) {
                        // ignore duplicates
                        for (LocalDevice device : dmrDevicesList) {
                            // Both id and name must match to count as a duplicate. For example,
                            // with an entry of id X and name "A", a new renderer with id X and
                            // name "B" is added as a second entry.
                            if (device.getDeviceID().equals(newRenderer.getDeviceID())
                                    && device.getName().equals(newRenderer.getName())) {
                                Log.e(tag, "onRendererDetected, duplicate device: " + newRenderer.getName());
                                return;
                            }
                        }
                        // The device is added to the list before the listener is told, so the
                        // listener already finds it in getDmrDevicesList.
                        dmrDevicesList.add(newRenderer);
                        listener.dmrListUpdated(newRenderer);
                    }
                } catch (Exception e) {
                    Log.w(tag, "TwonkyService onRendererDetected: ", e);
                }
            }
        });
    }

    @Override
    public void onRendererLost(final RendererContext renderer, final Bookmark bookmark) {
        LocalMediaController.getInstance().getGlobalTaskQueue().addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    LocalDevice newRenderer = new TwonkyLocalDevice(renderer, bookmark, listener.getCurrentSsid());
                    LocalDevice removedDevice = null;
                    Log.e(tag, "LOST DMR: " + newRenderer.getName());

                    if (listener.isWDTV(newRenderer.getModelName())) {
                        // A renderer whose name is flagged as in use stays in the list, and
                        // nothing is reported.
                        if (newRenderer.isDeviceNameInUse()){
                            Log.e(tag, "LOST DMR: DeviceNameInUse: " + newRenderer.getName());
                            return;
                        }
                        for (LocalDevice device : dmrDevicesList) {
                            if (device.getDeviceID().equals(newRenderer.getDeviceID())
                                    && StringUtils.isEquals(device.getName(), newRenderer.getName())) {
                                removedDevice = device;
                                break;
                            }
                        }
                        if (removedDevice != null) {
                            // only remove the device if it is really unreachable
                            boolean check = WdRemoteApplication.getInstance().getNetworkAgent()
                                    .checkConnected(ActivityUtils.getUrl(removedDevice.getHost()));
                            if (!check) {
                                dmrDevicesList.remove(removedDevice);
                                // The listener receives the object built from the lost bookmark,
                                // not the removed list entry; both have the same id and name.
                                listener.dmrDeviceRemoved(newRenderer);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(tag, "TwonkyService onRendererLost: ", e);
                }
            }
        });
    }

    @Override
    public void onCriticalError(String reason) {
        Log.d(tag, "TwonkyService onCriticalError: " + reason);
        if (null != initTask) {
            boolean cancel = initTask.cancel(true);
            Log.d(tag, "onCriticalError, cancelled: " + cancel);
            threadPoolExecutor.shutdownNow();
            Log.d(tag, "onCriticalError, after shutdownNow");
        }
        if (null != listener) {
            listener.onCriticalError(reason);
        }
    }

    @Override
    public void onNetworkConfigurationChanged() {
        Log.e(tag, "TwonkyService onNetworkConfigurationChanged: ");
    }

    @Override
    public void onRestartPending(String reason) {
        Log.d(tag, "TwonkyService onRestartPending: " + reason);
    }

    @Override
    public void onRunStateChanged(MediaControl.RunState runState) {
        Log.d(tag, "TwonkyService onRunStateChanged: ");
    }

    @Override
    public void onRendererAvailableActionsChanged(RendererContext rendererContext) {
        Log.d(tag, "TwonkyService onRendererAvailableActionsChanged: ");
    }

    @Override
    public void onRendererBrightnessChanged(RendererContext rendererContext) {
        Log.d(tag, "TwonkyService onRendererBrightnessChanged: ");
    }

    @Override
    public void onRendererContrastChanged(RendererContext rendererContext) {
        Log.d(tag, "TwonkyService onRendererContrastChanged: ");
    }

    @Override
    public void onRendererDurationChanged(RendererContext renderer) {
        Log.d(tag, "TwonkyService onRendererDurationChanged: ");
    }

    @Override
    public void onRendererErrorStatusChanged(RendererContext renderer) {
        Log.d(tag, "TwonkyService onRendererErrorStatusChanged: ");
    }

    @Override
    public void onRendererLoudnessChanged(RendererContext renderer) {
        Log.d(tag, "TwonkyService onRendererLoudnessChanged: ");
    }

    @Override
    public void onRendererMetadataChanged(RendererContext renderer) {
        Log.d(tag, "TwonkyService onRendererMetadataChanged: ");
    }

    @Override
    public void onRendererMuteChanged(RendererContext renderer) {
        Log.d(tag, "TwonkyService onRendererMuteChanged");
        if( null != renderer) {
            Log.d(tag, "TwonkyService onRendererMuteChanged: isMuted: " + renderer.isMuted());
        }
    }

    @Override
    public void onRendererNoMediaPresent(RendererContext renderer) {
        Log.d(tag, "TwonkyService onRendererNoMediaPresent: ");
    }

    @Override
    public void onRendererPausedPlayback(RendererContext renderer) {
        Log.d(tag, "TwonkyService onRendererPausedPlayback: ");
    }

    @Override
    public void onRendererPausedRecording(RendererContext renderer) {
        Log.d(tag, "TwonkyService onRendererPausedRecording: ");
    }

    @Override
    public void onRendererPlaying(RendererContext renderer) {
        Log.d(tag, "TwonkyService onRendererPlaying: ");
    }

    @Override
    public void onRendererRecording(RendererContext renderer) {
        Log.d(tag, "TwonkyService onRendererRecording: ");
    }

    @Override
    public void onRendererStatusChanged(RendererContext renderer) {
        Log.d(tag, "TwonkyService onRendererStatusChanged: ");
    }

    @Override
    public void onRendererStopped(RendererContext renderer) {
        Log.e(tag, "TwonkyService onRendererStopped: " + renderer.getMetadata());
    }

    @Override
    public void onRendererTransitioning(RendererContext renderer) {
        Log.d(tag, "TwonkyService onRendererTransitioning: ");
    }

    @Override
    public void onRendererVolumeChanged(RendererContext renderer) {
        Log.d(tag, "TwonkyService onRendererVolumeChanged: ");
    }

    /**
     * Offline-loaded servers and renderers are ignored and never enter the device lists.
     */
    @Override
    public void onServerOfflineLoaded(ServerContext server, Bookmark bookmark) {

    }

    @Override
    public void onRendererOfflineLoaded(RendererContext renderer, Bookmark bookmark) {

    }

    @Override
    public void onRendererParentalRatingChanged(RendererContext rendererContext) {

    }

}
