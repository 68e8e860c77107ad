/*
 * Tracks Wi-Fi connectivity and reports connect and disconnect transitions to a single listener.
 * The constructor registers a broadcast receiver for connectivity changes. Each broadcast starts a
 * new thread that runs setConnectivity, which reads the Wi-Fi NetworkInfo and SSID, flips the
 * shared mIsConnected flag and calls the listener. Callers may also invoke setConnectivity
 * directly, and must call releaseResource once to undo the registration. The remaining methods are
 * standalone queries: Wi-Fi state, SSID, the IPv4 address split into four ints, and an HTTP probe
 * of a device.
 */
package com.selrovik.wdremote.core.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.selrovik.wdremote.core.impl.httpclient.HttpClient;
import com.selrovik.wdremote.core.impl.httpclient.HttpResponse;
import com.selrovik.wdremote.util.Log;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Network management agent.<br>
 * 
 * This agent takes charge of checking the network status. Needs two permissions:<br>
 * "android.permission.ACCESS_NETWORK_STATE"<br>
 * "android.permission.ACCESS_WIFI_STATE"
 */
public class NetworkAgent {
    private static final String tag = "NetworkAgent";
    
    private static final Charset UTF8CHARSET = Charset.forName("UTF-8");
    
    private Context mContext;
    /**
     * Holds the last SSID seen while connected. It is passed to the listener as the previous SSID
     * and is not reset on disconnect.
     */
    private String mCurrentSsid = "Unknown";
    /**
     * Shared between receiver threads and direct callers; compareAndSet lets each false-to-true or
     * true-to-false transition be acted on once.
     */
    private AtomicBoolean mIsConnected = new AtomicBoolean(false);
    private OnConnectChangeListener mOnConnectChangeListener;

    public NetworkAgent(Context context) {
        initNetworkAgent(context);
    }

    private void initNetworkAgent(Context context) {
        mContext = context;
        IntentFilter intentFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.setPriority(Integer.MAX_VALUE);
        // mConnectionChangeReceiver is an instance field initializer, so it is already set when
        // the constructor body registers it here.
        mContext.registerReceiver(mConnectionChangeReceiver, intentFilter);
    }
    
    /**
     * Before finishing, this should be called outside to unregister the
     * receiver.
     */
    public void releaseResource() {
        // Undoes the single registration made in the constructor; Android throws
        // IllegalArgumentException for a receiver that is not registered, so a second call fails.
        mContext.unregisterReceiver(mConnectionChangeReceiver);
    }
    
    
    /**
     * Get current SSID. If not found, "Unknown" will be returned.
     */
    public String getCurrentSsid() {
        return mCurrentSsid;
    }
    
    /**
     * This should be checked after resuming. The listener
     * OnConnectChangeListener will be called if current connection is old
     * connection & old listener. If current connection is new connection or new
     * listener & connected, it will be called too.
     */
    public void setConnectivity() {
        Log.d(tag, "setConnectivity");
        ConnectivityManager connectivityMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityMgr
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // ensure the service is WIFI before connected.
        if (info != null && info.isAvailable() && info.isConnected()) {
            // A null SSID leaves mIsConnected and mCurrentSsid unchanged and fires no callback.
            String newRouterSSID = getWifiSsid();
            if (newRouterSSID != null) {
                // Both branches notify a non-null listener whenever Wi-Fi is connected. The first
                // CAS succeeds on a false-to-true transition; otherwise the flag is already true,
                // so the second CAS succeeds. If the listener is null, the first CAS still sets
                // the flag, and the second then finds it true but calls nothing.
                if (mIsConnected.compareAndSet(false, true)
                        && mOnConnectChangeListener != null) {
                    Log.d(tag, "setConnectivity _1_");
                    // The old mCurrentSsid goes out as lastSsid before it is replaced below.
                    mOnConnectChangeListener.onConnectChanged(true, newRouterSSID, mCurrentSsid);
                } else {
                    if (mIsConnected.compareAndSet(true, true)
                            && mOnConnectChangeListener != null) {
                        Log.d(tag, "setConnectivity _2_");
                        mOnConnectChangeListener.onConnectChanged(true, newRouterSSID, mCurrentSsid);
                    }
                }
                // Updated only after the callback, so listeners see the previous SSID as lastSsid.
                mCurrentSsid = newRouterSSID;
            }
        } else {
            Log.i(tag, "setConnectivity: Unable to connect Wi-Fi network!");
            // Only the true-to-false transition notifies, so repeated disconnected checks stay
            // silent. The current argument carries the remembered SSID and the last argument is
            // "Unknown".
            if (mIsConnected.compareAndSet(true, false)
                    && mOnConnectChangeListener != null) {
                mOnConnectChangeListener.onConnectChanged(false, mCurrentSsid, "Unknown");
            }
        }
    }
    
    /**
     * Same Wi-Fi test as setConnectivity, but it leaves the flag, the SSID and the listener
     * untouched.
     */
    public boolean checkWIFIConnection() {
        Log.d(tag, "checkWIFIConnection");
        boolean isConnected = false;
        ConnectivityManager connectivityMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityMgr
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // ensure the service is WIFI before connected.
        if (info != null && info.isAvailable() && info.isConnected()) {
            isConnected = true;
        }
        
        return isConnected;
    }
    
    /**
     * Setter for {@link OnConnectChangeListener}.
     */
    public synchronized void setConnectChangeListener(
            OnConnectChangeListener connectChangeListener) {
        Log.d(tag, "setConnectChangeListener");
        mOnConnectChangeListener = connectChangeListener;
    }
    
    /**
     * Returns null when the Wi-Fi service or connection info is missing or an exception is thrown.
     */
    public String getWifiSsid() {
        WifiManager wifi = null;
        String strSsid = null;
        WifiInfo wifiInfo = null;
        
        try {
            wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                wifiInfo = wifi.getConnectionInfo();
                if(wifiInfo != null) {
                    strSsid = wifiInfo.getSSID();
                }
            }
        } catch(Exception e) {
            // The log message is the name of the method at the top of the exception's stack.
            Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
        }
        
        return strSsid;
    }
    
    public int[] getWifiIPAddress() {
        int[] ipAddressString = new int[4];
        WifiManager wifi = null;
        WifiInfo wifiInfo = null;
        
        try {
            wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                wifiInfo = wifi.getConnectionInfo();
                if(wifiInfo != null) {
                    // Formatter.formatIpAddress turns the int address into a dotted quad, and the
                    // four tokens are parsed into slots 0 to 3 in order.
                    String IpString = Formatter.formatIpAddress(wifiInfo.getIpAddress());
                    StringTokenizer st = new StringTokenizer(IpString, ".");
                    
                    ipAddressString[0] = Integer.parseInt(st.nextToken());
                    ipAddressString[1] = Integer.parseInt(st.nextToken());
                    ipAddressString[2] = Integer.parseInt(st.nextToken());
                    ipAddressString[3] = Integer.parseInt(st.nextToken());
                }
            }
        } catch(Exception e) {
            Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
        }
        
        // On any failure the array comes back with zeros in the slots not yet filled, so an
        // all-zero result also means no address.
        return ipAddressString;
    }
    
    /**
     * True connected, false disconnected.
     */
    public boolean checkConnected(String ip) {
        Log.d(tag, "checkConnected, url: " + ip);
        // Posts a fixed UTF-8 body to the given URL. It returns true only when a response comes
        // back with HTTP 200, and false for a null response or any other status.
        HttpClient http = new HttpClient(ip);
        String reqContent = "{\"{\"status\":{\"media_db\":\"\"}}\":\"{\"status\":{\"media_db\":\"\"}}\"}";
        byte[] data = reqContent.getBytes(UTF8CHARSET);
        HttpResponse rsp = http.post(null, null, data, 5);
        if(rsp != null ) {
            if ( rsp.getStatus() == HttpURLConnection.HTTP_OK ) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * If connected status changes, it will be called. Woken up on calling <code>
     * setConnectivity</code> method.
     */
    public interface OnConnectChangeListener {
        /**
         * When isConnected is true, currentSsid is the new SSID and lastSsid the one before it.
         * When it is false, currentSsid is the remembered SSID and lastSsid is "Unknown".
         */
        void onConnectChanged(boolean isConnected, String currentSsid, String lastSsid);
    }
    
    /**
     * While receiving a <code>CONNECTIVITY_CHANGE</code> broadcast, the network
     * connectivity will be updated on a background thread, and the listener will
     * be called at the same time. The networking operation should be divided from
     * the UI thread because of threading strategy.
     */
    private BroadcastReceiver mConnectionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast gets its own thread, so several setConnectivity runs can overlap. Any
            // exception is logged as a warning and dropped.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        setConnectivity();
                    } catch (Exception e) {
                        Log.w(tag, e.getStackTrace()[0].getMethodName(), e);
                    }
                }
            }).start();
        }
    };
    
    public interface ProcessImage
    {
        void processImage(Bitmap bitmap);
    }
}
