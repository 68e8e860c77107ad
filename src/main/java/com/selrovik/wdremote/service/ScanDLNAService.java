/*
 * Runs as a bound Android service that starts the Twonky DLNA scanner, passing itself as the
 * callback, and then handles the scanner's device events. Clients that bind get a DeviceBinder,
 * which gives them the service and the scanner's current renderer list. Media-server (DMS)
 * arrivals and removals go to the LocalDMSScanner singleton, and renderer (DMR) changes update the
 * application and WDRemoteState. When the renderer list changes and no device is selected yet, the
 * service connects to the default device stored for the current Wi-Fi SSID, or else to the only
 * renderer found. onCreate must run before any callback, because the callbacks read the
 * application and scanner fields it sets.
 */
package com.selrovik.wdremote.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.WdRemoteApplication;
import com.selrovik.wdremote.core.impl.DataBaseAgent;
import com.selrovik.wdremote.core.impl.NetworkAgent;
import com.selrovik.wdremote.localmedia.dlna.LocalDMSScanner;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.vendorimpl.twonky.TwonkyServiceImpl;

import java.util.ArrayList;
import java.util.List;

public class ScanDLNAService extends Service implements ScanServiceCallback{

    private final static String tag = "ScanDLNAService";

    /**
     * Every client that binds gets this same binder instance.
     */
    private final IBinder mBinder = new DeviceBinder();

    /**
     * Holds the renderer list read in dmrListUpdated. Each read replaces it rather than merging
     * into it.
     */
    protected List<LocalDevice> mAllDevicesList = new ArrayList<LocalDevice>();
    
    private WdRemoteApplication mWdRemoteApplication;

    private TwonkyServiceImpl dlnaServiceImpl;
    
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(tag, "onBind");
        return mBinder;
    }
    
    @Override
    public void onCreate() {        
        try {
            // Any failure here is only logged, so the service can stay alive with dlnaServiceImpl
            // unset or not initialized, and with setServiceState(true) not reached.
            super.onCreate();
            Log.d(tag, "ScanDLNAService.onCreate()");
           
            mWdRemoteApplication = WdRemoteApplication.getInstance();
            dlnaServiceImpl = new TwonkyServiceImpl(this);

            dlnaServiceImpl.initTwonkyService(mWdRemoteApplication.getApplicationContext());
            
            // Marks the service as running in the application. onCriticalError sets this back to
            // false.
            mWdRemoteApplication.setServiceState(true);
            Log.d(tag, "ScanDLNAService.onCreate() _1_");
        } catch (Exception e) {
            Log.e(tag, "onCreate Exception: ", e);
        }
    }    

    @Override
    public void onDestroy() {
        Log.d(tag, "onDestroy");
        // super.onDestroy sits inside the same try, so if closing the Twonky service throws, the
        // framework's onDestroy is skipped and the error is only logged.
        try {
            dlnaServiceImpl.closeTwonkyService();
            super.onDestroy();
        } catch (Exception e) {
            Log.e(tag, "onDestroy Exception: ", e);
        }
    }
    
    @Override
    public boolean isWDTV (String deviceModelName) {
    	Log.d(tag, "isWDTV, device name: " + deviceModelName);
        // Only six exact model names pass. For example, "WD TV Live Streaming" passes the prefix
        // test but matches none of them, so it returns false. Null also returns false.
        return deviceModelName != null && deviceModelName.startsWith("WD TV") && 
                 ("WD TV".equals(deviceModelName) || "WD TV Live".equals(deviceModelName) 
                   || "WD TV Live Hub".equals(deviceModelName)
                   || "WD TV Live Plus".equals(deviceModelName)
                   || "WD TV Play".equals(deviceModelName) || "WD TV HD Live".equals(deviceModelName));
    }
    
    @Override
    public String getCurrentSsid() {
        return mWdRemoteApplication.getNetworkAgent().getWifiSsid();
    }
    
    @Override
    public void dmsDeviceDetected(LocalDevice device) {
        try {
            // Passes null as the second argument to getInstance. Any exception from the lookup or
            // the listener is logged with its message only, without the stack trace.
            LocalDMSScanner.getInstance(mWdRemoteApplication.getActivity(), null).listenerDMSDeviceDetected(device);
       } catch (Exception e) {
            Log.e(tag, "dmsDeviceDetected " + e.getMessage());
       }
    }

    @Override
    public void dmsDeviceRemoved(LocalDevice device) {
        try {
            LocalDMSScanner.getInstance(mWdRemoteApplication.getActivity(), null).listenerDMSDeviceRemoved(device);
       } catch (Exception e) {
            Log.e(tag, "dmsDeviceDetected " + e.getMessage());
       }
    }
    
    @Override
    public void dmrDeviceRemoved (LocalDevice device) {
        // Updates the shared remote state first, then removes the device from the application's
        // list of scanned renderers.
        WDRemoteState.remoteStateDMRDeviceRemoved(device);
        mWdRemoteApplication.removeScanDMR(device);
    }

    @Override
    public void dmrListUpdated(final LocalDevice device) {
    	Log.d(tag, "dmrListUpdated:" + device);
        // The application's device list is refreshed on every update, even when no auto-connect
        // follows.
        mWdRemoteApplication.refreshDevices(device);
        // Auto-connect is skipped when there is no activity or when a device is already selected.
        if (mWdRemoteApplication.getActivity() == null || mWdRemoteApplication.getActivity().hasSelectedDevice()) {
            return;
        }
        DataBaseAgent mDataBaseAgent = mWdRemoteApplication.getDataBaseAgent();
        NetworkAgent mNetworkAgent = mWdRemoteApplication.getNetworkAgent();
        Log.d(tag, "dmrListUpdated, check database");
        if (mDataBaseAgent != null && mNetworkAgent != null) {        	
            // The default device stored for the current Wi-Fi SSID takes priority over the scanned
            // list. The connection is posted through the activity's runOnUiThread.
            final LocalDevice currentDevice = mDataBaseAgent.getDefaultDevice(mNetworkAgent.getWifiSsid());
            if (currentDevice != null) {                
                mWdRemoteApplication.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mWdRemoteApplication.getActivity().connectDevice(currentDevice);
                    }
                });
                return;
            }
        }
        // Reached only when no default device is stored or one of the agents is null. With zero
        // renderers, or two or more, no connection is made.
        mAllDevicesList = dlnaServiceImpl.getDmrDevicesList();
        Log.d(tag, "dmrListUpdated, all device list size = " + mAllDevicesList.size());
        // Connect automatically when exactly one renderer is found
        if (mAllDevicesList.size() == 1) {
            final LocalDevice locDev = mAllDevicesList.get(0);
            if (locDev != null) {
                mWdRemoteApplication.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mWdRemoteApplication.getActivity().connectDevice(locDev);
                    }
                });
            }
        }
    }

    /**
     * Gives bound clients the service instance and the scanner's renderer list.
     */
    public class DeviceBinder extends Binder{
        public ScanDLNAService getService() {
            return ScanDLNAService.this;
        }
        public List<LocalDevice> getWDTvList() {

            // Reads the scanner directly, not the cached mAllDevicesList.
            return dlnaServiceImpl.getDmrDevicesList();
        }
        
    }

    @Override
    public Context getApplicationContext() {
        // Returns the application's context instead of the service's own. Before onCreate sets
        // mWdRemoteApplication, this throws NullPointerException.
        return mWdRemoteApplication.getApplicationContext();
    }

	@Override
	public void onCriticalError(String message) {
	    Log.d(tag, "onCriticalError: " + message);
        
	    // Closes the scanner and clears the service-running flag. If no scanner was created, the
	    // flag is left as it was.
	    if (dlnaServiceImpl != null) {	    	
	        dlnaServiceImpl.closeTwonkyService();
	        if(mWdRemoteApplication!=null){
                mWdRemoteApplication.setServiceState(false);
	        }
        }
	    Log.d(tag, "onCriticalError: _1_" + message);
	}
}
