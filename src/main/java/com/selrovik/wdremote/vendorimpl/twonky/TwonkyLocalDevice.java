/*
 * Models a Twonky-discovered device, built from a server or renderer context or from stored
 * values. The two context constructors set isRenderer, and populateLocalDeviceInfo then moves the
 * matching context to its bookmark and copies device metadata into the inherited fields. The
 * stored-values constructor fills those fields directly and has no context. The getters derive the
 * name through checkDeviceNameInUse and the host from mHost or the base URL.
 */
package com.selrovik.wdremote.vendorimpl.twonky;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.metadata.DeviceMetadata;
import com.selrovik.wdremote.GlobalConstant;
import com.selrovik.wdremote.model.AbstractLocalDevice;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

public class TwonkyLocalDevice extends AbstractLocalDevice {
    private static final String tag = TwonkyLocalDevice.class.getSimpleName();
    /**
     * {@link ServerContext} instance containing the information and the actions
     * available on the server device.
     */
    private ServerContext server;

    /**
     * {@link RendererContext} instance containing the information and the
     * actions available on the renderer device.
     */
    private RendererContext renderer;
    /**
     * the end point of the playback
     */
    private Bookmark bookmark;

    /**
     * Built on first request by getbookmarkWithServer and then reused.
     */
    private BookmarkWithServer bookmarkWithServer;

    public TwonkyLocalDevice() {

    }

    /**
     * Setting isRenderer to false before populateLocalDeviceInfo selects the server branch there.
     */
    public TwonkyLocalDevice(ServerContext server, Bookmark bookmark, String ssid) {
        Log.d(tag, "TwonkyLocalDevice, server");
        this.server = server;
        this.bookmark = bookmark;
        mSsid = ssid;
        this.isRenderer = false;
        populateLocalDeviceInfo();
    }

    public TwonkyLocalDevice(RendererContext renderer, Bookmark bookmark, String ssid) {
        Log.d(tag, "TwonkyLocalDevice, renderer");
        this.renderer = renderer;
        this.bookmark = bookmark;
        mSsid = ssid;
        this.isRenderer = true;
        populateLocalDeviceInfo();
    }

    /**
     * No context or bookmark is set and no metadata is extracted, so server, renderer and bookmark
     * stay null.
     */
    public TwonkyLocalDevice(String ssid, String name, String deviceId, String host, String modelName, GlobalConstant.DeviceState connectState) {
        mSsid = ssid;
        mName = name;
        mDeviceID = deviceId;
        mHost = host;
        mModelName = modelName;
        mConnectState = connectState;
    }

    /**
     * Always uses the server constructor, so for a renderer-built device the wrapper's getRenderer
     * returns null.
     */
    public BookmarkWithServer getbookmarkWithServer() {
        if (bookmarkWithServer == null)
            bookmarkWithServer = new BookmarkWithServer(server, bookmark);
        return bookmarkWithServer;
    }

    /**
     * goBookmark runs first so that the following extractMetadata calls read from the device that
     * the bookmark selects.
     */
    private void populateLocalDeviceInfo() {
        try {
            if (isRenderer) {
                renderer.goBookmark(bookmark);
                // extract the metadata
                mName = renderer.extractMetadata(DeviceMetadata.DEVICE_NAME, 0);
                // Takes the value through getName, so the display name is the result of
                // checkDeviceNameInUse, not the raw mName.
                mDisplayName = getName();
                mModelName = renderer.extractMetadata(DeviceMetadata.MODEL_NAME, 0);
                mManufacturer = renderer.extractMetadata(DeviceMetadata.MANUFACTURER, 0);
                mDeviceID = renderer.extractMetadata(DeviceMetadata.DEVICE_ID, 0);
                mModelNumber = renderer.extractMetadata(DeviceMetadata.MODEL_NUMBER, 0);
                mDesc = renderer.extractMetadata(DeviceMetadata.MODEL_DESCRIPTION, 0);
                mBaseURL = renderer.extractMetadata(DeviceMetadata.BASE_URL, 0);

                Log.d(tag, "populateLocalDeviceInfo, renderer device: " + this.toString());
            } else {
                server.goBookmark(bookmark);
                // extract the metadata
                mName = server.extractMetadata(DeviceMetadata.DEVICE_NAME, 0);
                mDisplayName = getName();
                mModelName = server.extractMetadata(DeviceMetadata.MODEL_NAME, 0);
                mManufacturer = server.extractMetadata(DeviceMetadata.MANUFACTURER, 0);
                mDeviceID = server.extractMetadata(DeviceMetadata.DEVICE_ID, 0);
                mModelNumber = server.extractMetadata(DeviceMetadata.MODEL_NUMBER, 0);
                mDesc = server.extractMetadata(DeviceMetadata.MODEL_DESCRIPTION, 0);
                mBaseURL = server.extractMetadata(DeviceMetadata.BASE_URL, 0);
                // Only the server branch reads an icon, and it uses only the first icon.
                if (server.getIconCount() > 0)
                    mIconURL = server.getIconInfo(0).url;

                Log.d(tag, "populateLocalDeviceInfo, server device: " + this.toString());
            }

        } catch (Exception e) {
            // Fields assigned before a failure keep their values, and the rest keep whatever they
            // held before, such as null.
            Log.e(tag, "populateLocalDeviceInfo", e);
        }
    }
    public String getName() {
        return checkDeviceNameInUse(mName);
    }

    public String getSsid() {
        return mSsid;
    }

    public String getDeviceID() {
        return mDeviceID;
    }

    public String getHost() {
        // Prefers mHost; devices built from a context do not set mHost here, so their host comes
        // from mBaseURL.
        return mHost != null ?  StringUtils.getDeviceHost(mHost) : StringUtils.getDeviceHost(mBaseURL);
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getBaseURL() {
        return mBaseURL;
    }

    public String getModelDesc() {
        return mDesc;
    }

    public String getModelNumber() {
        return mModelNumber;
    }

    public GlobalConstant.DeviceState getConnectState() {
        Log.d(tag, "getConnectState, mConnectState: " + mConnectState);
        return mConnectState;
    }

    public void setConnectState(GlobalConstant.DeviceState connectState) {
        Log.d(tag, "setConnectState, connectState: " + connectState);
        // Assigns only when the value differs; the log line above runs either way.
        if (mConnectState != connectState)
            mConnectState = connectState;
    }

    public String getIconURL() {
        return mIconURL;
    }

    @Override
    public int getDeviceType() {
        Log.d(tag, "getDeviceType, drvice: " + this.toString());
        // Every instance reports the fixed type 10.
        return 10;
    }

    @Override
    public String getDisplayName() {
        // Falls back to getName when StringUtils.isNull reports the stored display name as
        // missing.
        return StringUtils.isNull(mDisplayName) ? getName() : mDisplayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }
}
