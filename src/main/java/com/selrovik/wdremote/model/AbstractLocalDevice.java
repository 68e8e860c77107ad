/*
 * Shared base for local devices that holds discovery fields, maps the model name to a numeric
 * type, copies descriptor fields from another device, and detects or strips a "- currently in use"
 * name suffix. Both updateDevice variants overwrite this object's fields from the given device.
 * The database variant then passes this object to insertDeviceTask, while the other also sets
 * mDisplayName. hashCode rests on the device id, whereas isEqual compares host, name and device
 * type.
 */
package com.selrovik.wdremote.model;

import com.selrovik.wdremote.GlobalConstant;
import com.selrovik.wdremote.core.impl.DataBaseAgent;
import com.selrovik.wdremote.util.Log;

public abstract class AbstractLocalDevice implements LocalDevice {
    private static final String tag = "AbstractLocalDevice";

    protected String mName;
    protected String mHost;
    protected String mModelName;
    protected String mManufacturer;
    protected String mBaseURL;
    protected String mDesc;
    protected String mModelNumber;
    protected String mIconURL;
    protected String mDeviceID;
    protected String mDisplayName;
    protected String mSsid;
    protected int mDeviceType;
    protected GlobalConstant.DeviceState mConnectState = GlobalConstant.DeviceState.DEVICE_STATE_UNDEFINED;
    protected boolean isRenderer;

    @Override
    public int getWdTvLiveType() {
        // Stays -1 when mModelName is null or matches none of the names; matching is exact and
        // case sensitive, e.g. "WD TV Live Hub" gives 2 and "WD TV Play" gives 6.
        int type = -1;
        if (mModelName != null) {
            if (mModelName.equals("WD TV") || mModelName.equals("WD TV Live")) {
                type = 4;
            } else if (mModelName.equals("WD TV Live Hub")) {
                type = 2;
            } else if (mModelName.equals("WD TV HD Live") || mModelName.equals("WD TV Live Plus")) {
                type = 5;
            } else if (mModelName.equals("WD TV Play")) {
                type = 6;
            }
        }
        Log.d(tag, String.format("getWdTvLiveType, mModelName: %s, type: %d", mModelName, type));
        return type;
    }

    @Override
    public void updateDevice(DataBaseAgent db, LocalDevice device) {
        // Null inputs leave every field untouched and skip the database write.
        if (db == null || device == null) {
            return;
        }
        Log.d(tag, "updateDevice, device: "+device);
        try {
            // Update this instead of retain two copies of data
            this.mName = device.getName();
            this.mHost = device.getHost();
            this.mModelName = device.getModelName();
            this.mManufacturer = device.getManufacturer();
            this.mBaseURL = device.getBaseURL();
            this.mDesc = device.getModelDesc();
            this.mModelNumber = device.getModelNumber();
            this.mDeviceID = device.getDeviceID();

            // Runs only after all fields are copied, so the stored record reflects the new values;
            // any exception is logged and swallowed, leaving fields already copied in place.
            db.insertDeviceTask(this);
        } catch (Exception e) {
            Log.e(tag, "updateDevice", e);
        }
    }

    @Override
    public void updateDevice(LocalDevice device) {
        if (device == null) {
            return;
        }
        try {
            // Update this instead of retain two copies of data
            this.mName = device.getName();
            this.mHost = device.getHost();
            this.mModelName = device.getModelName();
            this.mManufacturer = device.getManufacturer();
            this.mBaseURL = device.getBaseURL();
            this.mDesc = device.getModelDesc();
            this.mModelNumber = device.getModelNumber();
            this.mDeviceID = device.getDeviceID();
            // Unlike the database variant, this one also resets the display name to the raw device
            // name.
            this.mDisplayName = device.getName();

        } catch (Exception e) {
            Log.e(tag, "updateDevice", e);
        }
    }

    /**
     * Strips the suffix only when present: "Den - currently in use" is cut at the last "-" and
     * trimmed to "Den"; other names, including null, are returned unchanged, and mName is not
     * modified.
     */
    protected String checkDeviceNameInUse(String name) {
        try {
            if (name != null && name.endsWith("- currently in use")) {
                int index = name.lastIndexOf("-");
                name = name.substring(0, index);
                name = name.trim();
            }
        } catch (Exception e) {
            Log.e(tag, "checkDeviceNameInUse", e);
        }
        return name;
    }

    @Override
    public boolean isDeviceNameInUse() {
        try {
            // Reads the stored mName, so the raw suffix must still be there for this to return
            // true.
            if (mName != null && mName.endsWith("- currently in use")) {
                return true;
            }
        } catch (Exception e) {
            Log.e(tag, "checkDeviceNameInUse", e);
        }
        return false;
    }

    @Override
    public String toString() {
        // Most values come through getters, so subclasses that override them change this text.
        return String.format("Model: %s, Name: %s, Host: %s, BaseURL: %s, selected: %s, deviceID: %s, SSID: %s",
                mModelName, getName(), getHost(), getBaseURL(), getConnectState().name(), getDeviceID(), getSsid());
    }

    @Override
    public boolean isStadium() {
        Log.i(tag, "mModelName=" + mModelName);

        // 6 is the value getWdTvLiveType returns for "WD TV Play".
        return getWdTvLiveType() == 6;
    }

    @Override
    public String getIconURL() {
        return mIconURL;
    }

    @Override
    public int getDeviceType() {
        return mDeviceType;
    }

    @Override
    public void setDeviceType(int deviceType) {
        mDeviceType = deviceType;
    }

    @Override
    public int hashCode() {
        // Without a device id it falls back to identity hashing, so two id-less instances hash
        // differently.
        return getDeviceID() != null ? getDeviceID().hashCode() : super.hashCode();
    }

    @Override
    public boolean isEqual(LocalDevice tobeCompared) {
        // Host, name and device type must all match, and this device's host and name must be
        // non-null; device id and model are not compared.
        if (tobeCompared != null && mHost != null && mHost.equals(tobeCompared.getHost())
                && mName != null && mName.equals(tobeCompared.getName()) && mDeviceType == tobeCompared.getDeviceType()) {
            return true;
        }
        return false;
    }
}
