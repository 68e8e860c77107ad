/*
 * Lists what the DLNA scanner needs from its host: a model-name filter, the current SSID, a
 * context, and notifications for media-server and renderer changes and for fatal errors.
 */
package com.selrovik.wdremote.service;

import android.content.Context;

import com.selrovik.wdremote.model.LocalDevice;

public interface ScanServiceCallback {
    public boolean isWDTV (String deviceName);
    
    public String getCurrentSsid();
    
    public void dmsDeviceDetected(LocalDevice device);
    
    public void dmsDeviceRemoved(LocalDevice device);

    public void dmrListUpdated(LocalDevice device);
    
    public void dmrDeviceRemoved(LocalDevice device);

    public Context getApplicationContext();
    
    public void onCriticalError(String message);
}
