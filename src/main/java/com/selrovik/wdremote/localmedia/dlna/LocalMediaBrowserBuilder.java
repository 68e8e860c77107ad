/*
 * Picks the LocalMediaBrowser singleton for a device by its type code. Type 10 gives the Twonky
 * browser, 11 and 12 give the two USB browsers, and any other code is passed to
 * LocalMediaErrorHandler and returns null.
 */
package com.selrovik.wdremote.localmedia.dlna;

import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.localmedia.LocalMediaErrorHandler;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.vendorimpl.alpha.USBFileMediaBrowser;
import com.selrovik.wdremote.vendorimpl.alpha.USBWDMediaBrowser;
import com.selrovik.wdremote.vendorimpl.twonky.TwonkyMediaBrowser;

public class LocalMediaBrowserBuilder {


    public static LocalMediaBrowser getLocalMediaBrowser(LocalDevice device) {
        // A non-null device also becomes WDRemoteState's selected device; null reuses the one
        // selected earlier.
        if (device != null) {
            WDRemoteState.setSelectedDevice(device);
        } else
            device = WDRemoteState.getSelectedDevice();

        if(device.getDeviceType() == 10) {
            return TwonkyMediaBrowser.getInstance();
        } else if(device.getDeviceType() == 11) {
            return USBWDMediaBrowser.getInstance();
        } else if(device.getDeviceType() == 12) {
            return USBFileMediaBrowser.getInstance();
        }
        else{
            LocalMediaErrorHandler.fatalExceptionHandler("LocalMediaBrowser", device.toString());
            return null;
        }

    }
}
