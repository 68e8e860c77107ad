/*
 * Contract for a discovered device: identity and descriptor getters, connection state, display
 * name, model-based type checks, refresh from another instance, and an isEqual test kept apart
 * from equals. The constants are the kinds passed to setDeviceType and returned by getDeviceType.
 */
package com.selrovik.wdremote.model;

import com.selrovik.wdremote.GlobalConstant;
import com.selrovik.wdremote.core.impl.DataBaseAgent;

public interface LocalDevice {

    /**
     * Server kinds use 0xa to 0xc and the renderer kind is 0x14 (20); AbstractLocalDevice stores
     * whichever int is given without checking it.
     */
    public final static int SERVER_DLNA = 0xa;
    public final static int SERVER_USB = 0xb;
    public final static int SERVER_USB_FILE = 0xc;
    public final static int RENDERER_DLNA = 0x14;

    public String getName();

    public String getHost();

    public String getModelName();

    public String getManufacturer();

    public String getBaseURL();

    public String getDeviceID();

    public String getModelDesc();

    public String getModelNumber();

    public GlobalConstant.DeviceState getConnectState();

    public void setConnectState(GlobalConstant.DeviceState s);

    /**
     * The user friendly name of the device, for display in UI.
     */
    public String getDisplayName();

    public int getWdTvLiveType();

    public void updateDevice(DataBaseAgent db, LocalDevice device);

    public void updateDevice(LocalDevice device);

    /**
     * Checks whether the device name ends with "- currently in use" string
     */
    public boolean isDeviceNameInUse();

    public boolean isStadium();

    public boolean isEqual(LocalDevice tobeCompared);

    public String getIconURL();

    public String getSsid();

    public void setDisplayName(String displayName);

    public int getDeviceType();

    public void setDeviceType(int deviceType);
}
