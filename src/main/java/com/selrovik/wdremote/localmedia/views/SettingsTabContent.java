/*
 * Manages the media-server list popup for the settings tab. populateDMSList reads the current
 * server list from the LocalDMSScanner singleton and creates a DeviceListWindow on first use. That
 * window is anchored to the activity's settings tab on tablets and to the phone selector view
 * otherwise. The list and handler are passed to the window only while the media view is open. The
 * update callbacks repopulate the list on the UI thread, opening the popup only when asked to.
 */
package com.selrovik.wdremote.localmedia.views;

import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovik.wdremote.localmedia.dlna.LocalDMSScanner;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.widget.DeviceListWindow;
import com.selrovik.wdremote.util.ActivityUtils;
import com.selrovik.wdremote.util.Log;

import java.util.List;

public class SettingsTabContent extends AbstractTabContent {

	private DeviceListWindow mDeviceListWindow;
	private TextView phoneDeviceSelect;
	private static final String tag = SettingsTabContent.class.getName();

	public SettingsTabContent(MainControlActivity context, Handler handler,
			LinearLayout settingsTab, TextView phoneDeviceSelect) {
		mContext = context;
		mHandler = handler;
		this.phoneDeviceSelect = phoneDeviceSelect;
	}

	@Override
	public void mediaServerChanged(LocalDevice selectedDevice) {

	}

	@Override
	public void newMediaContentReady(WDMediaItem mediaItem) {
		// Repopulates the server list without opening the popup.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				populateDMSList(false);
			}
		});
	}

	@Override
	public void removeViews() {

	}

	@Override
	public void clearData() {

	}

	@Override
	public void clearContent() {
		if (mDeviceListWindow != null) {
			mDeviceListWindow.clearDMSList();
		}
	}

	/**
	 * The devices argument is not read; populateDMSList takes the list from the scanner.
	 */
	public void newMediaServerListUpdated(final List<LocalDevice> devices,
			final boolean needPopup) {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				populateDMSList(needPopup);
			}
		});
	}

	public void populateSettingsTab() {
		populateDMSList(true);
	}

	private void populateDMSList(boolean needPopup) {
		try {
			List<LocalDevice> dmsServers = LocalDMSScanner.getInstance(
					mContext, mHandler).getDMSList();

			// The anchor is fixed when the window is first created and is not re-evaluated on
			// later calls.
			if (mDeviceListWindow == null) {
				if (ActivityUtils.isTabletDevice()) {
					mDeviceListWindow = new DeviceListWindow(
							mContext, mContext.getSettingTab());
				} else {
					mDeviceListWindow = new DeviceListWindow(
							mContext, phoneDeviceSelect);
				}
			}

			// Even when the window exists, the list is left unchanged if the media view is closed,
			// so data arriving while it is closed is not shown until a later populate.
			if (mDeviceListWindow != null && mContext.isMediaViewOpened()) {
				mDeviceListWindow.setBreadcrumbData(dmsServers);
				mDeviceListWindow.setHandle(mHandler);
				if (needPopup) {
					mDeviceListWindow.show();
				}
			}
		} catch (Exception e) {
			Log.e(tag, "DeviceSettings()", e);
		}
	}

	@Override
	public void showProgress() {

	}

	public void dismiss() {
		if (mDeviceListWindow != null) {
			mDeviceListWindow.dismiss();
		}
	}

}
