package com.pv.twonky.localserver.impl;

import com.pv.twonky.localserver.ClientDevice;

/**************************************************************************
 * Purpose : One entry of the server's list of supported devices, read from
 *           a "name, value" line of its reply
 **************************************************************************/
public class SupportedDeviceImpl implements ClientDevice.SupportedDevice
{
    private String mName;
    private String mValue;

    /**
     * Both values are kept as given, null included; nothing is trimmed or checked.
     */
    public SupportedDeviceImpl(String name, String value)
    {
        mName = name;
        mValue = value;
    }

    public String getName()
    {
        return mName;
    }

    public String getValue()
    {
        return mValue;
    }
}
