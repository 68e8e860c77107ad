/*
 * Adapts a mounted USB or SMB source to the AbstractLocalDevice model. The mount point fills both
 * host and base URL, and the library name fills the name. The identity getters return the mount
 * point, the vendor description fields are empty, and the connection state is fixed.
 */
package com.selrovik.wdremote.vendorimpl.alpha;

import com.selrovik.wdremote.GlobalConstant;
import com.selrovik.wdremote.model.AbstractLocalDevice;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

public class USBWDLocalDevice extends AbstractLocalDevice {

	private static final String tag = USBWDLocalDevice.class.getSimpleName();
	
	public static final int SOURCE_TYPE_USB = 10;
	public static final int SOURCE_TYPE_SMB = 11;
	private int sourceType = SOURCE_TYPE_USB;
	
	public USBWDLocalDevice(String mountPoint, String libraryName, int sourceType) {
		mHost = mountPoint;
		mBaseURL = mountPoint;
		mName = libraryName;
		this.sourceType = sourceType;
	}
	
	@Override
	public String getName() {
		// A USB source shows its library name; SMB or any other source type shows the mount point
		// instead.
		if(sourceType == SOURCE_TYPE_USB)
			return mName;
		else
			return mBaseURL;
	}

	@Override
	public String getSsid() {
		return mHost;		
	}

	@Override
	public String getDeviceID() {
		return mHost;
	}

	@Override
	public String getHost() {
		return mHost;
	}

	@Override
	public String getManufacturer() {
		return "";
	}

	@Override
	public String getModelName() {
		return "";
	}

	public String getBaseURL() {
		return mBaseURL;
	}

	@Override
	public String getModelDesc() {
		return "";
	}

	@Override
	public String getModelNumber() {
		return "";
	}

	@Override
	public GlobalConstant.DeviceState getConnectState() {
		Log.d(tag, "getConnectState");
		// Always reports connected, and setConnectState below ignores its argument, so this never
		// changes.
		return GlobalConstant.DeviceState.DEVICE_CONNECTED;
	}

	@Override
	public void setConnectState(GlobalConstant.DeviceState cS) {
		
	}

	@Override
	public int getDeviceType() {
		// A stored type of 0 is reported as 11; any other value is returned unchanged.
		if(mDeviceType == 0) {
			return 11;
		}else{
			return mDeviceType;
		}		
	}

	@Override
	public String getDisplayName() {
		// With no display name set, falls back to getName, so the label follows the source-type
		// rule above.
		if(StringUtils.isNull(mDisplayName)) {
			return getName();
		}else{
			return mDisplayName;
		}
	}
	
	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}
}
