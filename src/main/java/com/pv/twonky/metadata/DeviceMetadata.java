/*
 * Defines the property keys for a UPnP device's description values and makes the device's friendly
 * name its display name.
 */
package com.pv.twonky.metadata;

import com.pv.twonky.mediacontrol.Bookmark;

public abstract class DeviceMetadata extends Metadata {

    /**
     * Constant keys passed to get() and the other Metadata lookups to read device description
     * fields.
     */
    public static final String DLNA_VERSION = "dlnaVersion".intern();
    public static final String BASE_URL = "baseURL".intern();
    public static final String DEVICE_NAME = "friendlyName".intern();
    public static final String DEVICE_ID = "UDN".intern();
    public static final String MANUFACTURER = "manufacturer".intern();
    public static final String MODEL_NAME = "modelName".intern();
    public static final String MODEL_DESCRIPTION = "modelDescription".intern();
    public static final String MODEL_NUMBER = "modelNumber".intern();
    public static final String IS_LOCAL_DEVICE = "isLocalDevice".intern();
    public static final String IS_INTERNAL_DEVICE = "isInternalDevice".intern();
    public static final String UPNP_VERSION = "upnpVersion".intern();
    public static final String JLABSCAPS = "jlabsCaps".intern();

    /**
     * Package-private, so only subclasses in this package can create device metadata.
     */
    DeviceMetadata(Bookmark bookmark) {
        super(bookmark);
    }

    @Override
    public String getName() {
        return get(DEVICE_NAME);
    }
}
