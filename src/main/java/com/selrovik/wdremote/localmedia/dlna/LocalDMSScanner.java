/*
 * Keeps the list of discovered media servers and chooses which one LocalMediaController uses. The
 * singleton registers itself with WDRemoteState when it is built. It then receives detect and
 * remove callbacks, which edit currentDMSList, and connection updates, which gate selection.
 * populateDMSList reports the list to LocalMediaController and selects a server by the
 * 'SSID|deviceID' string kept in PrefStorage. When no string is saved, it stores and selects the
 * first server. Most follow-up work is posted to LocalMediaController's global task queue, and
 * populateDMSList itself is synchronized.
 */
package com.selrovik.wdremote.localmedia.dlna;

import android.content.Context;
import android.os.Handler;

import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.core.impl.NetworkHelper;
import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.util.PrefStorage;
import com.selrovik.wdremote.localmedia.util.Utilities;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.status.MediaStatusGrabber;
import com.selrovik.wdremote.status.model.Status;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class LocalDMSScanner implements WDRemoteState.WDRemoteStateListener {

    private static final String tag = "LocalDMSScanner";

    private Context mContext = null;

    /**
     * Filled by listenerDMSDeviceDetected and emptied by the remove and clear methods; getDMSList
     * hands out this same list object.
     */
    private List<LocalDevice> currentDMSList = new ArrayList<LocalDevice>();

    private static volatile LocalDMSScanner instance = null;

    /**
     * Handler passed to setDMSServer on every selection; only the one from the first getInstance
     * call is kept.
     */
    private Handler handler = null;

    private LocalDMSScanner(Context context, Handler handler) {
        this.mContext = context;
        this.handler = handler;
        // Registration happens once, when the single instance is built, so listener callbacks
        // reach this object.
        WDRemoteState.setWDRemoteStateListener(this);

    }

    /*
     * Double-checked locking singleton.
     */
    public static LocalDMSScanner getInstance(Context context, Handler handler)
            throws Exception {
        if (instance == null) {
            synchronized (LocalDMSScanner.class) {
                if (instance == null) {
                    instance = new LocalDMSScanner(context, handler);
                }
            }

        }
        // A later call fills in the context only when the stored one is null; a non-null context
        // is never replaced.
        if (instance.mContext == null && context != null) {
            instance.mContext = context;
        }
        return instance;

    }

    public void deviceListUpdated() {
        Log.d(tag, "LocalDMSScanner deviceListUpdated");
        // The list work is queued on the global task queue rather than run on the caller's thread.
        LocalMediaController.getInstance().getGlobalTaskQueue()
                .addTask(new Runnable() {

                    @Override
                    public void run() {
                        Log.d(tag, "LocalDMSScanner deviceListUpdated");
                        populateDMSList();
                    }
                });

    }

    /**
     * Unlike deviceListUpdated, this runs populateDMSList on the caller's thread. Setting false
     * only stops later selections; it clears nothing.
     */
    public void setWDTVConnectedStatus(boolean currentStatus) {
        isWDTVConnected = currentStatus;
        if (isWDTVConnected) {
            populateDMSList();
        }
    }

    /**
     * Type 10 devices are selected at once. Other devices are re-typed first by a task added to
     * the front of the queue. That task reads the media status and sets type 11 when its id equals
     * "9", otherwise 12, then selects the device. A failure is logged and nothing is selected. The
     * type set here decides which browser LocalMediaBrowserBuilder returns.
     */
    private void setAPITypeForDevice(final LocalDevice selected) {
        if (selected.getDeviceType() != 10) {
            LocalMediaController.getInstance().getGlobalTaskQueue()
                    .addTaskFirst(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Status progressStatus = NetworkHelper
                                        .getNetworkHelper().getWDTVMediaStatus();
                                if (!progressStatus.getStatus()
                                        .getmMediaStatusId().equals("9")) {
                                    selected.setDeviceType(12);
                                } else {
                                    selected.setDeviceType(11);
                                }

                                LocalMediaController
                                        .getInstance()
                                        .setDMSServer(selected, handler);
                            } catch (Exception e) {
                                Log.e(tag, "checkForUSBMetadataProgress "
                                        + e.getMessage());
                            }
                        }
                    });
        } else {
            LocalMediaController.getInstance().setDMSServer(selected, handler);

        }
    }

    /**
     * Does nothing when isWDTVConnected is false or the list is empty. Example: with
     * 'HomeNet|uuid-1' saved while on HomeNet, it selects the listed device whose ID is 'uuid-1'.
     * On another network, or with no matching ID, nothing is selected, though the list has already
     * been reported.
     */
    private synchronized void populateDMSList() {
        if (isWDTVConnected) {
            Log.d(tag, "LocalDMSScanner populateDMSList");
            try {
                List<LocalDevice> dmsServers = null;
                dmsServers = getDMSList();

                if (dmsServers == null || dmsServers.size() == 0) {
                    return;
                }
                LocalMediaController.getInstance().dMSServerListUpdated(
                        dmsServers);
                String ssidDmsString = PrefStorage.getDMSUUID(mContext);
                if (ssidDmsString == null || ssidDmsString.length() == 0) {
                    // no stored server yet: remember and select the first one
                    PrefStorage.setDMSUUID(mContext,createSsidDmsString(Utilities.getSSIDString(mContext), dmsServers.get(0)
                            .getDeviceID()));
                    LocalMediaController.getInstance().setDMSServer(
                            dmsServers.get(0), handler);
                } else {
                    if (Utilities.getSSIDString(mContext)
                            .equals(getSSIDString(ssidDmsString))) {
                        // same network found
                        String dmsUUID = getDmsString(ssidDmsString); // return UUID
                        ListIterator<LocalDevice> iterator = dmsServers
                                .listIterator();
                        while (iterator.hasNext()) {
                            LocalDevice device = iterator.next();
                            if (dmsUUID.equals(device.getDeviceID())) {
                                Log.d(tag, "setDMSServer " + device.getName());
                                setAPITypeForDevice(device);
                            }
                        }
                    } else {
                        return;
                    }
                }
            } catch (Exception e1) {
                Log.e(tag, e1.getMessage(), e1);
            }

        } else {
            Log.e(tag, "LocalDMSScanner populateDMSList WDTV not connected");
        }
    }

    /**
     * Joins SSID and device ID with '|'; 'HomeNet' and 'uuid-1' give 'HomeNet|uuid-1'.
     */
    private String createSsidDmsString(String mSSID, String udn) {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(mSSID);
        strBuffer.append('|');
        strBuffer.append(udn);
        return strBuffer.toString();
    }

    /**
     * Returns the text after the first '|'. With no '|', indexOf gives -1 and the whole string
     * comes back; null gives an empty string.
     */
    private String getDmsString(String ssidDmsString) {
        String ret;
        if (ssidDmsString != null) {
            int idx = ssidDmsString.indexOf('|');
            ret = ssidDmsString.substring(idx + 1);
        } else {
            ret = new String();
        }
        return ret;
    }

    /**
     * Returns the text before the first '|', or an empty string when there is no '|' or the input
     * is null.
     */
    private String getSSIDString(String ssidDmsString) {
        String ret = null;
        if (ssidDmsString != null) {
            int idx = ssidDmsString.indexOf('|');
            if (idx != -1)
                ret = ssidDmsString.substring(0, idx);
            else
                ret = new String();
        } else {
            ret = new String();
        }
        return ret;
    }

    public void clearDMSList() {
        if (currentDMSList != null) {
            currentDMSList.clear();
        }
    }

    /**
     * False until setWDTVConnectedStatus(true); populateDMSList checks it before anything else.
     */
    private boolean isWDTVConnected;

    /**
     * Get the list of all devices discovered by the current device discovery
     * method.
     */
    public List<LocalDevice> getDMSList() {

        return currentDMSList;

    }

    @Override
    public void listenerDMSDeviceDetected(final LocalDevice device) {
        Log.d(tag, "listenerDMSDeviceDetected, device url:"
                + device.getBaseURL());

        // Skip devices that are already in the list.
        if (!isDuplicateDevice(device)) {
            currentDMSList.add(device);
            Log.d(tag, "listenerDMSDeviceDetected, device name: "
                    + device.getName());
            if (LocalMediaController.getInstance().getCurrentDMS() == null) {
                LocalMediaController.getInstance().getGlobalTaskQueue()
                        .addTask(new Runnable() {
                            @Override
                            public void run() {
                                populateDMSList();

                            }
                        });
            } else {
                LocalMediaController.getInstance().dMSServerListUpdated(
                        getDMSList());
            }
        }

    }

    /**
     * Drops devices of type 11 or 12. Matches are collected first and removed afterwards, because
     * removing inside the for-each over currentDMSList would throw
     * ConcurrentModificationException.
     */
    public void clearUSBDevices() {
        List<LocalDevice> tempList = new ArrayList<LocalDevice>();
        for (LocalDevice mDevice : currentDMSList) {
            if (mDevice.getDeviceType() == 11
                    || mDevice.getDeviceType() == 12) {
                tempList.add(mDevice);
            }
        }
        for (LocalDevice mDevice : tempList) {
            currentDMSList.remove(mDevice);
        }
    }

    /**
     * The comparison key depends on the stored entry's type: type 10 entries match by name, all
     * others by base URL. For example, a listed type 10 server named 'Media' makes any new device
     * named 'Media' a duplicate, whatever its URL.
     */
    private boolean isDuplicateDevice(LocalDevice device) {
        int currentListLength = currentDMSList.size();

        boolean found = false;

        for (int i = 0; i < currentListLength; i++) {
            LocalDevice anyDevice = currentDMSList.get(i);

            if (anyDevice.getDeviceType() == 10) {
                if (StringUtils.isEquals(anyDevice.getName(), (device.getName()))) {
                    found = true;
                    break;
                }
            } else {
                if (StringUtils.isEquals(anyDevice.getBaseURL(), (device.getBaseURL()))) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    @Override
    public void listenerDMSDeviceRemoved(final LocalDevice device) {
        LocalDevice deviceToRemove = null;
        // If several entries share the ID, the last one found is the one removed.
        for (LocalDevice mDevice : currentDMSList) {
            if (mDevice.getDeviceID().equalsIgnoreCase(device.getDeviceID())) {
                deviceToRemove = mDevice;
            }
        }
        if (deviceToRemove != null) {
            currentDMSList.remove(deviceToRemove);
            MediaStatusGrabber.getInstance().stop(deviceToRemove);
        }
        LocalMediaController.getInstance().getGlobalTaskQueue()
                .addTask(new Runnable() {

                    @Override
                    public void run() {
                        Log.d(tag, "LocalDMSScanner listenerDMSDeviceRemoved "
                                + device.getName());
                        if (LocalMediaController.getInstance().getCurrentDMS() != null) {
                            if (LocalMediaController.getInstance()
                                    .getCurrentDMS().getDeviceID()
                                    .equals(device.getDeviceID())) {
                                LocalMediaController.getInstance()
                                        .dMSServerListUpdated(currentDMSList);
                                LocalMediaController.getInstance()
                                        .clearCurrentSelectedDevice(device);
                            } else {
                                LocalMediaController.getInstance()
                                        .dMSServerListUpdated(getDMSList());
                            }
                        } else {
                            populateDMSList();
                        }

                    }
                });

    }

    @Override
    public void listenerDMRDeviceRemoved(LocalDevice device) {
    }

}
