/*
 * Parses one newline-separated device record into private fields that have no setters, and exposes
 * them through the read-only getters of the discovered-device interface. All parsing happens in
 * the constructor, and nothing changes after it runs.
 */
package com.pv.twonky.localserver.impl;

import com.pv.twonky.localserver.ClientDevice;

/**************************************************************************
 * Purpose : Implementation of discovered devices
 **************************************************************************/
public class DiscoveredDeviceImpl implements ClientDevice.DiscoveredDevice
{
    private String mIp;
    private String mFriendlyName;
    private String mDeviceType;
    private String mId;
    private String mMac;
    private boolean mIsEnabled;
    private boolean mIsAggregationServer;
    private String mDeviceKey;
    private String mViewName;
    private boolean mHasDefaultView;
    private String mIcon;
    private String mIconMimeType;
    private String mDeviceCategory;

    /**
     * Expects at least 13 lines in this fixed order: key, id, MAC, IP, aggregation flag, enabled
     * flag, type, icon, icon MIME type, view name, default-view flag, friendly name and category.
     * Any lines after the thirteenth are ignored.
     */
    public DiscoveredDeviceImpl(String deviceData)
    {
        String[] deviceValues = deviceData.split("\n");
        // split drops trailing empty strings, so a record whose last fields are empty yields fewer
        // than 13 entries and is rejected here too. A null argument throws NullPointerException at
        // the split.
        if (deviceValues.length < 13)
            throw new IllegalArgumentException("Invalid device data string: \"" + deviceData + "\".");
        int index = 0;
        mDeviceKey = deviceValues[index++];
        mId = deviceValues[index++];
        mMac = deviceValues[index++];
        mIp = deviceValues[index++];
        // Each flag is true only for the exact lowercase text "true"; "True", "1" or an empty line
        // all give false.
        mIsAggregationServer = deviceValues[index++].equals("true");
        mIsEnabled = deviceValues[index++].equals("true");
    	mDeviceType = deviceValues[index++];
        mIcon = deviceValues[index++];
        mIconMimeType = deviceValues[index++];
        mViewName = deviceValues[index++];
        mHasDefaultView = deviceValues[index++].equals("true");
        mFriendlyName = deviceValues[index++];
        mDeviceCategory = deviceValues[index++];
    }

    public String getDeviceKey()
    {
        return mDeviceKey;
    }

    public String getDeviceType() {
    	return mDeviceType;
    }
    
    public String getFriendlyName()
    {
        return mFriendlyName;
    }
    
	public String getIcon() {
		return mIcon;
	}

	public String getIconMimeType() {
		return mIconMimeType;
	}

    public String getDeviceId()
    {
        return mId;  
    }

    public String getIpAddress()
    {
        return mIp;
    }

    public String getMacAddress()
    {
        return mMac;
    }

	public String getViewName()
	{
		return mViewName;
	}

	public boolean hasDefaultView()
	{
		return mHasDefaultView;
	}

	public boolean isAggregationServer()
	{
		return mIsAggregationServer;
	}

	public boolean isEnabled()
	{
		return mIsEnabled;
	}
	
	@Override
	public String getDeviceCategory() {
		return mDeviceCategory;
	}

}
