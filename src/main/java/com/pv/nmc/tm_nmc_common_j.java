package com.pv.nmc;

import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Java bridge of the parts of the NMC library shared by all control points: start and stop of the
 * library, its state notifications, progress reports of contexts, thumbnails and device checks.
 *
 * <p>The library calls back into Java through the static *_j entry points below; they hand each
 * call on to the listeners registered here. Listener lists are only touched while synchronized on
 * themselves, because the native side calls back on its own threads.</p>
 */
public class tm_nmc_common_j
{
    /** State names passed to tm_nmc_stateListenerInterface.stateCallback. */
    public static final String NMC_STATE_RUN_STATE = "NMCRunState";
    /**
     * Compare strState against these names with equals(), not ==, because it comes in as a new
     * String.
     */
    public static final String NMC_STATE_NETWORK_CHANGE = "NMCNetworkChange";
    public static final String NMC_STATE_CRITICAL_ERROR = "NMCCriticalError";
    public static final String NMC_STATE_RESTART_PENDING = "NMCRestartPending";

    /** Status values passed to tm_nmc_twonkyLibStatusListenerInterface.libStatusCallback. */
    public static final int TWONKYLIB_ERROR = 1;
    /**
     * STARTED is 0x10000 and STOPPED is 0x10001. The same number in PROGRESS_STATE_TIMEOUT does
     * not clash, because it goes to a different callback.
     */
    public static final int TWONKYLIB_STARTED = 65536;
    public static final int TWONKYLIB_STOPPED = 65537;

    /** Progress state of a timed out request, passed to tm_nmc_progressListenerInterface. */
    public static final int PROGRESS_STATE_TIMEOUT = 65536;

    /** Native result code of a successful call. */
    public static final int NMC_SUCCESS = 0;

    /**
     * These are plain ArrayLists, so each access is synchronized on the list itself. Callbacks
     * iterate over a copy made under that lock.
     */
    private static final List<tm_nmc_stateListenerInterface> stateListeners = new ArrayList<tm_nmc_stateListenerInterface>();
    private static final List<tm_nmc_twonkyLibStatusListenerInterface> libListeners = new ArrayList<tm_nmc_twonkyLibStatusListenerInterface>();
    /** Progress listeners keyed by context value. */
    private static final HashMap<Integer, tm_nmc_progressListenerInterface> progressListeners = new HashMap<Integer, tm_nmc_progressListenerInterface>();
    /**
     * This is read by native callback threads and written by registerTwonkyThumbnailGenerator.
     * Both sides go through generatorLock.
     */
    private static tm_nmc_thumbnailGeneratorInterface thumbnailGenerator;
    private static final Object generatorLock = new Object();

    /**
     * Called when every context has become invalid (the library was stopped): the progress
     * listeners belong to contexts and are dropped. State and library listeners stay registered.
     */
    public static void onContextsInvalid() {
        // Contexts are gone, so their keys are meaningless. A report arriving afterwards finds no
        // listener and gets true.
        synchronized (progressListeners) {
            progressListeners.clear();
        }
    }

    /** Tells whether a native result code means success. */
    public static boolean castBoolReturn(int nResult) {
        // Only 0 is success; any other value, positive or negative, is a failure.
        return nResult == NMC_SUCCESS;
    }

    /* ---------------------------- start and stop ---------------------------- */

    /** Starts the library.
     * @param strCmdLine Command line: the executable path followed by " -key value" pairs.
     * @param bNoServer  true to start without the embedded media server.
     * @param bReserved  passed false by every caller.
     * @return 0 on success, otherwise the native error code.
     */
    /* Java Bridge */
    public static native int nativeInit(String strCmdLine, boolean bNoServer, boolean bReserved);

    /** Stops the library. When it has stopped, the library reports NMC_STATE_RUN_STATE "Stopped"
     * through the state callback (if enabled) and answers "GetNMCRunState" with "Stopped".
     */
    /* Java Bridge */
    public static native int nativeExit();

    /** Makes the library deliver its state notifications to tm_nmc_state_callback_function_j. */
    /* Java Bridge */
    public static native int enableStateCallback();

    /** Stops the delivery started by enableStateCallback. */
    /* Java Bridge */
    public static native int disableStateCallback();

    /* ---------------------------- state listeners ---------------------------- */

    public static void registerStateListener(tm_nmc_stateListenerInterface listener) {
        // There is no duplicate check. A listener added twice receives each notification twice and
        // needs two unregister calls.
        synchronized (stateListeners) {
            stateListeners.add(listener);
        }
    }

    /**
     * This removes only the first occurrence (by equals). Removing an unknown listener does
     * nothing.
     */
    public static void unregisterStateListener(tm_nmc_stateListenerInterface listener) {
        synchronized (stateListeners) {
            stateListeners.remove(listener);
        }
    }

    /** Entry point of the library's state notifications; every registered state listener gets
     * the call, outside the lock so that a listener may unregister itself.
     */
    /* Java Bridge */
    public static void tm_nmc_state_callback_function_j(String strState, String strData) {
        List<tm_nmc_stateListenerInterface> listeners;
        synchronized (stateListeners) {
            // The snapshot lets a listener unregister itself during its call without a
            // ConcurrentModificationException. A listener removed after the snapshot may still
            // receive this one call.
            listeners = new ArrayList<tm_nmc_stateListenerInterface>(stateListeners);
        }
        for (tm_nmc_stateListenerInterface l : listeners) {
            l.stateCallback(strState, strData);
        }
    }

    public static void registerTwonkyLibListener(tm_nmc_twonkyLibStatusListenerInterface listener) {
        synchronized (libListeners) {
            libListeners.add(listener);
        }
    }

    public static void unregisterTwonkyLibListener(tm_nmc_twonkyLibStatusListenerInterface listener) {
        synchronized (libListeners) {
            libListeners.remove(listener);
        }
    }

    /** Entry point of the embedded server library's status (TWONKYLIB_*). */
    /* Java Bridge */
    public static void tm_nmc_lib_status_callback_function_j(int nStatus) {
        List<tm_nmc_twonkyLibStatusListenerInterface> listeners;
        synchronized (libListeners) {
            // Same snapshot rule as the state listeners.
            listeners = new ArrayList<tm_nmc_twonkyLibStatusListenerInterface>(libListeners);
        }
        for (tm_nmc_twonkyLibStatusListenerInterface l : listeners) {
            l.libStatusCallback(nStatus);
        }
    }

    /* ---------------------------- progress ---------------------------- */

    /** Stores the progress listener of a context; the control point's own register function
     * (e.g. tm_dms_cp_j.tm_dmscp_register_progress_callback_j) asks the library for the reports.
     */
    public static void registerProgressListener(int nContext, tm_nmc_progressListenerInterface listener) {
        synchronized (progressListeners) {
            // There is one listener per context; registering again replaces the earlier one.
            progressListeners.put(nContext, listener);
        }
    }

    public static void unregisterProgressListener(int nContext) {
        synchronized (progressListeners) {
            // The int is boxed, so this removes by key, not by index.
            progressListeners.remove(nContext);
        }
    }

    /** Entry point of progress reports.
     * @return the listener's answer; true (continue) for a context without listener.
     */
    /* Java Bridge */
    public static boolean tm_nmc_progress_callback_function_j(int nContext, int nAbortConn, int nProgressState) {
        tm_nmc_progressListenerInterface l;
        synchronized (progressListeners) {
            // The listener is called after the lock is released, so it may unregister from inside
            // progressCallback.
            l = progressListeners.get(nContext);
        }
        // A context without a listener always continues.
        return l == null || l.progressCallback(nAbortConn, nProgressState);
    }

    /* ---------------------------- thumbnails ---------------------------- */

    /** Sets the generator the embedded server asks for thumbnails; null removes it.
     * @return the native result code.
     */
    public static int registerTwonkyThumbnailGenerator(tm_nmc_thumbnailGeneratorInterface generator) {
        synchronized (generatorLock) {
            // The field is set before the library is told. That way, a generate call arriving
            // right after registration finds the generator.
            thumbnailGenerator = generator;
        }
        // A null generator turns Java thumbnail generation off in the library.
        return tm_nmc_register_thumbnail_generator_jni(generator != null);
    }

    /** Tells the library whether thumbnails are to be asked from Java
     * (tm_nmc_generate_*_thumbnail_j). */
    /* Java Bridge */
    static native int tm_nmc_register_thumbnail_generator_jni(boolean bRegistered);

    /** Entry point: thumbnail of a video file. Returns -1 when no generator is registered. */
    /* Java Bridge */
    public static int tm_nmc_generate_video_thumbnail_j(String strInFile, String strOutFile, int nWidth, int nHeight, int nParams) {
        tm_nmc_thumbnailGeneratorInterface g;
        synchronized (generatorLock) {
            g = thumbnailGenerator;
        }
        // A call racing a null registration gets -1 rather than a NullPointerException.
        return g == null ? -1 : g.generateVideoThumbnail(strInFile, strOutFile, nWidth, nHeight, nParams);
    }

    /** Entry point: thumbnail of an image file. Returns -1 when no generator is registered. */
    /* Java Bridge */
    public static int tm_nmc_generate_image_thumbnail_j(String strInFile, String strOutFile, int nWidth, int nHeight, int nRotation) {
        tm_nmc_thumbnailGeneratorInterface g;
        synchronized (generatorLock) {
            g = thumbnailGenerator;
        }
        return g == null ? -1 : g.generateImageThumbnail(strInFile, strOutFile, nWidth, nHeight, nRotation);
    }

    /** Finds the best thumbnail of the current object of a context (a device for ThumbnailType
     * DEVICE, the current item for ITEM_ON_SERVER).
     * @param nContext         Context of a control point (DMS or DMR).
     * @param nThumbnailType   ThumbnailType code.
     * @param strMimeType      Preferred MIME type, null for any.
     * @param nMaxSize         Largest wanted width/height, 0 for the original.
     * @param bIgnoreOnDemand  true to skip thumbnails the server makes on demand.
     * @param strUri           Receives the thumbnail URI.
     * @param nOriginalWidth   Receives the original width; likewise the other holders.
     */
    /* Java Bridge */
    public static native int getBestThumbnailUri(int nContext, int nThumbnailType, String strMimeType, int nMaxSize, boolean bIgnoreOnDemand,
            tm_string_class_j strUri, tm_int32_class_j nOriginalWidth, tm_int32_class_j nOriginalHeight,
            tm_int32_class_j nScaledWidth, tm_int32_class_j nScaledHeight);

    /** Asynchronous getBestThumbnailUri; the result goes to the listener.
     * @param strItemUri URI of the item to use instead of the context's current object, null for
     *                   the current object.
     */
    /* Java Bridge */
    public static native int tm_nmc_get_best_thumbnail_uri_async_jni(int nContext, int nThumbnailType, String strMimeType, int nMaxSize,
            String strItemUri, boolean bIgnoreOnDemand, tm_nmc_async_bestThumbnailListenerInterface listener, int userData,
            tm_int32_class_j requestId);

    /* ---------------------------- devices ---------------------------- */

    /** Checks whether a device is still alive.
     * @param strDeviceId          Identification of the device: its UDN or its description URL.
     * @param strDeviceType        UPnP device type, e.g. "urn:schemas-upnp-org:device:MediaServer:1".
     * @param bDoServiceDiscovery  true to search the network for the device now.
     * @param nLastSeenTime        Receives the time the device was last seen (ms since the epoch).
     * @param bAlive               Receives whether the device is alive.
     */
    /* Java Bridge */
    public static native int tm_nmc_check_device_alive_status_jni(String strDeviceId, String strDeviceType, boolean bDoServiceDiscovery,
            tm_int64_class_j nLastSeenTime, tm_boolean_class_j bAlive);
}
