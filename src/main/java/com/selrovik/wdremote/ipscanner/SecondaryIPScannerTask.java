/*
 * Probes each host address of the phone's Wi-Fi subnet in turn on a background thread, and hands
 * every device that answers with a web-remote version to the current callbacks. The callbacks can
 * be swapped or cleared at any time through setCallbacks, and cancel stops the loop before the
 * next address. Both use this thread object as the monitor that run waits on. However the loop
 * ends, onScanEnd is reported, followed by connectFirstFoundDevice only when the scan was not
 * cancelled.
 */
package com.selrovik.wdremote.ipscanner;

import com.selrovik.wdremote.WdRemoteApplication;
import com.selrovik.wdremote.core.impl.NetworkAgent;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Scans the host addresses 1 - 254 of the local WIFI subnet (except our own)
 * for WDTV devices and reports each device found to the callbacks.
 */
public class SecondaryIPScannerTask extends Thread {
	
    private String TAG = "SecondaryIPScannerTask";
    private SecondaryIPScannerFragment.IPScannerCallbacks mActivity;
    /**
     * Set by cancel from another thread, and read by run before each address and again in finally.
     */
    private AtomicBoolean mCancel = new AtomicBoolean();
    
    public SecondaryIPScannerTask(SecondaryIPScannerFragment.IPScannerCallbacks activity, String name) {
    	setName( name );
		mActivity = activity;
    }

    public synchronized void cancel() {
        Log.d( TAG, "cancel()" );
        mCancel.set( true );
        // Wakes run if it is blocked waiting for callbacks, so cancelling does not hang while the
        // activity is detached; run then finds no callbacks and drops that device.
        notifyAll();
    }
    
    private boolean isCancelled() {
    	return mCancel.get();
    }

    public void setCallbacks( SecondaryIPScannerFragment.IPScannerCallbacks activity ) {
        Log.d( TAG, "setCallbacks: " + activity );
        synchronized(this) {
            mActivity = activity;
            if( mActivity != null ) {
                notifyAll();
            }
        }
    }
    
    @Override
    public void run() {
    	try {
    		NetworkAgent networkAgent = WdRemoteApplication.getInstance().getNetworkAgent();
            // Four octets of the Wi-Fi address: the first three build every probe URL, and the
            // fourth is our own host number.
            final int[] ipAddress = networkAgent.getWifiIPAddress();
            // Scan all host addresses of the local subnet
            for( int subnetId = 1; (!isCancelled()) && (subnetId < 255); ++subnetId) {				
				final String deviceBaseURL = getDeviceBaseURL( ipAddress, subnetId );
				Log.d( TAG, "testing deviceURL: " + deviceBaseURL );
				// For example, with our address ending in 12, host 12 is not probed and gets no 50
				// ms pause either.
				if( subnetId != ipAddress[3] ) {
					// Skip our own address
					final WDTVDeviceTester deviceTester = new WDTVDeviceTester( ipAddress, subnetId );
					// null means there was no answer or no usable version, so the address is
					// passed over.
					Map<Object, String> deviceVersion = deviceTester.isWebRemoteDevice();
					if( deviceVersion != null ) {
						String deviceModel = deviceVersion.get( "model_name" );
						if( StringUtils.isNull( deviceModel ) ) {
							deviceModel = "WDTV Device";
						}
						String deviceName = deviceVersion.get( "device_name" );
						if( StringUtils.isNull( deviceName ) ) {
							deviceName = "WDTV Device";
						}
						if( !StringUtils.isNull( deviceModel ) && !StringUtils.isNull( deviceName ) ) {
	                        synchronized(this) {
	                            if (mActivity == null) {
	                                Log.d(TAG, "waiting non-null activity...");
	                                // Blocks until setCallbacks supplies non-null callbacks or
	                                // cancel calls notifyAll, so a device found while the activity
	                                // is being recreated is handed to the new one.
	                                wait();
	                            }
	                            if (mActivity != null) {
	                                WDTVLocalDevice localDevice = new WDTVLocalDevice( deviceBaseURL, deviceModel, deviceName, networkAgent.getWifiSsid() );
	                                mActivity.refreshFoundDevice( localDevice, false );
	                            }
	                        }
						}
					}
	                // An InterruptedException here, or any failure above, ends the whole scan
	                // through the catch and then the finally block.
	                sleep(50);
				}
			}
        } catch ( Exception ex ) {
            ex.printStackTrace();
        } finally {
            Log.d( TAG, "finally" );
            synchronized(this) {
                if (mActivity != null) {
                    mActivity.onScanEnd();
                    if( !isCancelled() ) {
                    	mActivity.connectFirstFoundDevice();
                    }
                }
            }
        }
    }
    
    /**
     * Format a base URL string like this: http://192.168.1.1:3388/cgi-bin/toServerValue.cgi
     * @param ipAddress the first three octets are used
     * @param subnetId the last octet of the address
     * @return the device base URL
     */
    private String getDeviceBaseURL( final int[] ipAddress, final int subnetId ) {
    	StringBuilder host = new StringBuilder();
    	host.append("http://").append(ipAddress[0]).append(".")
				.append(ipAddress[1]).append(".")
				.append(ipAddress[2]).append(".")
				.append(subnetId).append( ":" )
				.append(3388);
    	host.append("/cgi-bin/toServerValue.cgi");
    	return host.toString();
    }
}
