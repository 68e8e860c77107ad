/*
 * Collects the constants, shared static state and native entry points for working with tm_ruiscp
 * contexts. A context comes from createContext, which hands back a recycled integer from
 * reusableContexts or asks tm_ruiscp_create_context_jni for a new one. The native methods take
 * that integer as their first argument. tm_ruiscp_register_callback_j ties a
 * tm_dms_cp_statusListenerInterface to a context in the static listeners map, and
 * tm_ruiscp_callback_function_j later looks that map up to forward an event. onContextsInvalid
 * empties the map, so any context used afterwards gets no events until a listener is registered
 * for it again.
 */
package com.pv.nmc;

import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Every member is static, so its state is shared across the whole process rather than held per
 * instance.
 */
public class tm_ruis_cp_j {

    //Context for requests that use default settings
    public static final int RUISCP_DEFAULT_CONTEXT=0;

	//List of container ID types
	public static final String RUIS_BOOKMARK_MUSIC = ".,music";
	/**
	 * Each music sub-bookmark is the music root followed by a slash and a view name, the same
	 * pattern the picture and video groups follow below.
	 */
	public static final String RUIS_BOOKMARK_MUSIC_ALL = ".,music/all";
	public static final String RUIS_BOOKMARK_MUSIC_PLAYLISTS = ".,music/playlists";
	public static final String RUIS_BOOKMARK_MUSIC_FOLDERS = ".,music/folders";
	public static final String RUIS_BOOKMARK_MUSIC_ALBUMS = ".,music/albums";
	public static final String RUIS_BOOKMARK_MUSIC_ARTISTALBUM = ".,music/artistalbum";
	public static final String RUIS_BOOKMARK_MUSIC_ARTISTS = ".,music/artists";
	public static final String RUIS_BOOKMARK_MUSIC_GENRE = ".,music/genre";
	public static final String RUIS_BOOKMARK_MUSIC_GENREARTISTALBUM = ".,music/genreartistalbum";
	public static final String RUIS_BOOKMARK_MUSIC_RATING = ".,music/rating";
	public static final String RUIS_BOOKMARK_MUSIC_ARTISTINDEX = ".,music/artistindex";

	public static final String RUIS_BOOKMARK_PICTURES = ".,picture";
	public static final String RUIS_BOOKMARK_PICTURES_ALL = ".,picture/all";
	public static final String RUIS_BOOKMARK_PICTURES_PLAYLISTS = ".,picture/playlists";
	public static final String RUIS_BOOKMARK_PICTURES_FOLDERS = ".,picture/folders";
	public static final String RUIS_BOOKMARK_PICTURES_ALBUMS = ".,picture/albums";
	public static final String RUIS_BOOKMARK_PICTURES_KEYWORDS = ".,picture/keywords";
	public static final String RUIS_BOOKMARK_PICTURES_DATE = ".,picture/date";
	public static final String RUIS_BOOKMARK_PICTURES_RATING = ".,picture/rating";

	public static final String RUIS_BOOKMARK_VIDEO = ".,video";
	public static final String RUIS_BOOKMARK_VIDEO_ALL = ".,video/all";
	public static final String RUIS_BOOKMARK_VIDEO_PLAYLISTS = ".,video/playlists";
	public static final String RUIS_BOOKMARK_VIDEO_FOLDERS = ".,video/folders";
	public static final String RUIS_BOOKMARK_VIDEO_ACTORS = ".,video/actors";
	public static final String RUIS_BOOKMARK_VIDEO_GENRE = ".,video/genre";
	public static final String RUIS_BOOKMARK_VIDEO_SERIES = ".,video/series";
	public static final String RUIS_BOOKMARK_VIDEO_RATING = ".,video/rating";
	public static final String RUIS_BOOKMARK_VIDEO_ALBUMS = ".,video/albums";

	/**
	 * Top-level playlists bookmark, with no media-specific sub-bookmarks defined for it in this
	 * class.
	 */
	public static final String RUIS_BOOKMARK_PLAYLISTS = ".,playlists";

	//List of server list types. Defines what type of servers should be populated in the list.
	public static final int NMC_SERVER_LIST_TYPE_WEBDAV = 0;
	/**
	 * Server list types are consecutive small integers, unlike the bit-valued playlist types
	 * below.
	 */
	public static final int NMC_SERVER_LIST_TYPE_PROXY = 1;
    public static final int NMC_SERVER_LIST_TYPE_STATIONARY = 2;


	public static final int PLAYLIST_TYPE_INVALID  = 0;
	/**
	 * The values after INVALID are distinct powers of two (1, 2, 4, 8), so each occupies its own
	 * bit; for example MUSIC|VIDEO gives 5, which collides with no single value.
	 */
	public static final int PLAYLIST_TYPE_MUSIC    = 1;
	public static final int PLAYLIST_TYPE_PICTURE  = 2;
	public static final int PLAYLIST_TYPE_VIDEO    = 4;
	public static final int PLAYLIST_TYPE_MIXED    = 8;

	/**
	 * Only one playlist format value is defined.
	 */
	public static final int PLAYLIST_FORMAT_WPL    = 0;

	//Container ID event modes
	public static final String EVENT_CONTAINERIDS_NO         = "NO_REPORT";
	public static final String EVENT_CONTAINERIDS_REPORT     = "REPORT_EACH_ID";
	public static final String EVENT_BOOKMARK_CONTAINERID_REPORT = "REPORT_BOOKMARK_ID";
	public static final String EVENT_CONTAINERIDS_PASSTHROUGH = "PASSTHROUGH";

	//RUISCP Property names
	public static final String RUISCP_IOCTL_SET_ITEM_CACHE          = "SetRUISItemCache";
    public static final String RUISCP_IOCTL_GET_ITEM_PATH           = "GetItemPath";
    public static final String RUISCP_IOCTL_SET_SERVER_CONTAINERID_EVENT_MODE       = "SetContainerIDEvtMode";
	public static final String RUISCP_IOCTL_GET_UPLOAD_PROTOCOL_INFO= "GetRUISUploadProtocolInfo";
    public static final String RUISCP_IOCTL_GET_ITEM_CACHE          = "GetRUISItemCache";
	public static final String RUISCP_IOCTL_GET_KNOWN_BOOKMARK_MAPPING          = "GetKnownBookmarkMapping";
    public static final String RUISCP_IOCTL_GET_LEVEL_MEDIATYPE          = "GetLevelMediaType";
    /**
     * Enabling and disabling the proxy use two separate property names rather than one name with a
     * flag.
     */
    public static final String RUISCP_IOCTL_ENABLE_PROXY          = "EnableRUISProxy";
    public static final String RUISCP_IOCTL_DISABLE_PROXY         = "DisableRUISProxy";

	//DTCP transfer modes
	public static final int RUISCP_DTCP_COPY = 0;
	public static final int RUISCP_DTCP_MOVE = 1;


	//File transfer types
    /** Upload is going ahead */
    public static final int FT_TRANSFER_TYPE_UPLOAD  = 0;
    /** Download is going ahead */
    public static final int FT_TRANSFER_TYPE_DOWNLOAD = 1;
    /** Cancel is going ahead */
    public static final int FT_TRANSFER_TYPE_CANCEL  = 2;


    //File transfer statuses
    /** Transfer is preparing for uploading/downloading resource */
    public static final int FT_TRANSFER_STATUS_PREPARING = 0;
    /** Transfer is active */
    public static final int FT_TRANSFER_STATUS_ACTIVE   = 1;
    /** Transfer has completed */
    public static final int FT_TRANSFER_STATUS_COMPLETED = 2;
    /** Transfer was cancelled */
    public static final int FT_TRANSFER_STATUS_CANCELLED = 3;
    /** Transfer has failed */
    public static final int FT_TRANSFER_STATUS_FAILED    = 4;

    /**
     * Maps a context integer to the single listener for it; a second registration for the same
     * context replaces the first, because HashMap.put overwrites. It is guarded by synchronizing
     * on the map itself.
     */
    private static HashMap<Integer, tm_dms_cp_statusListenerInterface> listeners = new HashMap<Integer, tm_dms_cp_statusListenerInterface>();

    /** Manage the tm_ruiscp_context_index space. */
    //NOTE: Always synchronize on reusableContexts!!!
    private static LinkedList<Integer> reusableContexts = new LinkedList<Integer>();

    /** Called when the existing contexts are no longer valid */
    public static void onContextsInvalid(){
        //No listeners can remain
        synchronized(listeners){
            // Only listeners are dropped here; reusableContexts is left untouched.
            listeners.clear();
        }
    }

    /** Obtain a tm_ruiscp_context from the ruis RCP API, reusing a free one if available.
     * @return the context, or 0x80000000 if none could be created
     */
    public static int createContext(){
    	System.out.println("tm_ruis_cp_j.createContext()");
    	int lRet=0;
    	// The lock covers both the size check and the removal, so two threads cannot take the same
    	// recycled context.
    	synchronized (reusableContexts){
	    	if(0<reusableContexts.size()){
	    		lRet = reusableContexts.removeFirst();
	        }else{
		    	tm_int32_class_j cderContext = new tm_int32_class_j(0x80000000);
		    	int rc = tm_ruiscp_create_context_jni(cderContext);

		    	if(rc == 0){
	            	// cderContext.Value is read only when the native call returned 0.
	            	lRet =  cderContext.Value;
	            }else{
	            	// Any non-zero native code is collapsed into 0x80000000, so callers see the
	            	// failure value but not the native error code.
	            	lRet =  0x80000000;
	            }
        	}
    	}

    	// Example: with reusableContexts holding [7, 9], the call returns 7 and leaves [9]; with
    	// the list empty, the result comes from the native call.
    	return  lRet;
    }



    /**
     * Registers or clears the listener for a context and returns the native result code, or 14
     * when clientListener is null.
     */
    public static int tm_ruiscp_register_callback_j(int ruiscp_context,tm_dms_cp_statusListenerInterface clientListener){
        int rc = 0;

        if(clientListener!=null){
            synchronized(listeners){
                // The listener is stored before the native call and removed again below if that
                // call returns non-zero, so a failed registration leaves no entry.
                listeners.put(ruiscp_context, clientListener);
            }
            rc = tm_ruiscp_register_callback_jni(ruiscp_context);
            if(rc!=0){
                synchronized(listeners){
                    listeners.remove(ruiscp_context);
                }
            }
        }else{
            // A null listener only unregisters locally; the native register function is not called
            // on this branch.
            synchronized(listeners){
                listeners.remove(ruiscp_context);
                rc = 14;
            }
        }

        return rc;
    }

    /**
     * Dispatches one event to the listener registered for renderer_context; events for a context
     * with no listener are dropped silently.
     */
    public static void tm_ruiscp_callback_function_j(int renderer_context,int eventType,String currentPositionBookmark){
        tm_dms_cp_statusListenerInterface listener;
        synchronized(listeners){
            // The reference is copied under the lock and used after the lock is released, so other
            // threads can register or look up listeners while statusCallback runs.
            listener = listeners.get(renderer_context);
        }
        if(null!=listener){
            listener.statusCallback(renderer_context,eventType,currentPositionBookmark);
        }
    }


    /************* RUIS native methods ************/
    public static native int tm_ruiscp_create_context_jni( tm_int32_class_j r_ctRendererContext);
    public static native int tm_ruiscp_go_index_jni(int r_ctRendererContext, int nIndex);
    public static native int tm_ruiscp_get_index_jni(int r_ctRendererContext, tm_int32_class_j nIndex);
    public static native int tm_ruiscp_get_count_jni(int r_ctRendererContext, tm_int32_class_j nCount);
    public static native int tm_ruiscp_go_bookmark_jni(int r_ctRendererContext, java.lang.String strBookmark);
    public static native int tm_ruiscp_get_bookmark_jni(int r_ctRendererContext, int nFlags, tm_string_class_j strBookmark);
    /**
     * Called by tm_ruiscp_register_callback_j only after the listener is already in the map.
     */
    public static native int tm_ruiscp_register_callback_jni(int r_ctRendererContext);
    public static native int tm_ruiscp_get_compatible_uis(int r_ctRendererContext, int uisType, tm_string_class_j strUIS);
    public static native int tm_ruiscp_extract_metadata_jni(int r_ctRendererContext, String strFileUri, int metadataType, int flags, tm_string_class_j strMetadata);
}
