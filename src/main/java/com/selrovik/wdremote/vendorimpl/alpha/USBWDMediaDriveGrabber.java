/*
 * Runs a background polling loop that asks the network helper for the USB drives of the current
 * host and tracks the known drives in a static map keyed by mount point. A new drive found in a
 * poll is wrapped as a USBWDLocalDevice, stored in the map and reported to the WDRemoteState
 * listener as detected. A drive that has vanished is reported as removed and then dropped from the
 * map. getInstance creates the single instance and starts its thread, and stopDriveGrabber clears
 * the shared flag so the loop ends after its current sleep.
 */
package com.selrovik.wdremote.vendorimpl.alpha;

import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.core.impl.NetworkHelper;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class USBWDMediaDriveGrabber implements Runnable {
    private static final String TAG = USBWDMediaDriveGrabber.class.getName();
    private static Thread mRunner;
	/**
	 * Volatile so that a stop request from another thread is seen by the loop; getInstance sets it
	 * back to true.
	 */
	private static volatile boolean mIsRunning = true;
	private static USBWDMediaDriveGrabber mLibGrabber = null;
	/**
	 * Static and shared across polls; a ConcurrentHashMap lets clearCurrentMediaDrives run while
	 * the loop iterates over it.
	 */
	private static ConcurrentHashMap<String, USBWDLocalDevice> mUSBDriveMap = new ConcurrentHashMap<String, USBWDLocalDevice>();
	private static final int USB_MEDIA_STATUS_FREQUENCY = 5000;
	private static final int USB_MEDIA_STATUS_FREQUENCY_LONG = 30000;
	/**
	 * Starts at 5000 ms and becomes 30000 ms once any drive has been added; nothing in this class
	 * sets it back.
	 */
	private int currentFrequency = USB_MEDIA_STATUS_FREQUENCY;

	private NetworkHelper mHelper = NetworkHelper.getNetworkHelper();
	MainControlActivity mActivity;
	
	private USBWDMediaDriveGrabber(MainControlActivity activity) {
		this.mActivity = activity;
	} 
	
	/**
	 * Always re-arms mIsRunning and starts a new thread if the previous one has exited; a second
	 * call returns the old instance, and the activity argument is then ignored.
	 */
	public static synchronized USBWDMediaDriveGrabber getInstance(MainControlActivity activity) {
		mIsRunning = true;
		if (mLibGrabber == null) {
			mLibGrabber = new USBWDMediaDriveGrabber(activity);
		}
		if (mRunner == null || !mRunner.isAlive()) {
			mRunner = new Thread(mLibGrabber, "USBWDMediaLibraryGrabber");
			mRunner.start();
		}
		return mLibGrabber;
	}
	
	/**
	 * The loop checks the flag only between polls, so it can take up to currentFrequency ms to
	 * stop.
	 */
	public static void stopDriveGrabber() {
		mIsRunning = false;
	}
	
	/**
	 * After clearing, the next poll that reports at least one drive treats every drive as new and
	 * fires detected events again.
	 */
	public static void clearCurrentMediaDrives() {
        mUSBDriveMap.clear();
    }
	
	public void run() {
		while (mIsRunning) {
			try {
				// With no current host the poll is skipped, but the finally block still sleeps.
				if (!StringUtils.isNull(mActivity.getCurrentHost())) {
					handleUSBDevices(mHelper.getUSBDrives());
				}
			} catch (Exception e) {
				// Any failure in a poll is logged and the loop keeps running.
				Log.e(TAG, e.getMessage(), e);
			} finally {
				try {
					Thread.sleep(currentFrequency);
				} catch (Exception e) {
					Log.e(TAG, "sleep failed!!!!!" + e.getMessage(), e);
				}
			}
		}
		Log.w(TAG, ">>------------------------>> USBWDMediaGrabber is stopped!");
	}
	
	 // Identify and status of USB connected devices
    private void handleUSBDevices(HashMap<String, USBWDDrive> dmsList) {
        // Only a change in count triggers work: a known map of 2 and a report of 3 takes the add
        // branch, while a report of 1 takes the remove branch.
        if ((dmsList != null) && (dmsList.size() != mUSBDriveMap.size())) {
            ArrayList<LocalDevice> usbDriveList = new ArrayList<LocalDevice>();
            // first check if new drive added
            if (dmsList.size() > mUSBDriveMap.size()) {
                // new drive added
                Log.d(TAG, "Media API new device/s added");
                currentFrequency = USB_MEDIA_STATUS_FREQUENCY_LONG;
                for (String mMountPath : dmsList.keySet()) {
                    // The map is keyed by each drive's own mount point, not by the key that
                    // dmsList uses.
                    if (!mUSBDriveMap.containsKey(dmsList.get(mMountPath).getM_mountPoint())) {
                       
                        // Add all new devices
                        USBWDLocalDevice localDmsDevice = new USBWDLocalDevice(dmsList.get(mMountPath).getM_mountPoint(), 
                        		dmsList.get(mMountPath).getM_libraryName(), dmsList.get(mMountPath).getSourceType());
                        usbDriveList.add(localDmsDevice);
                        mUSBDriveMap.put(dmsList.get(mMountPath).getM_mountPoint(), localDmsDevice);
                        WDRemoteState.getWDRemoteStateListener().listenerDMSDeviceDetected(localDmsDevice);
                    }
                }
            } else {
                Log.d(TAG, "Media API device/s removed");
                // drive removed
                for (String usb : mUSBDriveMap.keySet()) {
                    // Removal compares the map's keys against the keys of dmsList.
                    if (!dmsList.keySet().contains(usb)) {
                        WDRemoteState.getWDRemoteStateListener().listenerDMSDeviceRemoved(mUSBDriveMap.get(usb));
                        // The listener is notified first, so it still receives the device object
                        // before the entry is removed.
                        mUSBDriveMap.remove(usb);
                    }
                }
            }
        }
    }

}
