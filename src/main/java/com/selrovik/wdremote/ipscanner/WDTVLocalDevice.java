package com.selrovik.wdremote.ipscanner;

import com.selrovik.wdremote.GlobalConstant;
import com.selrovik.wdremote.model.AbstractLocalDevice;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

/**
 * One of the WDTV devices
 */
public class WDTVLocalDevice extends AbstractLocalDevice {
	
	private static final String tag = "WDTVLocalDevice";
	
	public WDTVLocalDevice(final String baseUrl, final String deviceModel, final String deviceName, final String ssid) {
		super();
		// The base URL serves as base URL and device ID, so two devices are treated as the same
		// only when their URLs match. The host is its scheme and address alone, as for every
		// other device.
		mHost = StringUtils.getDeviceHost(baseUrl);
	    mBaseURL = baseUrl;
	    mModelName = deviceModel;
	    mName = deviceName;
	    // Display name starts as the device name; getDisplayName falls back to getName when it is
	    // later set empty.
	    mDisplayName = deviceName;
	    mDeviceID = baseUrl;
	    mSsid = ssid;
	    Log.d( tag, "device: " + toString() );
	}

	@Override
	public String getName() {
		return mName;
	}
	
	@Override
	public String getSsid() {
		return mSsid;
	}

	@Override
	public String getDeviceID() {
		return mDeviceID;
	}

	@Override
	public String getHost() {
		return mHost;
	}

	@Override
	public String getManufacturer() {
		return mManufacturer;
	}

	@Override
	public String getModelName() {
		return mModelName;
	}

	@Override
	public String getBaseURL() {
		return mBaseURL;
	}

	@Override
	public String getModelDesc() {
		return mDesc;
	}

	@Override
	public String getModelNumber() {
		return mModelNumber;
	}

	@Override
	public GlobalConstant.DeviceState getConnectState() {
		Log.d( tag, "getConnectState" );
		// Connection state is not tracked for these devices; setConnectState ignores its argument.
		return GlobalConstant.DeviceState.DEVICE_STATE_UNDEFINED;
	}

	@Override
	public void setConnectState(GlobalConstant.DeviceState connectState) {
	}

	@Override
	public int getDeviceType() {
		Log.d( tag, "getDeviceType" );
		// Type 0 matches none of the types 10, 11 or 12 that LocalMediaController maps for
		// analytics, so it is logged as "Unknown".
		return 0;
	}

	@Override
	public String getDisplayName() {
		return StringUtils.isNull(mDisplayName) ? getName() : mDisplayName;
	}
	
	@Override
	public void setDisplayName( String newName ) {
		mDisplayName = newName;
	}
}
