package com.pv.nmc;

import com.pv.types.tm_boolean_class_j;
import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_int64_class_j;
import com.pv.types.tm_string_class_j;

import java.util.HashMap;
import java.util.LinkedList;

public class tm_dms_cp_j
{
    /**
     * Context value passed to the native calls when no context created by createContext is used.
     */
    public static final int DMSCP_DEFAULT_CONTEXT = 0;

    /** Control codes for tm_dmscp_ioctl_jni and tm_dmscp_ioctl_async_jni.
     * @see #tm_dmscp_ioctl_jni
     * @see #tm_dmscp_ioctl_async_jni
     */
    public static final String DMSCP_IOCTL_GET_ITEM_CACHE = "GetDMSItemCache";
    /**
     * Control code strings are passed as-is to the native side, so each literal must match the
     * name it expects exactly; renaming a constant is fine, changing its value is not.
     */
    public static final String DMSCP_IOCTL_GET_ITEM_PATH = "GetItemPath";
    public static final String DMSCP_IOCTL_GET_KNOWN_BOOKMARK_MAPPING = "GetKnownBookmarkMapping";
    public static final String DMSCP_IOCTL_GET_LEVEL_MEDIATYPE = "GetLevelMediaType";
    public static final String DMSCP_IOCTL_GET_UPLOAD_PROTOCOL_INFO = "GetDMSUploadProtocolInfo";
    /**
     * Note the differing prefixes: the cache codes carry "DMS" in the string while the path and
     * bookmark codes do not, so the strings cannot be built from the constant names.
     */
    public static final String DMSCP_IOCTL_SET_ITEM_CACHE ="SetDMSItemCache";
    public static final String DMSCP_IOCTL_SET_RESTRICTED_CONTENT_VIEW_ENABLED = "SetRestrictedContentViewEnabled";
    public static final String DMSCP_IOCTL_SET_SERVER_CONTAINERID_EVENT_MODE= "SetContainerIDEvtMode";
    /**
     * Values for the container ID event mode set through
     * DMSCP_IOCTL_SET_SERVER_CONTAINERID_EVENT_MODE; like the control codes, these are matched as
     * literal strings.
     */
    public static final String EVENT_CONTAINERIDS_REPORT="REPORT_EACH_ID";
    public static final String EVENT_CONTAINERIDS_NO = "NO_REPORT";
    public static final String EVENT_BOOKMARK_CONTAINERID_REPORT = "REPORT_BOOKMARK_ID";
    public static final String EVENT_CONTAINERIDS_PASSTHROUGH= "PASSTHROUGH";
    
   /*
    * Following is the known bookmark list
    *                     +-------------+
    *                     |             |
    *                  +--+    Root     +---------------+
    *                  |  |    (".")    |               |
    *                  |  +-------------+               |
    *                  |                                |
    *                  |                                |
    *             +----+-----+                          |
    *             |          |                          |
    *          +--+  Music   +---+--------+             |
    *          |  | (music)  |   |        |             |
    *          |  +----------+   |        |             |
    *          |        |        |        |             |
    *          |        |        |        |             |
    *          |        |        |        |             |
    * +--------+--------+--------+--+    +--+----+   +--+----+
    * |        |        |       |  |    |  |    |   |  |    |
    * |        |        |       |  |    |  |    |   |  |    |
    * |        |        |       |  |    |  |    |   |  |    |
    * v        v        v       v  v    v  v    v   v  v    v
    * All    Folders  .....   Playlists....Albums ... RAll
    * |         |        |      |    |    |     |      |   |
    * |         |        |      |    |    |     |      |   |
    * |         |        |      |    |    |     |      |   |
    * |         |        |      |    |    |     |      |   |
    * x---------x--------x------x----x----x_____x______x---x
    *                NextIndex
    *                
    *                
    *                |
    *                |
    *                |
    *          +-----+-----+
    *          |           |
    *          |  Picture  |
    *          |(picture)  |
    *          +-----------+
    *          |           |
    *          +-----------+
    *          |    .....  |
    *          |    .....  |
    *          |           |
    *          |           |
    * +--------+--------+--------+-------+
    * |        |        |        |       |
    * |        |        |        |       |
    * |        |        |        |       | 
    * v        v        v        v       v 
    * Folders  Albums  ....     ....    RAll
    * |         |        |        |       |   
    * |         |        |        |       | 
    * |         |        |        |       | 
    * |         |        |        |       | 
    * x---------x--------x--------x-------x
    *                  NextIndex
    *                  
    *     
    *                  |
    *                  |
    *                  |
    *             +----+-----+
    *             |          |
    *             |   Video  |
    *             | (video)  |
    *             +----------+
    *             |          |
    *             |          |
    *             +----------+
    *                |  .....|
    *                |  .....|
    *                |       |
    *                |       |
    *     +----+----+----+----+----+
    *     |    |    |    |    |    |
    *     |    |    |    |    |    |
    *     |    |    |    |    |    |
    *     v    v    v    v    v    v
    *    All  ....  ....  ....  ....
    *     |    |    |    |    |    | 
    *     |    |    |    |    |    | 
    *     |    |    |    |    |    |
    *     |    |    |    |    |    |
    *     |    |    |    |    |    |
    *     x----x----x----x----x----x
    *               NextIndex
    */
    
    /** Music bookmarks below the root node.
    */
    public static final String DMS_BOOKMARK_MUSIC 		= "." + "," + "music"; //Music node
    /**
     * Child bookmarks append "/" and a level name to the media-type node, so this one is
     * ".,music/all"; the root-to-node separator is "," and only deeper levels use "/".
     */
    public static final String DMS_BOOKMARK_MUSIC_ALL 	= DMS_BOOKMARK_MUSIC + "/" + "all";
    
    /**
     * All music children share the DMS_BOOKMARK_MUSIC prefix, so changing that prefix changes
     * every bookmark below it at once.
     */
    public static final String DMS_BOOKMARK_MUSIC_FOLDERS 	= DMS_BOOKMARK_MUSIC + "/" + "folders";
    public static final String DMS_BOOKMARK_MUSIC_ALBUMS   	= DMS_BOOKMARK_MUSIC + "/" + "albums";
    public static final String DMS_BOOKMARK_MUSIC_RATING   	= DMS_BOOKMARK_MUSIC + "/" + "rating";
    public static final String DMS_BOOKMARK_MUSIC_PLAYLISTS= DMS_BOOKMARK_MUSIC + "/" + "playlists";
    
    /** Bookmarks used for listing the musics by genres, artists and albums.
    */
    public static final String DMS_BOOKMARK_MUSIC_GENRE            = DMS_BOOKMARK_MUSIC + "/" + "genre";
    public static final String DMS_BOOKMARK_MUSIC_GENREARTISTALBUM = DMS_BOOKMARK_MUSIC +"/" + "genreartistalbum";
    public static final String DMS_BOOKMARK_MUSIC_ARTISTS   = DMS_BOOKMARK_MUSIC +"/" + "artists";
    public static final String DMS_BOOKMARK_MUSIC_ARTISTALBUM   = DMS_BOOKMARK_MUSIC +"/" + "artistalbum";
    public static final String DMS_BOOKMARK_MUSIC_ARTISTINDEX   = DMS_BOOKMARK_MUSIC +"/" + "artistindex";
    
    /** Picture bookmarks below the root node.
    */
    public static final String DMS_BOOKMARK_PICTURES       = "." + "," + "picture";
    public static final String DMS_BOOKMARK_PICTURES_DATE  = DMS_BOOKMARK_PICTURES + "/" + "date";
    public static final String DMS_BOOKMARK_PICTURES_KEYWORDS = DMS_BOOKMARK_PICTURES + "/" + "keywords";
    public static final String DMS_BOOKMARK_PICTURES_ALBUMS   = DMS_BOOKMARK_PICTURES + "/" + "albums";
    public static final String DMS_BOOKMARK_PICTURES_RATING   = DMS_BOOKMARK_PICTURES + "/" + "rating";
    public static final String DMS_BOOKMARK_PICTURES_FOLDERS  = DMS_BOOKMARK_PICTURES + "/" + "folders";
    public static final String DMS_BOOKMARK_PICTURES_ALL      = DMS_BOOKMARK_PICTURES + "/" + "all";
    public static final String DMS_BOOKMARK_PICTURES_PLAYLISTS = DMS_BOOKMARK_PICTURES + "/" + "playlists";
    
    /** Video bookmarks below the root node.
    */
    public static final String DMS_BOOKMARK_VIDEO          = "." + "," + "video";
    public static final String DMS_BOOKMARK_VIDEO_ALL      = DMS_BOOKMARK_VIDEO + "/" + "all";
    public static final String DMS_BOOKMARK_VIDEO_FOLDERS  = DMS_BOOKMARK_VIDEO  + "/" + "folders";
    public static final String DMS_BOOKMARK_VIDEO_ALBUMS   = DMS_BOOKMARK_VIDEO  + "/" + "albums";
    public static final String DMS_BOOKMARK_VIDEO_PLAYLISTS = DMS_BOOKMARK_VIDEO  + "/" + "playlists";
    
    public static final String DMS_BOOKMARK_VIDEO_GENRE   = DMS_BOOKMARK_VIDEO  + "/" + "genre";
    public static final String DMS_BOOKMARK_VIDEO_ACTORS  = DMS_BOOKMARK_VIDEO  + "/" + "actors";
    public static final String DMS_BOOKMARK_VIDEO_RATING  = DMS_BOOKMARK_VIDEO  + "/" + "rating";
    public static final String DMS_BOOKMARK_VIDEO_SERIES  = DMS_BOOKMARK_VIDEO  + "/" + "series";
    /**
     * A top-level node beside music, picture and video, giving ".,playlists"; it is not the same
     * string as the per-media "playlists" children such as ".,music/playlists".
     */
    public static final String DMS_BOOKMARK_PLAYLISTS     = "." + "," + "playlists";
    
    /** Types of contents in a playlist. */
    public static final int PLAYLIST_TYPE_MUSIC    = 0x01;
    public static final int PLAYLIST_TYPE_PICTURE  = 0x02;
    public static final int PLAYLIST_TYPE_VIDEO    = 0x04;
    public static final int PLAYLIST_TYPE_MIXED    = 0x08;
    public static final int PLAYLIST_TYPE_INVALID  = 0x00;
    
    /** Types of DMS server lists. **/
    public static final int NMC_SERVER_LIST_TYPE_WEBDAV  = 0;
    public static final int NMC_SERVER_LIST_TYPE_PROXY   = 1;
    public static final int NMC_SERVER_LIST_TYPE_STATIONARY = 2;
    
    /** Supported list of playlist format.
     * @see #tm_dmscp_upload_playlist_jni
     */
    public static final int PLAYLIST_FORMAT_WPL   = 0;

    /**
     * Transfer type reported through nTransferType by tm_dmscp_filetransfer_status_jni.
     */
    public static final int FT_TRANSFER_TYPE_UPLOAD = 0;
    public static final int FT_TRANSFER_TYPE_DOWNLOAD = 1;
    public static final int FT_TRANSFER_TYPE_CANCEL = 2;
    
    /** Following constants are used for dtcp move operation. */
    public static final int DMSCP_DTCP_MOVE = 0x1;
    public static final int DMSCP_DTCP_COPY = 0x0;
    
    /**
     * Status values reported by tm_dmscp_filetransfer_status_jni; 2 to 4 are the end states
     * COMPLETED, CANCELLED and FAILED, while 0 and 1 mean the transfer is still in progress.
     */
    public static final int FT_TRANSFER_STATUS_PREPARING = 0;
    public static final int FT_TRANSFER_STATUS_ACTIVE = 1;
    public static final int FT_TRANSFER_STATUS_COMPLETED = 2;
    public static final int FT_TRANSFER_STATUS_CANCELLED = 3;
    public static final int FT_TRANSFER_STATUS_FAILED = 4;
    /**
     * Listeners keyed by context value; every read and write in this class happens inside
     * synchronized(listeners), because the native side calls back on its own threads.
     */
    private static HashMap<Integer,tm_dms_cp_statusListenerInterface>        listeners = new HashMap<Integer,tm_dms_cp_statusListenerInterface>();
	/**
	 * Contexts released by deleteContext that createContext hands out again instead of creating
	 * new native contexts.
	 */
	private static LinkedList<Integer> 										 reusableContexts = new LinkedList<Integer>();
	
	/**
	 * Drops every registered status listener at once, so events that arrive afterwards find no
	 * listener and are ignored. The reusable context list is left as it is.
	 */
	public static void onContextsInvalid() {
		synchronized(listeners) {
			listeners.clear();
		}
	}

    /** Returns a context for a DMSCP instance. A context released with
     *  deleteContext is reused before a new one is created.
     * @return The context, or Integer.MIN_VALUE if none could be created.
     * @see #deleteContext
     */
	/* Java Bridge */
	public static int createContext() {
	    // Trace output goes to standard out on every call.
	    System.out.println("tm_dms_cp_j.createContext()");
	    // Integer.MIN_VALUE marks "no context"; deleteContext also checks for this value, so it
	    // must never be a valid context.
	    int contextValue = Integer.MIN_VALUE;
	    // Taking a context from the list and creating a new one happen under one lock, so two
	    // callers cannot both remove the same released context.
	    synchronized(tm_dms_cp_j.reusableContexts) {
            if (tm_dms_cp_j.reusableContexts.size() > 0) {
                // The list is filled with addFirst and read with removeFirst, so the most recently
                // released context is the first one reused.
                contextValue = tm_dms_cp_j.reusableContexts.removeFirst();
            }
	        else {
	            // Starts at the sentinel so that a native call which leaves the value unset still
	            // does not look like a real context.
	            tm_int32_class_j context = new tm_int32_class_j(Integer.MIN_VALUE);
	            // A native return of 0 means success; any other code is treated as failure and
	            // gives the sentinel.
	            if (0 == tm_dms_cp_j.tm_dmscp_create_context_jni(context)) {
	    	        contextValue = context.Value;
	            }
    	        else {
    	    	    contextValue = Integer.MIN_VALUE;
    	        }
	        }
	    }
	    // The caller must check for Integer.MIN_VALUE before using the value as a context.
	    return contextValue;
	}

    /* Java Bridge */
	public static native int tm_dmscp_create_context_jni (tm_int32_class_j context);

    /** Unregisters the status listener of the context and keeps the context for reuse.
     * @param  nContext             Handle of CP control.
     * @see #createContext
     */
	/* Java Bridge */
	public static void deleteContext(int nContext) {
	    // Trace output goes to standard out on every call.
	    System.out.println("tm_dms_cp_j.deleteContext()");
		// Clears both the native registration and the Java listener first, so the next owner of a
		// reused context does not receive events meant for the old listener.
		tm_dmscp_register_callback_j(nContext, null);
		// The sentinel from a failed createContext is never put on the reuse list.
		if (Integer.MIN_VALUE != nContext) {
			// A released context is queued only for reuse; this method does not call the native
			// delete.
			synchronized(tm_dms_cp_j.reusableContexts) {
				tm_dms_cp_j.reusableContexts.addFirst(nContext);
			}
		}
    }

	/* Java Bridge */
	public static native int tm_dmscp_delete_context_jni (int nContext);

    /** <p>Registers the status listener for the context, or unregisters it
     * when clientListener is null.</p>
     */
	/* Java Bridge */
	public static int tm_dmscp_register_callback_j(int nContext, tm_dms_cp_statusListenerInterface clientListener) {
	    // Holds the native return code; 0 means success, as in createContext.
	    int rc;
	    // A null listener means unregister; any other value replaces the listener already stored
	    // for this context.
	    if(clientListener != null) {
	        synchronized(listeners){
	            // The listener is stored before the native registration, so an event fired while
	            // registering already finds it.
	            listeners.put(nContext,clientListener);
	        }
	        // If the native registration fails, the stored listener is removed again, so the map
	        // only holds listeners whose native registration succeeded.
	        if (0 != (rc = tm_dmscp_register_callback_jni (nContext))) {
	            synchronized(listeners){
	                listeners.remove(nContext);
	            }
	        }
	    } else {
	        // Native unregistration comes first, so callbacks still arriving until it returns find
	        // the listener. The listener is then removed whatever code the native call returns.
	        rc = tm_dmscp_unregister_callback_jni (nContext);
	        synchronized(listeners){
	            listeners.remove(nContext);
	        }
	    }
		// Returns the native code of the register or unregister call.
		return rc;
	}

    /* Java Bridge */
	public static native int tm_dmscp_register_callback_jni (int nContext);
	/* Java Bridge */
	public static native int tm_dmscp_unregister_callback_jni (int nContext);
	/**
     * <p>With this function event notifications can be received from DMSCP.
     * The registered listener will be notified for any of the following events
	 * @see tm_dms_cp_statusListenerInterface#UPDATED
	 * @see tm_dms_cp_statusListenerInterface#CONTAINER_UPDATED
     * @see tm_dms_cp_statusListenerInterface#OFFLINE_LOADED
     * @see tm_dms_cp_statusListenerInterface#DETECTED
     * @see tm_dms_cp_statusListenerInterface#CONTACT_LOST
     *
     * @param nContext         			Share the same context value as DMSCP.
     * @param nEventType                Type of events which notifies using this callback function.
     * @param strCurrentPositionBookmark Bookmark of the DMS.
	 * @see #tm_dmscp_register_callback_j
     */
	/* Java Bridge */
	public static void tm_dmscp_callback_function_j(int nContext, int nEventType, String strCurrentPositionBookmark) {
	    // Entry point used by the native side to deliver status events to the Java listener.
	    tm_dms_cp_statusListenerInterface l = null;
	    synchronized(listeners){
	        // Only the lookup is done under the lock; the listener is called outside it, so a
	        // listener may register or unregister during its own callback without blocking the
	        // map.
	        l = tm_dms_cp_j.listeners.get(nContext);
	    }
	    // An event for a context without a listener (never registered, unregistered, or cleared by
	    // onContextsInvalid) is dropped.
	    if(l != null) {
	        // The event type and bookmark are passed to the listener as received from the native
	        // side.
	        l.statusCallback(nContext, nEventType,strCurrentPositionBookmark);
	    }
	}
	
	/* Java Bridge */
    public static int tm_dmscp_register_progress_callback_j(int nContext,tm_nmc_progressListenerInterface dmscpProgressListenerInterface,int timerInterval)
    {
        // Native return code; 0 means success.
        int rc;

        // Same order as tm_dmscp_register_callback_j: store the Java listener before the native
        // registration, and roll it back if that fails.
        if(dmscpProgressListenerInterface != null) {
            // The progress listener is stored in tm_nmc_common_j, not in this class's listener
            // map, so onContextsInvalid and deleteContext leave it in place.
            tm_nmc_common_j.registerProgressListener(nContext, dmscpProgressListenerInterface);
            // timerInterval is handed only to the native registration; this method does not check
            // its range.
            if (0 != (rc = tm_dms_cp_j.tm_dmscp_register_progress_callback(nContext,timerInterval))){
                // A failed native registration leaves no Java listener behind.
                tm_nmc_common_j.unregisterProgressListener(nContext);
            }
        } else {
            // Unlike status unregistration, the Java listener is removed before the native
            // unregister call, so progress reports still arriving while it runs are not delivered
            // to it.
            tm_nmc_common_j.unregisterProgressListener(nContext);
            rc = tm_dms_cp_j.tm_dmscp_unregister_progress_callback(nContext);
        }
        // Returns the native code of the register or unregister call.
        return rc;
    }

    /* Java Bridge */
    static native int tm_dmscp_register_progress_callback(int nContext, int timerInterval);
    
    /* Java Bridge */
    static native int tm_dmscp_unregister_progress_callback(int nContext);
    
    /** Fires an early known devices report to the registered callback.
     *  @param nContext                  Share the same context value as DMSCP.
     *
     *  @see #tm_dmscp_register_callback_j
     */
    /* Java Bridge */
    public static native void tm_dmscp_fire_known_devices_jni(int nContext);

    /** Notify the DMS CP with new user credentials.
     *  @param nContext                  Share the same context value as DMSCP.
     *  @param strUserName             User name used by application.
     *  @param strPassword             Password used by application.
     *  @see #tm_dmscp_multiuser_check_access_jni
     *  @see #tm_dmscp_multiuser_logout_jni
     */
    /* Java Bridge */
    public static native int tm_dmscp_multiuser_login_jni(int nContext, String strUserName, String strPassword);
    
    /** Checks if the DMS CP is using the supplied credentials.
     * @param nContext                  Share the same context value as DMSCP.
	 * @param strUserName             	User name used by application.
     * @param strPassword             	Password used by application.
     * 
     * @see #tm_dmscp_multiuser_login_jni
     * @see #tm_dmscp_multiuser_logout_jni
     */
    /* Java Bridge */
    public static native int tm_dmscp_multiuser_check_access_jni(int nContext, String strUserName, String strPassword);
    
    /** Logs the DMS CP out of multiuser mode.
     * @param nContext                  Share the same context value as DMSCP.
     * @see #tm_dmscp_multiuser_login_jni
     * @see #tm_dmscp_multiuser_check_access_jni
     */
    /* Java Bridge */
    public static native int tm_dmscp_multiuser_logout_jni(int nContext);
    
    /** Queries the DMS for the server information details.
     * @param nContext                      Share the same context value as DMSCP.
     * @param nIndex                        Index of the device.
     * @param strMediaServerInfo            MediaServer details.
     */
    /* Java Bridge */
    public static native int tm_dmscp_get_device_info_jni(int nContext, int nIndex, tm_string_class_j strMediaServerInfo);
    
    /** Navigates to specified index in the DMS.
    * @param nContext                 Share the same context value as DMSCP.
    * @param nIndex                   Index of object to go.
    * @see #tm_dmscp_go_index_async_jni
    * @see #tm_dmscp_go_parent_jni
    */
    /* Java Bridge */
    public static native int tm_dmscp_go_index_jni(int nContext,int nIndex);
    
    /** Navigates to parent node in the MediaServer.
    * @param nContext                      Share the same context value as DMSCP.
    * @see #tm_dmscp_go_parent_async_jni
    * @see #tm_dmscp_go_index_jni
    */
    /* Java Bridge */
    public static native int tm_dmscp_go_parent_jni(int nContext);
    
    /** Navigates to parent node in the MediaServer asynchronously.
    * @param nContext                      Share the same context value as DMSCP.
    * @see #tm_dmscp_go_parent_jni
    * @see #tm_dmscp_go_index_async_jni
    */
    /* Java Bridge */
    public static native int tm_dmscp_go_parent_async_jni (int nContext,tm_nmc_async_resultListenerInterface<?> asyncResultListener, int userData,tm_int32_class_j requestId);
   
    /** Returns the count of the number of sub-directory available at the current
    * level within the device.
    * @param nContext                      Share the same context value as DMSCP.
    * @param nCount                        Count of the sub-directory.
    * @see #tm_dmscp_get_index_jni
    */
    /* Java Bridge */
    public static native int tm_dmscp_get_count_jni(int nContext, tm_int32_class_j nCount);
    
    /** Checks whether the current position is a directory.
     * @param nContext                     Share the same context value as DMSCP.
     * @param bIsDir                       Receives the result.
     */
    /* Java Bridge */
    public static native int tm_dmscp_is_directory_jni(int nContext, tm_boolean_class_j bIsDir);

    /** Returns the count of the number of sub level available at the current
    * level within the device.
    * @param nContext                      Share the same context value as DMSCP.
    * @param nLevel                        Level of the sub directory.
    * @see #tm_dmscp_get_levelname_jni
    * @see #tm_dmscp_go_bookmark_sorted_jni
    */
    /* Java Bridge */
    public static native int tm_dmscp_get_level_jni(int nContext, tm_int32_class_j nLevel);
    
    /** Gets the name of corresponding level in the DMS.
    * @param nContext                      Share the same context value as DMSCP.
    * @param nLevel                        Level of the sub directory.
    * @param strLevelName                  Receives the name of the level.
    * @see #tm_dmscp_get_level_jni
    * @see #tm_dmscp_go_bookmark_sorted_jni
    */
    /* Java Bridge */
    public static native int tm_dmscp_get_levelname_jni(int nContext, int nLevel, tm_string_class_j strLevelName);
    
    /** Download command needed for the DMS CP to get files from device.
    * @param nContext                                 Share the same context value as DMSCP.
    * @param dmsCpDownloadListenerInterface         Notified with downloading status.
    * @param strDestinationBookmark                   Bookmark reference from where items has to be downloaded.
    * @param nOffset                                    The offset in the input data.
    * @param nLength                                    The length at which downloading could be done.
    * @see #tm_dmscp_upload_jni
    * @see #tm_dmscp_upload_playlist_jni
    */
    /* Java Bridge */
    public static native int tm_dmscp_download_jni(int nContext, tm_nmc_downloadListenerInterface dmsCpDownloadListenerInterface, String strDestinationBookmark, int nOffset, int nLength);
    
    /** Uploads the content file to the DMS.
     * @param nContext                       Share the same context value as DMSCP.
     * @param dmsCpUploadListenerInterface Notified with uploading status.
     * @param strFilePath                    Filepath of the file to be uploaded.
     * @param strDestinationBookmark         Optional parameter to specify destination bookmark for creating object in that location.  If empty then object will be created at current location.
     * @param nOffset                          Optional parameter to specify offset of the input data.
     * @param nLength                          Optional parameter to specify length of the input data.
     * 
     * @return  Status of the operation.
     * @see #tm_dmscp_upload_playlist_jni
     * @see #tm_dmscp_download_jni
     */
    /* Java Bridge */
    public static native int tm_dmscp_upload_jni (int nContext, tm_nmc_uploadListenerInterface dmsCpUploadListenerInterface, String strFilePath, String strDestinationBookmark, int nOffset, int nLength, tm_string_class_j strContentItemBookmark, long nRemainingSize);
    /**
     * Request-based transfers: the request ID they return is what the cancel and status calls
     * below take, not a context.
     */
    public static native int tm_dmscp_filetransfer_upload_jni ( tm_int32_class_j nRequestId, String strObjectBookmark, String strContentFilePath, String strDescription, String strContenttype);
    /**
     * Same request-ID pattern as the upload, in the download direction.
     */
    public static native int tm_dmscp_filetransfer_download_jni (tm_int32_class_j nRequestId, String strObjectBookmark, String strContentFilePath, String strDescription);
    /**
     * Cancels by request ID, the value returned from the upload or download call.
     */
    public static native int tm_dmscp_filetransfer_cancel_jni (int nRequestId);
    /**
     * Reports the transfer type (FT_TRANSFER_TYPE_*) and status (FT_TRANSFER_STATUS_*) codes for
     * the request, together with byte counts as 64-bit values.
     */
    public static native int tm_dmscp_filetransfer_status_jni ( int nRequestId, tm_int32_class_j nTransferType, tm_int64_class_j nCompletedBytes, tm_int64_class_j nTotalBytes, tm_int32_class_j status, tm_string_class_j strNewObjectBookmark,tm_string_class_j strResposeInfo);
    
    /** Uploads the list into the DMS.
     * @param nContext                       Share the same context value as DMSCP.
     * @param dmsCpUploadListenerInterface Notified with uploading status.
     * @param strPlayListFile                Absolute path of playlist.
     * @param nOffset                          Optional parameter to specify offset of the input data.
     * @param nLength                          Optional parameter to specify length of the input data.
     * @param playlistType type of contents that present in playlist.
     * @param nPlayListFormat Type of playlist to be sent to device.
     * @param strPlaylistBookmark                Bookmark of playlist uploaded to the DMS.
     * @see #tm_dmscp_upload_jni
     * @see #tm_dmscp_download_jni
     */
    /* Java Bridge */
    public static native int tm_dmscp_upload_playlist_jni (int nContext, tm_nmc_uploadListenerInterface dmsCpUploadListenerInterface, String strPlayListFile, int nOffset, int nLength,int playlistType, int nPlayListFormat, tm_string_class_j strPlaylistBookmark);
    
    /** Start the dtcp move operation.
     * @param nContext Share the same context value as DMSCP.
     * @param strSourceBookmark SourceBookmark.
     * @param strDestinationBookmark DestinationBookmark.
     * @param nHandle HandleCreated.
     * @see #tm_dmscp_dtcp_move_download_init_jni
     */
    /* Java Bridge */
    public static native int  tm_dmscp_dtcp_operation_start_jni(int nContext, String strSourceBookmark, String strDestinationBookmark, tm_int32_class_j nHandle);

    /** Start the dtcp move download operation.
     * @param nContext Share the same context value as DMSCP.
     * @param strSourcePath File location that is downloaded.
     * @param nHandle HandleCreated.
     * @see #tm_dmscp_dtcp_operation_start_jni
     */
    /* Java Bridge */
    public static native int  tm_dmscp_dtcp_move_download_init_jni(int nContext, tm_string_class_j strSourcePath, tm_int32_class_j nHandle);

    /**
     * Stop the dtcp move operation.
     * @param nContext Share the same context value as DMS.
     * @see #tm_dmscp_dtcp_operation_start_jni
     */
    /* Java Bridge */
    public static native int  tm_dmscp_dtcp_operation_stop_jni(int nContext);

    /**
     * Cancel the dtcp move download operation.
     * @param nContext Share the same context value as DMS.
     *
     * @see #tm_dmscp_dtcp_move_download_init_jni
     * @see #tm_dmscp_dtcp_move_download_start_jni
     */
    /* Java Bridge */
    public static native int  tm_dmscp_dtcp_move_download_cancel_jni(int nContext);
    
    /**
     * Finishes the dtcp move download operation.
     * @param nContext Share the same context value as DMS.
     *
     * @see #tm_dmscp_dtcp_move_download_init_jni
     * @see #tm_dmscp_dtcp_move_download_cancel_jni
     */
    /* Java Bridge */
    public static native int tm_dmscp_dtcp_move_download_finish_jni(int nContext);

    /**
     * Starts the dtcp move download operation.
     * @param nContext Share the same context value as DMS.
     *
     * @see #tm_dmscp_dtcp_move_download_init_jni
     * @see #tm_dmscp_dtcp_move_download_cancel_jni
     */
    /* Java Bridge */
    public static native int tm_dmscp_dtcp_move_download_start_jni(int nContext);
    
    /** Queries the status of the dtcp move download operation.
     * @param nContext Share the same context value as DMS.
     * @param nBytesDone Number of bytes are downloaded.
     * @param nTotalBytes  Total number of bytes.
     * @param nStatus status of the download.
     * @see #tm_dmscp_dtcp_move_download_init_jni
     * @see #tm_dmscp_dtcp_move_download_cancel_jni
     */
    /* Java Bridge */
    public static native int tm_dmscp_dtcp_move_download_status_jni(int nContext, tm_int64_class_j nBytesDone, tm_int64_class_j nTotalBytes, tm_int32_class_j nStatus);

    /**
     * Function to query the progress of an ongoing DTCP operation
     * @param nContext Share the same context value as DMS.
     * @param nBytesDone Number of bytes are downloaded.
     * @param nTotalBytes  Total number of bytes.
     * @param nStatus status of the operation.
     * @see #tm_dmscp_dtcp_operation_start_jni
     */
    /* Java Bridge */
    public static native int  tm_dmscp_dtcp_operation_getstatus_jni(int nContext, tm_int64_class_j nBytesDone, tm_int64_class_j nTotalBytes, tm_int32_class_j nStatus);

    /**
     * This function returns the status of the DMS DTCP-IP API support.
     * @param nContext Share the same context value as DMS.
     * @param canHandleMoveOperation Receives whether move operations can be handled.
     * @param isSupported Receives whether DTCP-IP is supported.
     * 
     */
    /* Java Bridge */
    public static native int tm_dmscp_dtcp_move_download_enabled_jni(int nContext, tm_boolean_class_j  canHandleMoveOperation, tm_boolean_class_j isSupported);
    
    /**
     * Function to reset the DTCP operation structure.
     *
     * @param nContext Share the same context value as DMS.
     */
    /* Java Bridge */
    public static native int tm_dmscp_dtcp_operation_release (int nContext);

    /**
     * This function invokes the server action
     *
     * @param strServerHostPort The server Url.
     * @param strRequest Input request.
     * @param strResponse Response from server.
     *
     */
    /* Java Bridge */
    public static native String tm_dmscp_invoke_server_rpc_jni( String strServerHostPort, String strRequest, tm_string_class_j strResponse);

    /** Extracts the metadata of a file.
    * @param nContext                  Share the same context value as DMSCP.
    * @param strFileName             Name of the file.
    * @param nOffset                 Offset of the input data.
    * @param nLength                 Length of the input data.
    * @param strResultXmlList        Receives the extracted metadata.
    */
    /* Java Bridge */
    public static native int tm_dmscp_extract_metadata_jni(int nContext,String strFileName, int nOffset, int nLength, tm_string_class_j strResultXmlList);
    
    /** Navigates to specified bookmark in the MediaServer.
    * @param nContext                           Share the same context value as DMSCP.
    * @param strBookmark                        Bookmark to navigate to.
    * 
    * @return Status of the operation.
    * @see #tm_dmscp_set_sort_option_jni
    * @see #tm_dmscp_search_jni
    * @see #tm_dmscp_go_bookmark_async_jni
    * @see #tm_dmscp_go_bookmark_sorted_async_jni
    */
    /* Java Bridge */
    public static  native int tm_dmscp_go_bookmark_jni (int nContext,String strBookmark);
    
    /* Java Bridge */
    public static native int tm_dmscp_get_search_capabilities_jni (int nContext, int nIndex, tm_string_class_j strCapabilities);
    
    /* Java Bridge */
    public static native int tm_dmscp_get_sort_capabilities_jni   (int nContext, int nIndex, tm_string_class_j strCapabilities);
    
    /* Java Bridge */
    public static native int tm_dmscp_get_server_urls_async_jni (int nContext,  tm_nmc_async_resultListenerInterface<? super String> asyncResultListenerInterface, int userData, tm_int32_class_j requestId);
    
    /* Java Bridge */
    public static native int tm_dmscp_get_server_urls_jni (int nContext,int nIndex, String[] StringServerUrl);
    
    /* Java Bridge */
    public static native int tm_dmscp_get_bookmark_for_local_file_jni (String StringFileName, tm_string_class_j strBookmark);
    
    /** Loads the metadata of an item.
     * @param nContext                  Share the same context value as DMSCP.
     * @param dmsCpMetadataInterface   Notified with the metadata.
     * @param nItem                    Item number which metadata has to be loaded.
     */
    /* Java Bridge */
    public static native int tm_dmscp_load_metadata_jni(int nContext, tm_nmc_metadataListenerInterface dmsCpMetadataInterface, int nItem);
    
    /** Returns the metadata of an item.
    * @param nContext                       Share the same context value as DMSCP.
    * @param nItem                        Item number which metadata is returned.
    * @param strMetadata                  Receives the metadata.
    */
    /* Java Bridge */
    public static  native int tm_dmscp_get_metadata_jni(int nContext, int nItem, tm_string_class_j strMetadata);
    
    /* Java Bridge */
   public static native int tm_dmscp_get_metadata_async_jni(int nContext, int nItem, int nTimeOutValue, boolean bIncTempBookmarks, tm_nmc_async_resultListenerInterface<? super String> asyncResultListenerInterface, int userData, tm_int32_class_j requestId);
    
    /** Sets the metadata of an item.
     * @param nContext                Share the same context value as DMSCP.
     * @param bookmark              Bookmark of the item.
     * @param nSize                 Size of the metadata.
     * @param xmlMetadata           Metadata to set.
     */
    /* Java Bridge */
    public static  native int tm_dmscp_set_metadata_jni(int nContext, String bookmark, int nSize, String xmlMetadata);
    
    /* Java Bridge */
    public static  native int tm_dmscp_set_metadata_async_jni (int nContext,String bookmark,  int nSize, String xmlMetadata, tm_nmc_async_resultListenerInterface<?> asyncResultInterface, int userData, tm_int32_class_j requestId);
    
    /* Java Bridge */
    public static  native int tm_dmscp_playlist_add_item_jni (int nContext, String strPlaylistBookmark,  String strObjectBookmark, int nIndex, tm_string_class_j strUpdatedPlaylistBookmark, tm_int32_class_j nItemIndex);
    
    /* Java Bridge */
    public static  native int tm_dmscp_playlist_create_from_playlistType_jni (int nContext, String strParentBookmark, int nPlaylistType, boolean bCreateByCopy, tm_string_class_j strNewplaylist);
    
    /** Appends the list into the playlist.
     * @param nContext                Share the same context value as DMSCP.
     * @param strPlaylistBookmark   absolute path of playlist.
     * @param strbookmarklist       Bookmarks to append.
     * @param nNumberOfitemAppended Receives the number of appended items.
     */
    /* Java Bridge */
    public static  native int tm_dmscp_playlist_append_list_jni(int nContext, String strPlaylistBookmark, String[] strbookmarklist, tm_int32_class_j nNumberOfitemAppended);
    
    /** Creates a playlist.
     * @param nContext                Share the same context value as DMSCP.
     * @param strPlaylistBookmark playlist location in dms.
     * @param parentBookmark        Bookmark of the parent.
     * @param strNewplaylist        Receives the bookmark of the new playlist.
     * 
     * @return Status of the operation.
     */
    /* Java Bridge */
    public static  native int tm_dmscp_playlist_create_jni (int nContext, String strPlaylistBookmark, String parentBookmark,  tm_string_class_j strNewplaylist);
    
    /** Appends an item to the playlist.
     * @param nContext                    Share the same context value as DMSCP.
     * @param strPlaylistBookmark   Bookmark of the playlist.
     * @param strObjectBookmark        Bookmark of the item to append.
     * @param strUpdatedPlaylistBookmark Receives the updated playlist bookmark.
     * 
     * @return Status of the operation.
     * @see #tm_dmscp_playlist_add_item_jni
     */
    /* Java Bridge */
    public static  native int tm_dmscp_playlist_append_item_jni (int nContext, String strPlaylistBookmark, String strObjectBookmark, tm_string_class_j strUpdatedPlaylistBookmark);
    
    /** Appends the items of a container to the playlist.
     * @param nContext                Share the same context value as DMSCP.
     * @param strPlaylistBookmark   location of playlist inside which the items are to be added.
     * @param strChildContainer     location of the container to be added.
     * @param nNumberOfitemAppended Receives the number of appended items.
     * @see #tm_dmscp_playlist_append_item_jni
     */
    /* Java Bridge */
    public static  native int tm_dmscp_playlist_append_container_jni(int nContext, String strPlaylistBookmark, String strChildContainer, tm_int32_class_j nNumberOfitemAppended);
   
    /** Removes a item from playlist.
     * @param nContext                 Share the same context value as DMSCP.
     * 
     * @return Status of the operation.
     */
    /* Java Bridge */
    public static  native int tm_dmscp_playlist_remove_item_jni (int nContext, String strPlaylistBookmark);
   
    /** Moves a item in playlist.
     * @param nContext                 Share the same context value as DMSCP.
     * 
     * @return Status of the operation.
     */
    /* Java Bridge */
    public static  native int tm_dmscp_playlist_move_item_jni (int nContext, String strPlaylistBookmark, int nPosition, tm_int32_class_j nNumberOfItemMoved);
    
    /* Java Bridge */
    public static  native int tm_dmscp_playlist_get_num_items_jni (int nContext, String strPlaylistBookmark, tm_int32_class_j nNumberOfItems);
    
    /* Java Bridge */
    public static  native int tm_dmscp_playlist_get_item_position_jni(int nContext, String strObjectBookmark, tm_int32_class_j nItemPosition);
    
    /* Java Bridge */
    public static native int tm_dmscp_ioctl_jni(int nContext, String ctlCode, int nSize, tm_string_class_j nOutputBuffer);
    
    /* Java Bridge */
    public static native int tm_dmscp_ioctl_async_jni (int nContext, String ctlCode, tm_nmc_async_resultListenerInterface<? super String> asyncResultInterfaceWithString, int userData, tm_int32_class_j requestId);

    /* Java Bridge */
    public static native int tm_dmscp_go_bookmark_async_jni (int nContext,  String bookmark,tm_nmc_async_resultListenerInterface<?> asyncResultInterface, int userData, tm_int32_class_j requestId);

    /* Java Bridge */
    public static native int tm_dmscp_go_directory_jni (int nContext);

    /* Java Bridge */
    public static native int tm_dmscp_go_directory_async_jni (int nContext,  tm_nmc_async_resultListenerInterface<?> asyncResultInterface, int userData, tm_int32_class_j requestId);

    /* Java Bridge */
    public static native int tm_dmscp_upload_playlist_async_jni (int nContext, String playlist, tm_nmc_async_resultListenerInterface<? super String> asyncResultInterface, int userData, tm_int32_class_j requestId);
    
    /* Java Bridge */
    public static  native int tm_dmscp_search_async_jni(int nContext,  String bookmark,tm_nmc_async_resultListenerInterface<?> asyncResultInterface, int userData, tm_int32_class_j requestId);

    /* Java Bridge */
    public static  native int tm_dmscp_reload_metadata_async_jni ( int nContext, tm_nmc_async_resultListenerInterface<?> asyncResultInterface, int userData, tm_int32_class_j requestId);
   
    /* Java Bridge */
    public static  native int tm_dmscp_go_home_jni (int nContext);
    
    /* Java Bridge */
    public static  native int tm_dmscp_search_jni (int nContext,  String bookmark);

    /* Java Bridge */
    public static  native int tm_dmscp_search_level_jni (int nContext,  String bookmark);

    /* Java Bridge */
    public static  native int tm_dmscp_search_level_async_jni (int nContext,  String bookmark,tm_nmc_async_resultListenerInterface<?> asyncResultInterface, int userData, tm_int32_class_j requestId);
    
    /** Deletes an object from the device. 
     * @param nContext  Handle of MS.
     * @return Status of the operation.
     */
    /* Java Bridge */
    public static native int tm_dmscp_delete_object_jni(int nContext);
    
    /**
     * Unlike tm_dmscp_delete_object_jni, this variant takes the bookmark of the object to delete
     * explicitly.
     */
    public static native int tm_dmscp_delete_object_async_jni(int nContext, String strBookmark, tm_nmc_async_resultListenerInterface<?> asyncResultInterface, int userData, tm_int32_class_j requestId);
    
    /** Sets the sort option.
     *  @param nContext  Handle of MS.
     *  @param sortOption Sort option to use.
     *  @return Status of the operation.
     */
    /* Java Bridge */
    public static native int tm_dmscp_set_sort_option_jni (int nContext,String sortOption);

    /** Creates a new bookmark.
     *
     * @param nContext Share the same context value as DMSCP.
     * @param strNewLocation position for new bookmark.
     * @param strAutoNameBookmark  Receives the new bookmark.
     */
    /* Java Bridge */
    public static native int tm_dmscp_create_bookmark_jni  (int nContext,String strNewLocation, tm_string_class_j strAutoNameBookmark);

    /** Get the temporary bookmark value.
     *
     * @param nContext  Share the same context value as DMSCP.
     * @param strGetSortLevelName Receives the bookmark.
     *
     * @see #tm_dmscp_create_bookmark_jni
     */
    /* Java Bridge */
    public static native int tm_dmscp_get_temp_bookmark_jni(int nContext,tm_string_class_j strGetSortLevelName);

    /** Get the bookmark of the given item.
     * @param nContext Share the same context value as DMS CP.
     * @param nObjectId the item.
     * @param sortLevelName Receives the bookmark.
     *
     * @see #tm_dmscp_get_temp_bookmark_jni
     * @see #tm_dmscp_get_bookmark_async_jni
     */
    /* Java Bridge */
     public static native int tm_dmscp_get_bookmark_jni(int nContext, int nObjectId, tm_string_class_j sortLevelName);
    
     /* Java Bridge */
    public static native int tm_dmscp_get_bookmark_async_jni(int nContext, tm_nmc_async_resultListenerInterface<? super String> asyncResultInterface, int userData, tm_int32_class_j requestId);

    /** Go to the specified bookmark with sorting and filtering.
    * @param nContext               Share the same context value as DMS CP.
     * @param strObjectBookmark     bookmark of an item in DMS.
     * @param strSortLevelInBookmark Bookmark associated with the device with particular sort and search option.
     * @param bIsDir                container flag. 
     * @param bResult               status of the operation.
    */
    /* Java Bridge */
    public static native int tm_dmscp_go_bookmark_sorted_jni(int nContext, String strObjectBookmark, String strSortLevelInBookmark, boolean bIsDir, tm_boolean_class_j bResult);
    
    /* Java Bridge */
    public static native int tm_dmscp_go_bookmark_sorted_async_jni(int nContext, String strObjectBookmark, String strSortLevelInBookmark, boolean bIsDir, tm_nmc_async_resultListenerInterface<? super Boolean> asyncResultInterfaceWithBoolean, int userData, tm_int32_class_j requestId);

    /**
     * Output is written into the holder; the return value is the status code.
     */
    public static native int tm_dmscp_get_index_jni(int nContext, tm_int32_class_j index);

    /**
     * Asynchronous counterpart of tm_dmscp_go_index_jni; the result goes to the listener and the
     * request ID is written into requestId.
     */
    public static native int tm_dmscp_go_index_async_jni(int nContext, int index, tm_nmc_async_resultListenerInterface<?> asyncResultInterface, int userData, tm_int32_class_j requestId);
}
