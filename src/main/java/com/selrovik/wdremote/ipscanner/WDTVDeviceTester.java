package com.selrovik.wdremote.ipscanner;

import com.selrovik.wdremote.core.impl.PostRequestHandler;
import com.selrovik.wdremote.core.impl.httpclient.HttpResponse;
import com.selrovik.wdremote.util.ActivityUtils;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.util.Map;

/**
 * Tester of WDTV device
 */
public class WDTVDeviceTester {

    private static final String TAG = "WDTVDeviceTester";
    
    private int[] mIPAddress;
    /**
     * Host octet of the address under test, combined with the first three octets of mIPAddress.
     */
    private int mCurrentLastIPOctet = 0;
    
    public WDTVDeviceTester( final int[] ipAddress, int lastIPOctet ) {
    	mIPAddress = ipAddress;
    	mCurrentLastIPOctet = lastIPOctet;
    }
    
    /**
     * Check if test device is a webRemote device
     * @return HashMap<Object, String> - device response for WebRemote version request.
     * null if test device is not WD device
     */
    public Map<Object, String> isWebRemoteDevice() {
        Map<Object, String> deviceWebRemoteVersion = null;
        try {
            final String ipAddress = "http://" + mIPAddress[0] + "." + mIPAddress[1] + "." + mIPAddress[2] + "." + mCurrentLastIPOctet;
            deviceWebRemoteVersion = getWebRemoteVersionInfo( ipAddress );
            // If getWebRemoteVersionInfo returns null, this throws and the catch below turns it
            // into a null result.
            if( deviceWebRemoteVersion.containsKey( "webremote_version" ) ) {
	            final String version = deviceWebRemoteVersion.get( "webremote_version" );
	            // Dots are stripped, so "1.2.3" becomes 123; a version with other non-digit text
	            // throws NumberFormatException.
	            int versionCode = Integer.valueOf( version.replaceAll("\\.", "") );
	            if( versionCode >= 0 ) {
	            	return deviceWebRemoteVersion;
	            }
            }
            // No valid version code
            deviceWebRemoteVersion = null;
        } catch ( Exception ex ) {
        	Log.e( TAG, "Failed to get verison for wdtv: " + ex.getMessage() );
        	deviceWebRemoteVersion = null;
        }
        return deviceWebRemoteVersion;
    }
    
    /**
     * Gets the Web Remote version info by sending a version request to the media device.
     * @return the version map parsed from the device response, or null if there was no response
     */
    public static Map<Object, String> getWebRemoteVersionInfo( final String ip ) {

        Log.d( TAG, "getWebRemoteVersionInfo start, ip: " + ip );
        Map<Object, String> versionMap = null;
        if( ip != null ) {
            
            String response = null;
            
            // Send request to device
            final String requestParam = "{'version':''}";
            try {
            	// Setup proper params
            	String requestString = ActivityUtils.getUrl( ip );
                // Consult with our wrapper and send this test request on its merry way
                PostRequestHandler requestHandler = new PostRequestHandler();
        		// Short 300/300 timeouts keep each probe brief, since up to 253 hosts are tried in
        		// turn.
        		HttpResponse webResponse = requestHandler.postRequest( requestString, requestParam, 300, 300 );
                if ( webResponse != null ) {
                	response = webResponse.getBodyAsString();
                    Log.d( TAG, "\n\n-----------------------------\nrequest:\n" + requestParam + "\n\nresponse:\n" + response + "\n-----------------------------\n\n" );
                }                
            } catch ( Exception ex ) {
            	Log.e( TAG, "getWebRemoteVersionInfo Exception: " + ex.getMessage() );
            }
            
            // Both a failed request and a null response end here with a null map.
            if( response == null ) {
                Log.d( TAG, "getWebRemoteVersionInfo, no result for ip: " + ip );
            } else {
                versionMap = StringUtils.getVersionMap( response );
            }
        }
        return versionMap;
    }

}
