package com.pv.nmc;

import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Java bridge of the DMR control point (media renderers on the network), the counterpart of
 * tm_dms_cp_j.
 *
 * <p>A context created here first points at the list of renderers the control point knows:
 * tm_dmrcp_get_count_jni gives their number, tm_dmrcp_go_index_jni or tm_dmrcp_go_bookmark_jni
 * (with a renderer's bookmark) selects one, and the other functions then work on the selected
 * renderer: its device metadata, playback, rendering control and its queue of media items.</p>
 *
 * <p>Events of a context reach Java through tm_dmrcp_callback_function_j (device and playback
 * events) and tm_dmrcp_queue_callback_function_j (queue events), with the codes of
 * tm_dmr_cp_statusListenerInterface. All *_async_jni functions report to the listener object
 * they are given, with the request id they write into requestId; userData is handed back
 * unchanged (callers pass the timeout in milliseconds). Results are native result codes, 0 on
 * success.</p>
 */
public class tm_dmr_cp_j
{
    /**
     * Context value for requests that are not bound to a renderer (global settings).
     */
    public static final int DMRCP_DEFAULT_CONTEXT = 0;

    /** Control codes for tm_dmrcp_ioctl_jni and tm_dmrcp_ioctl_async_jni. A value follows the
     * code after a space, e.g. "SetSlideshowDelay 5000"; getters answer in the output buffer.
     */
    public static final String DMRCP_IOCTL_GET_SLIDESHOW_DELAY = "GetSlideshowDelay";
    public static final String DMRCP_IOCTL_SET_SLIDESHOW_DELAY = "SetSlideshowDelay";
    public static final String DMRCP_IOCTL_GET_SLIDESHOW_TRANSITION_WAIT_TIME = "GetSlideshowTransitionWaitTime";
    public static final String DMRCP_IOCTL_SET_SLIDESHOW_TRANSITION_WAIT_TIME = "SetSlideshowTransitionWaitTime";
    public static final String DMRCP_IOCTL_SET_PAUSE_SLIDESHOW_WHEN_DONE = "SetPauseSlideshowWhenDone";
    /** Value: two flags "preload positionFromEnd", each 0 or 1. */
    public static final String DMRCP_IOCTL_SET_PRELOAD_NOTIFICATIONS = "SetPreloadNotifications";
    public static final String DMRCP_IOCTL_GET_ACTIVATION_URL = "GetDmrActivationUrl";
    public static final String DMRCP_IOCTL_GET_PARENTAL_RATING = "GetDmrParentalRating";
    public static final String DMRCP_IOCTL_GET_PROTOCOL_INFO = "GetDmrProtocolInfo";
    /** Answers "1" when the renderer supports the DmrQAction queue control mode. */
    public static final String DMRCP_IOCTL_GET_QUEUE_CONTROLLED = "GetDmrQActionMode";
    public static final String DMRCP_IOCTL_WAKE_UP = "WakeUpDevice";

    /** Play mode bits of tm_dmrcp_play_jni and related functions (PlayMode codes). */
    public static final int DMRCP_PLAYMODE_SHUFFLE    = 0x01;
    /**
     * The bits combine with OR. For example, shuffle with repeat-all is 0x01 | 0x02 = 0x03.
     */
    public static final int DMRCP_PLAYMODE_REPEAT_ALL = 0x02;
    public static final int DMRCP_PLAYMODE_REPEAT_ONE = 0x04;

    /**
     * Listeners keyed by context value; every read and write happens inside
     * synchronized(listeners), because the native side calls back on its own threads.
     */
    private static HashMap<Integer, tm_dmr_cp_statusListenerInterface> listeners = new HashMap<Integer, tm_dmr_cp_statusListenerInterface>();
    /**
     * Contexts released by deleteContext that createContext hands out again.
     */
    private static LinkedList<Integer> reusableContexts = new LinkedList<Integer>();

    /**
     * Drops every registered status listener at once, so events that arrive afterwards are
     * ignored.
     */
    public static void onContextsInvalid() {
        // This uses the same monitor as every other access to the map, so a callback reading it at
        // the same time sees either the old entry or none.
        synchronized (listeners) {
            // Only the Java map is emptied here. No native unregister call is made and
            // reusableContexts keeps its entries, so later events are dropped in the callback
            // functions until listeners are registered again.
            listeners.clear();
        }
    }

    /** Returns a context for a DMRCP instance; a context released with deleteContext is reused
     * before a new one is created.
     * @return The context, or Integer.MIN_VALUE if none could be created.
     */
    /* Java Bridge */
    public static int createContext() {
        // Integer.MIN_VALUE means "no context". It is returned when the native call fails, and
        // deleteContext never queues it.
        int contextValue = Integer.MIN_VALUE;
        // The lock also covers the native create call, so two concurrent callers never take the
        // same queued context, and creations run one at a time.
        synchronized (reusableContexts) {
            if (reusableContexts.size() > 0) {
                // deleteContext adds at the front, so the last released context is handed out
                // first: after deleting 3 and then 5, the next call returns 5. Its status listener
                // was already unregistered, so the new owner registers its own.
                contextValue = reusableContexts.removeFirst();
            } else {
                tm_int32_class_j context = new tm_int32_class_j(Integer.MIN_VALUE);
                // Only result 0 yields a context. Any other code gives Integer.MIN_VALUE without
                // an exception, so callers must check for it.
                if (0 == tm_dmrcp_create_context_jni(context)) {
                    contextValue = context.Value;
                }
            }
        }
        return contextValue;
    }

    /* Java Bridge */
    public static native int tm_dmrcp_create_context_jni(tm_int32_class_j context);

    /** Unregisters the status listener of the context and keeps the context for reuse.
     * @see #createContext
     */
    /* Java Bridge */
    public static void deleteContext(int nContext) {
        // Unregistering first keeps the old listener from receiving events once the context goes
        // to a new owner. This also runs for Integer.MIN_VALUE, and its result is ignored.
        tm_dmrcp_register_callback_j(nContext, null);
        // The failure value never enters the queue, so createContext cannot return it as a reused
        // context.
        if (Integer.MIN_VALUE != nContext) {
            synchronized (reusableContexts) {
                // Each context must be deleted only once. A second call queues it twice, and
                // createContext would then hand it to two callers.
                reusableContexts.addFirst(nContext);
            }
        }
    }

    /** Registers the status listener for the context, or unregisters it when clientListener is
     * null. The listener is stored before the native registration and removed again if that fails.
     * @return the native code of the register or unregister call.
     */
    /* Java Bridge */
    public static int tm_dmrcp_register_callback_j(int nContext, tm_dmr_cp_statusListenerInterface clientListener) {
        int rc;
        // Storing the listener before the native call lets an event fired right after native
        // registration, on a native thread, find it.
        if (clientListener != null) {
            synchronized (listeners) {
                // This replaces any listener already stored for the context.
                listeners.put(nContext, clientListener);
            }
            // On failure the entry is removed, so a listener registered earlier for the same
            // context is gone as well.
            if (0 != (rc = tm_dmrcp_register_callback_jni(nContext))) {
                synchronized (listeners) {
                    listeners.remove(nContext);
                }
            }
        } else {
            // Native unregistration comes first, so events arriving before the map entry is
            // removed still reach the old listener. The entry is removed even when the native call
            // fails.
            rc = tm_dmrcp_unregister_callback_jni(nContext);
            synchronized (listeners) {
                listeners.remove(nContext);
            }
        }
        // On the register path, a non-zero code means no listener is stored for the context.
        return rc;
    }

    /** Asks the library to deliver the events of the context to the callback functions below. */
    /* Java Bridge */
    public static native int tm_dmrcp_register_callback_jni(int nContext);
    /* Java Bridge */
    public static native int tm_dmrcp_unregister_callback_jni(int nContext);

    /** Entry point of device and playback events (tm_dmr_cp_statusListenerInterface codes).
     * @param strRendererBookmark Bookmark of the renderer the event is about.
     */
    /* Java Bridge */
    public static void tm_dmrcp_callback_function_j(int nContext, int nEventType, String strRendererBookmark) {
        tm_dmr_cp_statusListenerInterface l;
        // Only the lookup holds the lock and the listener runs outside it, so it may call
        // tm_dmrcp_register_callback_j or deleteContext from inside the callback.
        synchronized (listeners) {
            l = listeners.get(nContext);
        }
        // With no listener (never registered, unregistered, or cleared by onContextsInvalid), the
        // event is dropped silently.
        if (l != null) {
            // The listener was fetched before this call, so it can still receive one event after
            // another thread has unregistered it.
            l.statusCallback(nContext, nEventType, strRendererBookmark);
        }
    }

    /** Entry point of queue events (tm_dmr_cp_statusListenerInterface QUEUE_* codes). */
    /* Java Bridge */
    public static void tm_dmrcp_queue_callback_function_j(int nContext, int nEventType, int nIndex, int nValue) {
        tm_dmr_cp_statusListenerInterface l;
        // This follows the same rules as tm_dmrcp_callback_function_j: lookup under the lock, call
        // outside it.
        synchronized (listeners) {
            l = listeners.get(nContext);
        }
        // Queue events for a context without a listener are dropped silently.
        if (l != null) {
            l.queueCallback(nContext, nEventType, nIndex, nValue);
        }
    }

    /** Registers a progress listener for the context (reports go through
     * tm_nmc_common_j.tm_nmc_progress_callback_function_j), or removes it when null.
     */
    /* Java Bridge */
    public static int tm_dmrcp_register_progress_callback_j(int nContext, tm_nmc_progressListenerInterface listener, int timerInterval) {
        int rc;
        if (listener != null) {
            // The listener is stored before the native call so the first report can find it, and
            // it is removed again if native registration fails.
            tm_nmc_common_j.registerProgressListener(nContext, listener);
            if (0 != (rc = tm_dmrcp_register_progress_callback(nContext, timerInterval))) {
                tm_nmc_common_j.unregisterProgressListener(nContext);
            }
        } else {
            // The Java listener is removed before the native call, the reverse of
            // tm_dmrcp_register_callback_j, and it stays removed whatever the native call returns.
            tm_nmc_common_j.unregisterProgressListener(nContext);
            rc = tm_dmrcp_unregister_progress_callback(nContext);
        }
        return rc;
    }

    /* Java Bridge */
    static native int tm_dmrcp_register_progress_callback(int nContext, int timerInterval);
    /* Java Bridge */
    static native int tm_dmrcp_unregister_progress_callback(int nContext);

    /** Fires a DETECTED event for every renderer known so far to the context's listener. */
    /* Java Bridge */
    public static native void tm_dmrcp_fire_known_devices_jni(int nContext);

    /* Java Bridge */
    public static native int tm_dmrcp_ioctl_jni(int nContext, String ctlCode, int nSize, tm_string_class_j nOutputBuffer);
    /* Java Bridge */
    public static native int tm_dmrcp_ioctl_async_jni(int nContext, String ctlCode, tm_nmc_async_resultListenerInterface<? super String> listener, int userData, tm_int32_class_j requestId);

    /* ---------------------------- renderer list ---------------------------- */

    /** Number of renderers known to the control point. */
    /* Java Bridge */
    public static native int tm_dmrcp_get_count_jni(int nContext, tm_int32_class_j nCount);
    /** Selects the renderer at the index of the list. */
    /* Java Bridge */
    public static native int tm_dmrcp_go_index_jni(int nContext, int nIndex);
    /** Index of the selected renderer. */
    /* Java Bridge */
    public static native int tm_dmrcp_get_index_jni(int nContext, tm_int32_class_j nIndex);
    /** With a renderer's bookmark: selects that renderer. With the bookmark of a media object (from
     * a server): makes it the current media item of the selected renderer.
     */
    /* Java Bridge */
    public static native int tm_dmrcp_go_bookmark_jni(int nContext, String strBookmark);
    /** Bookmark of the selected renderer. */
    /* Java Bridge */
    public static native int tm_dmrcp_get_bookmark_jni(int nContext, tm_string_class_j strBookmark);
    /** Delivers the device metadata of the selected renderer, one value per call (keys as in
     * DeviceMetadata: "friendlyName", "modelName", "manufacturer", "UDN", "modelNumber",
     * "modelDescription", "baseURL", ...).
     */
    /* Java Bridge */
    public static native int tm_dmrcp_load_device_metadata_jni(int nContext, tm_nmc_metadataListenerInterface listener);
    /** Health status report of the selected renderer. */
    /* Java Bridge */
    public static native int tm_dmrcp_get_device_info_jni(int nContext, tm_string_class_j strDeviceInfo);
    /** Value of a device property of the selected renderer, e.g. "DmrPropStatus" (the
     * RendererErrorStatus code). */
    /* Java Bridge */
    public static native int tm_dmrcp_get_device_property_jni(int nContext, String strName, tm_string_class_j strValue);

    /* ---------------------------- media metadata ---------------------------- */

    /** DIDL-Lite metadata of the media the selected renderer plays. */
    /* Java Bridge */
    public static native int tm_dmrcp_get_metadata_jni(int nContext, tm_string_class_j strMetadata);
    /* Java Bridge */
    public static native int tm_dmrcp_get_metadata_async_jni(int nContext, int nStart, int nCount, boolean bIncludeSocial, tm_nmc_async_resultListenerInterface<? super String> listener, int userData, tm_int32_class_j requestId);
    /** Sets one metadata value of the current media. */
    /* Java Bridge */
    public static native int tm_dmrcp_set_metadata_jni(int nContext, String strId, int nType, String strValue);
    /* Java Bridge */
    public static native int tm_dmrcp_set_metadata_async_jni(int nContext, String strId, int nType, String strValue, tm_nmc_async_resultListenerInterface<?> listener, int userData, tm_int32_class_j requestId);
    /** Builds a dynamic metadata string (bAsUrl false) or a URL serving it (bAsUrl true). With
     * DMRCP_DEFAULT_CONTEXT the result is not bound to a renderer.
     */
    /* Java Bridge */
    public static native int tm_dmrcp_create_metadata_jni(int nContext, boolean bAsUrl, String strId, String strConsole, int nMediaType, String strTitle, String strCollection,
            String strArtist, String strGenre, String strAlbum, String strTrackNumber, String strDescription, tm_string_class_j strResult);
    /** Asynchronous form; the result is the metadata string and its URL separated by '\n'. */
    /* Java Bridge */
    public static native int tm_dmrcp_create_metadata_async_jni(int nContext, String strId, String strConsole, int nMediaType, String strTitle, String strCollection,
            String strArtist, String strGenre, String strAlbum, String strTrackNumber, String strDescription,
            tm_nmc_async_resultListenerInterface<? super String> listener, int userData, tm_int32_class_j requestId);
    /** Downloads a resource through the renderer (from its queue item when bQueueItem). */
    /* Java Bridge */
    public static native int tm_dmrcp_download_jni(int nContext, tm_nmc_downloadListenerInterface listener, String strUrl, int nOffset, boolean bQueueItem);

    /* ---------------------------- queue ---------------------------- */

    /* Java Bridge */
    public static native int tm_dmrcp_get_queue_item_count_jni(int nContext, tm_int32_class_j nCount);
    /* Java Bridge */
    public static native int tm_dmrcp_get_queue_item_index_jni(int nContext, tm_int32_class_j nIndex);
    /* Java Bridge */
    public static native int tm_dmrcp_go_queue_item_index_jni(int nContext, int nIndex);
    /* Java Bridge */
    public static native int tm_dmrcp_get_queue_item_bookmark_jni(int nContext, tm_string_class_j strBookmark);
    /* Java Bridge */
    public static native int tm_dmrcp_go_queue_item_bookmark_jni(int nContext, String strBookmark);
    /** DIDL-Lite metadata of the current queue item. */
    /* Java Bridge */
    public static native int tm_dmrcp_get_queue_item_metadata_jni(int nContext, tm_string_class_j strMetadata);
    /* Java Bridge */
    public static native int tm_dmrcp_get_queue_item_metadata_async_jni(int nContext, int nStart, int nCount, boolean bIncludeSocial, tm_nmc_async_resultListenerInterface<? super String> listener, int userData, tm_int32_class_j requestId);
    /** Delivers the metadata of the current queue item, one value per call. */
    /* Java Bridge */
    public static native int tm_dmrcp_load_queue_item_metadata_jni(int nContext, tm_nmc_metadataListenerInterface listener);
    /* Java Bridge */
    public static native int tm_dmrcp_set_queue_item_metadata_jni(int nContext, String strId, int nType, String strValue);
    /* Java Bridge */
    public static native int tm_dmrcp_set_queue_item_metadata_async_jni(int nContext, String strId, int nType, String strValue, tm_nmc_async_resultListenerInterface<?> listener, int userData, tm_int32_class_j requestId);
    /** Appends the media object of a bookmark to the queue. */
    /* Java Bridge */
    public static native int tm_dmrcp_queue_add_bookmark_jni(int nContext, String strBookmark);
    /* Java Bridge */
    public static native int tm_dmrcp_queue_add_bookmark_async_jni(int nContext, String strBookmark, tm_nmc_async_resultListenerInterface<?> listener, int userData, tm_int32_class_j requestId);
    /** Appends a media object given by object and parent id to the queue. */
    /* Java Bridge */
    public static native int tm_dmrcp_queue_add_object_jni(int nContext, String strObjectId, String strParentId);
    /* Java Bridge */
    public static native int tm_dmrcp_queue_add_object_async_jni(int nContext, String strObjectId, String strParentId, tm_nmc_async_resultListenerInterface<?> listener, int userData, tm_int32_class_j requestId);
    /** Removes the current queue item. */
    /* Java Bridge */
    public static native int tm_dmrcp_queue_remove_jni(int nContext);
    /** Removes the queue item of the bookmark; null removes the current one. */
    /* Java Bridge */
    public static native int tm_dmrcp_queue_remove_async_jni(int nContext, String strBookmark, tm_nmc_async_resultListenerInterface<?> listener, int userData, tm_int32_class_j requestId);
    /* Java Bridge */
    public static native int tm_dmrcp_queue_clear_jni(int nContext);
    /* Java Bridge */
    public static native int tm_dmrcp_queue_clear_async_jni(int nContext, tm_nmc_async_resultListenerInterface<?> listener, int userData, tm_int32_class_j requestId);
    /** Moves the current queue item to the index. */
    /* Java Bridge */
    public static native int tm_dmrcp_queue_move_item_jni(int nContext, int nIndex);
    /* Java Bridge */
    public static native int tm_dmrcp_queue_move_item_async_jni(int nContext, int nIndex, tm_nmc_async_resultListenerInterface<?> listener, int userData, tm_int32_class_j requestId);
    /** Fills the queue with count playable items of a server folder, from startIndex on. The
     * result is "first,count" of the items added. */
    /* Java Bridge */
    public static native int tm_dmrcp_queue_clone_async_jni(int nContext, String strSourceBookmark, String strFolderBookmark, int nStartIndex, int nCount,
            tm_nmc_async_resultListenerInterface<? super String> listener, int userData, tm_int32_class_j requestId);
    /** Writes the queue as a playlist of the format (PlaylistFormat code) to the listener. */
    /* Java Bridge */
    public static native int tm_dmrcp_queue_export_jni(int nContext, int nPlaylistFormat, tm_nmc_downloadListenerInterface listener);
    /** Replaces the queue by a playlist of the format read from the listener. */
    /* Java Bridge */
    public static native int tm_dmrcp_queue_import_jni(int nContext, int nPlaylistFormat, tm_nmc_uploadListenerInterface listener);
    /** Index of the last played queue item. */
    /* Java Bridge */
    public static native int tm_dmrcp_get_play_index_jni(int nContext, tm_int32_class_j nIndex);
    /** Number of queue items still to be played. */
    /* Java Bridge */
    public static native int tm_dmrcp_get_items_remaining_jni(int nContext, tm_int32_class_j nCount);

    /* ---------------------------- playback ---------------------------- */

    /** Plays the current item with the play modes (DMRCP_PLAYMODE_* bits). */
    /* Java Bridge */
    public static native int tm_dmrcp_play_jni(int nContext, int nPlayModes);
    /* Java Bridge */
    public static native int tm_dmrcp_play_async_jni(int nContext, int nPlayModes, tm_nmc_async_resultListenerInterface<? super Object> listener, int userData, tm_int32_class_j requestId);
    /* Java Bridge */
    public static native int tm_dmrcp_play_from_position_jni(int nContext, long nPositionMillis, int nPlayModes);
    /* Java Bridge */
    public static native int tm_dmrcp_play_from_position_async_jni(int nContext, long nPositionMillis, int nPlayModes, tm_nmc_async_resultListenerInterface<? super Object> listener, int userData, tm_int32_class_j requestId);
    /** Makes the bookmark the current item and plays it from the position. */
    /* Java Bridge */
    public static native int tm_dmrcp_play_bookmark_from_position_async_jni(int nContext, String strBookmark, long nPositionMillis, int nPlayModes, tm_nmc_async_resultListenerInterface<? super Object> listener, int userData, tm_int32_class_j requestId);
    /** Moves the playback from the renderer of the source bookmark to the selected renderer. */
    /* Java Bridge */
    public static native int tm_dmrcp_follow_me_async_jni(int nContext, String strSourceBookmark, tm_nmc_async_resultListenerInterface<? super Object> listener, int userData, tm_int32_class_j requestId);
    /* Java Bridge */
    public static native int tm_dmrcp_stop_jni(int nContext);
    /* Java Bridge */
    public static native int tm_dmrcp_stop_async_jni(int nContext, tm_nmc_async_resultListenerInterface<? super Object> listener, int userData, tm_int32_class_j requestId);
    /* Java Bridge */
    public static native int tm_dmrcp_pause_jni(int nContext);
    /* Java Bridge */
    public static native int tm_dmrcp_pause_async_jni(int nContext, tm_nmc_async_resultListenerInterface<? super Object> listener, int userData, tm_int32_class_j requestId);
    /* Java Bridge */
    public static native int tm_dmrcp_resume_jni(int nContext);
    /* Java Bridge */
    public static native int tm_dmrcp_resume_async_jni(int nContext, tm_nmc_async_resultListenerInterface<? super Object> listener, int userData, tm_int32_class_j requestId);
    /* Java Bridge */
    public static native int tm_dmrcp_seek_millis_jni(int nContext, long nMillis);
    /* Java Bridge */
    public static native int tm_dmrcp_seek_millis_async_jni(int nContext, long nMillis, tm_nmc_async_resultListenerInterface<? super Object> listener, int userData, tm_int32_class_j requestId);
    /* Java Bridge */
    public static native int tm_dmrcp_seek_bytes_jni(int nContext, long nBytes);
    /* Java Bridge */
    public static native int tm_dmrcp_seek_bytes_async_jni(int nContext, long nBytes, tm_nmc_async_resultListenerInterface<? super Object> listener, int userData, tm_int32_class_j requestId);
    /* Java Bridge */
    public static native int tm_dmrcp_seek_percent_jni(int nContext, int nPercent);
    /* Java Bridge */
    public static native int tm_dmrcp_seek_percent_async_jni(int nContext, int nPercent, tm_nmc_async_resultListenerInterface<? super Object> listener, int userData, tm_int32_class_j requestId);
    /** Skips to the next queue item; nIndex receives the index of the item now playing. */
    /* Java Bridge */
    public static native int tm_dmrcp_skip_next_jni(int nContext, tm_int32_class_j nIndex);
    /** Asynchronous form; the result is "index,remaining". */
    /* Java Bridge */
    public static native int tm_dmrcp_skip_next_async_jni(int nContext, tm_nmc_async_resultListenerInterface<? super String> listener, int userData, tm_int32_class_j requestId);
    /* Java Bridge */
    public static native int tm_dmrcp_skip_previous_jni(int nContext, tm_int32_class_j nIndex);
    /* Java Bridge */
    public static native int tm_dmrcp_skip_previous_async_jni(int nContext, tm_nmc_async_resultListenerInterface<? super String> listener, int userData, tm_int32_class_j requestId);
    /* Java Bridge */
    public static native int tm_dmrcp_get_play_modes_jni(int nContext, tm_int32_class_j nPlayModes);
    /* Java Bridge */
    public static native int tm_dmrcp_set_play_modes_jni(int nContext, int nPlayModes);
    /* Java Bridge */
    public static native int tm_dmrcp_set_play_modes_async_jni(int nContext, int nPlayModes, tm_nmc_async_resultListenerInterface<? super Object> listener, int userData, tm_int32_class_j requestId);
    /** Whether the selected renderer can play the media of a bookmark (a server's device bookmark:
     * content of that server) or of a URL. */
    /* Java Bridge */
    public static native int tm_dmrcp_can_play_jni(int nContext, String strBookmarkOrUrl, tm_boolean_class_j bCanPlay);
    /** Whether the current media can be sought by bytes and by time. */
    /* Java Bridge */
    public static native int tm_dmrcp_can_seek_jni(int nContext, tm_boolean_class_j bBytes, tm_boolean_class_j bMillis);
    /** Transport state (RendererStatus code), position and duration of the current media. */
    /* Java Bridge */
    public static native int tm_dmrcp_get_state_jni(int nContext, tm_int32_class_j nStatus, tm_int64_class_j nPositionMillis, tm_int64_class_j nDurationMillis);

    /* ---------------------------- rendering control ---------------------------- */

    /* Java Bridge */
    public static native int tm_dmrcp_get_volume_percent_jni(int nContext, tm_int32_class_j nPercent);
    /* Java Bridge */
    public static native int tm_dmrcp_set_volume_percent_jni(int nContext, int nPercent);
    /* Java Bridge */
    public static native int tm_dmrcp_set_volume_percent_async_jni(int nContext, int nPercent, tm_nmc_async_resultListenerInterface<?> listener, int userData, tm_int32_class_j requestId);
    /* Java Bridge */
    public static native int tm_dmrcp_get_volume_db_jni(int nContext, tm_int32_class_j nVolumeDb);
    /* Java Bridge */
    public static native int tm_dmrcp_set_volume_db_jni(int nContext, int nVolumeDb);
    /* Java Bridge */
    public static native int tm_dmrcp_set_volume_db_async_jni(int nContext, int nVolumeDb, tm_nmc_async_resultListenerInterface<?> listener, int userData, tm_int32_class_j requestId);
    /* Java Bridge */
    public static native int tm_dmrcp_get_volume_db_range_jni(int nContext, tm_int32_class_j nMinDb, tm_int32_class_j nMaxDb);
    /* Java Bridge */
    public static native int tm_dmrcp_get_mute_jni(int nContext, tm_boolean_class_j bMuted);
    /* Java Bridge */
    public static native int tm_dmrcp_set_mute_jni(int nContext, boolean bMute);
    /* Java Bridge */
    public static native int tm_dmrcp_set_mute_async_jni(int nContext, boolean bMute, tm_nmc_async_resultListenerInterface<? super Object> listener, int userData, tm_int32_class_j requestId);
    /** Sets the volume of count renderers listed in the folder of the source bookmark, from
     * startIndex on. */
    /* Java Bridge */
    public static native int tm_dmrcp_set_group_volume_percent_async_jni(int nContext, int nPercent, String strSourceBookmark, int nStartIndex, int nCount, tm_nmc_async_resultListenerInterface<?> listener, int userData, tm_int32_class_j requestId);
    /* Java Bridge */
    public static native int tm_dmrcp_set_group_mute_async_jni(int nContext, boolean bMute, String strSourceBookmark, int nStartIndex, int nCount, tm_nmc_async_resultListenerInterface<?> listener, int userData, tm_int32_class_j requestId);
}
