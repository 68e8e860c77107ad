package com.pv.playready;

import android.util.Log;

/**
 * Contains General PlayReady Utility API's
 *
 */
public class PVPlayReadyUtility extends PVPlayReadyUtilityBase
{
    // the native library is loaded once, when the class is initialized
    private static boolean mLibLoaded = loadNativeLibrary(); 

    private static final String TAG = "PVPlayReadyUtility";

    /******
     * public API's
     * @throws InstantiationException 
     */
    public PVPlayReadyUtility() throws InstantiationException, IllegalAccessException
    {
        Log.d(TAG, "PVPlayReadyUtility Constructor");

        // An instance can only exist when the native library loaded, so native methods are always
        // linked.
        if (!mLibLoaded) {
            throw new InstantiationException("PVPlayReadyUtility does not support your device");
        }
    }

    /*
     *******
     *private API's
     *******/

    /*
     * load the native library.  If library load failed, warning is issued and the return value is set to false
     */
    private static boolean loadNativeLibrary(){
        boolean load_lib_result = true;
        try
        {
            Log.d(TAG, "try to load libpvpcsplayer.so");
            // The platform maps "pvpcsplayer" to libpvpcsplayer.so. A load failure is caught so
            // class initialization still succeeds.
            System.loadLibrary("pvpcsplayer");
            Log.d(TAG, "loaded libpvpcsplayer.so"); 
        }
        catch (UnsatisfiedLinkError ule)
        {
            load_lib_result = false;
            Log.w(TAG, "WARNING: Could not load the required native library:" + ule);
        }   

        return load_lib_result;
    }
}
