/*
 * Holds static helpers used from activities. The two mustShowConnectedMedia overloads decide
 * whether connected media is shown from a user preference and the major version of the device's
 * web remote: the device form looks the version up through NetworkHelper and passes it to the
 * string form, which checks the preference again. Other helpers build the device's CGI address on
 * port 3388, convert between dp and pixels, detect tablet-sized screens and log memory figures.
 */
package com.selrovik.wdremote.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Debug;

import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.core.impl.NetworkHelper;
import com.selrovik.wdremote.model.LocalDevice;

import java.text.DecimalFormat;

public class ActivityUtils {
    
    private static final String TAG = "ActivityUtils";
    
    public static boolean mustShowConnectedMedia(LocalDevice device){
        Log.d(TAG, "mustShowConnectedMedia, device: " + device);
        boolean isMustShowConnectedMedia = false;
        if(WDRemoteState.getShowConnectedMedia()){
            // The version is looked up only while the preference is on, so the network helper is
            // not queried otherwise.
            String webremote_version = NetworkHelper.getNetworkHelper().getWebRemoteVersion(device);
            isMustShowConnectedMedia = mustShowConnectedMedia(webremote_version);
        }
        
        return isMustShowConnectedMedia;
        
    }
    
    
    /**
     * Only the first character is parsed as the major version: "2.1" gives 2 and true, "1.9" gives
     * false, and "10.0" parses "1" and gives false. A non-digit first character throws
     * NumberFormatException, which is caught and leaves false.
     */
    public static boolean mustShowConnectedMedia(String webremote_version){
        Log.d(TAG, "mustShowConnectedMedia, webremote_version: " + webremote_version);
        boolean isMustShowConnectedMedia = false;
        if(WDRemoteState.getShowConnectedMedia()){
            try {
                if(!StringUtils.isNull(webremote_version)) {
                    int versionMajor = Integer.parseInt(webremote_version.substring(0, 1));
                    if(versionMajor >= 2) {
                        isMustShowConnectedMedia = true;
                    } else {
                        isMustShowConnectedMedia = false;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG,"mustShowConnectedMedia Exception: "+e.getMessage());
            }
        }
        return isMustShowConnectedMedia;
      
    }
    
    /**
     * Joins getIp's result and the CGI path, so host h gives "h:3388/cgi-bin/toServerValue.cgi"
     * with no scheme; a null device gives null.
     */
    public static String getUrl(LocalDevice device){
        String ip = getIp(device);
        if(null == ip) return null;
        return String.format("%s%s", ip, "cgi-bin/toServerValue.cgi");
    }  
    public static String getIp(LocalDevice device){
        String ip = null;
        if (device != null) {
            // The trailing slash here is what lets getUrl append the path with no separator of its
            // own.
            ip = device.getHost() + ":3388/";
        }
        return ip;
    }

    /**
     * Builds the same string as the device form, but from a host string.
     */
    public static String getUrl(String host){
        if(null == host) return null;
        return String.format("%s%s%s%s", 
                host, 
                ":3388",
                "/", 
                "cgi-bin/toServerValue.cgi");
    }
    
    
    //根据手机的分辨率从 px(像素) 的单位 转成为 dp
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest integer: 301 px at
        // density 2.0 is 150.5 + 0.5 = 151.0, which gives 151.
        return (int) (pxValue / scale + 0.5f);
    }

    //根据手机的分辨率从 dp 的单位 转成为 px(像素)
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // 10 dp at density 1.5 is 15.0 + 0.5 = 15.5, which truncates to 15.
        return (int) (dipValue * scale + 0.5f);
    }

    public static boolean isTabletDevice() {
        boolean bRet = false;
        
        // Below Honeycomb the result is always false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // System resources reflect the device's screen rather than any app-level
            // configuration.
            Resources res = Resources.getSystem(); 
            int screenLayout = res.getConfiguration().screenLayout;      
            // Masking keeps only the size bits, and the size constants rise with size, so LARGE
            // and XLARGE both count as tablet.
            screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
            Log.d(TAG, "isTabletDevice: screenLayout: " + screenLayout);
            if (screenLayout >=  Configuration.SCREENLAYOUT_SIZE_LARGE) {
                bRet = true;
            }
        }
        
        return bRet;
    }
    
    
    /**
     * Returns the Java heap in use in bytes (total minus free), or -1 if the Runtime calls throw;
     * the native heap figures are only logged.
     */
    public static long getUsedMemory() {
        long totalMemory = 0;
        long maxMemory = 0;
        long freeMemory = 0;
        long usedMemory = -1;
        try {
            Runtime info = Runtime.getRuntime();
            freeMemory = info.freeMemory(); 
            totalMemory = info.totalMemory(); 
            usedMemory = totalMemory - freeMemory; 
            maxMemory = info.maxMemory();  
            
        } catch (Exception e) {
            Log.e(TAG, "getUsedMemory Exception: " + e.getClass().getName());
            e.printStackTrace();
        }
        
        Log.d(TAG, String.format("##### #### getUsedMemory, max: %d, total: %d, free: %d, used: %d",
                maxMemory, totalMemory, freeMemory, usedMemory));

        
        
        // Dividing by 1024*1024 (the same as 1048576) turns bytes into megabytes for the log line.
        Double allocated = Double.valueOf(Debug.getNativeHeapAllocatedSize())/(1024.0*1024.0); 
        Double available = Double.valueOf(Debug.getNativeHeapSize())/1048576.0; 
        Double free = Double.valueOf(Debug.getNativeHeapFreeSize())/1048576.0; 
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2); 
        df.setMinimumFractionDigits(2); 
       
        Log.d(TAG, "##### #### getUsedMemory(heap native) allocated " + df.format(allocated) + "MB of "+ df.format(available) + "MB (" + df.format(free) + "MB free)");
        
        return usedMemory;
    } 
    
    public static int getMemoryLimit(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // The memory class is the per-app heap limit in megabytes.
        int memoryClass = activityManager.getMemoryClass();
        Log.d(TAG, "getMemoryLimit: " + memoryClass);
        return memoryClass;
    }
}
