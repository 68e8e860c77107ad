/*
 * Holds process-wide UI and device state as plain static fields: the selected device, the status,
 * the main activity, the media model list, the cached photo and music lists, views and current
 * items, and the cached movie database configuration. Each value is set and read through a static
 * setter and getter without synchronization, so every caller in the process shares one copy until
 * it is replaced. Objects are stored by reference, so a cached list or view stays reachable as
 * long as it is held here. Device discovery events pass through the remoteState* methods to a
 * single registered listener.
 */
package com.selrovik.wdremote;

import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.model.MediaModel;
import com.selrovik.wdremote.localmedia.views.MusicContentView;
import com.selrovik.wdremote.localmedia.views.PhotoContentView;
import com.selrovik.wdremote.metadata.model.MovieDBConfiguration;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.status.model.Status;
import com.selrovik.wdremote.ui.activity.MainControlActivity;

import java.util.List;

@SuppressWarnings("unused")	
public class WDRemoteState {

	public static String TAG = "WDRemoteState";
    /**
     * Defaults to false until a caller sets it.
     */
    private static boolean mShowConnectedMedia = false;
    public static boolean getShowConnectedMedia(){
        return mShowConnectedMedia;
    }

    public static void setShowConnectedMedia(boolean show){
        mShowConnectedMedia = show;
    }

    /**
     * Both stay null until their setters run; the list is stored by reference, so callers that
     * mutate it change the shared cached list.
     */
    private static List<MediaModel> mModelList = null;
    private static MediaModel mCurrentModel = null;

    public static void setMediaModelList(List<MediaModel> modelList){
        mModelList = modelList;
    }

    public static List<MediaModel> getMediaModelList(){
        return mModelList;
    }

    public static MediaModel getmCurrentModel() {
        return mCurrentModel;
    }

    public static void setmCurrentModel(MediaModel mCurrentModel) {
        WDRemoteState.mCurrentModel = mCurrentModel;
    }

    private static MainControlActivity mMainActivity = null;

	private static Status mStatus = null;
	// cached selected device
    private static LocalDevice mSelectedDevice = null;
	public static LocalDevice m_selectedDevice = null;
    private static MovieDBConfiguration cachedConfiguration = null;

    /////////////////////////PHOTO CONTENT VIEW CACHE///////////////
	private static WDMediaItem mCurrentPhoto = null;

    public static WDMediaItem getmCurrentPhoto() {
        return mCurrentPhoto;
    }

    public static void setmCurrentPhoto(WDMediaItem mCurrentPhoto) {
        WDRemoteState.mCurrentPhoto = mCurrentPhoto;
    }

    /**
     * Photo list for the cached photo view; null until setmPhotos is called.
     */
    private static List<WDMediaItem> mPhotos = null;

    public static List<WDMediaItem> getmPhotos() {
        return mPhotos;
    }

    public static void setmPhotos(List<WDMediaItem> mPhotos) {
        WDRemoteState.mPhotos = mPhotos;
    }

    private static PhotoContentView mPhotoContent = null;
	
	public static PhotoContentView getmPhotoContent() {
        return mPhotoContent;
    }

    public static void setmPhotoContent(PhotoContentView contentView) {
        mPhotoContent = contentView;
    }

	/////////////////////////END OF PHOTO CONTENT VIEW CACHE//////////////////////////////
	
	public static MovieDBConfiguration getCachedConfiguration() {
		return cachedConfiguration;
	}

	public static void setCachedConfiguration(
			MovieDBConfiguration cachedConfiguration) {
		WDRemoteState.cachedConfiguration = cachedConfiguration;
	}

    public static void setSelectedDevice(LocalDevice device) {
        mSelectedDevice = device;
	}

    public static LocalDevice getSelectedDevice() {
        return mSelectedDevice;
    }
	 
	// Actions and Values change listener interface
	private static WDRemoteStateListener stateListener;
	
	public static WDRemoteStateListener getWDRemoteStateListener() {
		return stateListener;
	}
	
	/**
	 * Callbacks fired by the remoteState* relay methods when a DMS device is detected or removed,
	 * or a DMR device is removed.
	 */
	public interface WDRemoteStateListener {
		public void listenerDMSDeviceDetected(LocalDevice device);
		public void listenerDMSDeviceRemoved(LocalDevice device);
		public void listenerDMRDeviceRemoved(LocalDevice device);
	}

	public static Status getStatus() {
		return mStatus;
	}

	public static void setStatus(Status mStatus) {
		WDRemoteState.mStatus = mStatus;
	}

    public static MainControlActivity getActivity() {
        return mMainActivity;
    }

	public static void setActivity(MainControlActivity mMainActivity) {
		WDRemoteState.mMainActivity = mMainActivity;
	}

	/**
	 * Only one listener is kept: a new registration replaces the previous one, and passing null
	 * silences all three relays.
	 */
	public static void setWDRemoteStateListener(WDRemoteStateListener listener) {
		WDRemoteState.stateListener = listener;
	}

    /**
     * Calls the listener synchronously on the caller's thread; if none is registered the event is
     * dropped and nothing is stored.
     */
    public static void remoteStateDMSDeviceDetected(LocalDevice device)
    {
        if(stateListener != null)
            stateListener.listenerDMSDeviceDetected(device);
    }

    public static void remoteStateDMSDeviceRemoved(LocalDevice device)
    {
        if(stateListener != null)
            stateListener.listenerDMSDeviceRemoved(device);
    }

    public static void remoteStateDMRDeviceRemoved(LocalDevice device)
    {
        if(stateListener != null)
            stateListener.listenerDMRDeviceRemoved(device);
    }

	// Music View Cache

	private static MusicContentView mMusicContentView = null;
	
	public static MusicContentView getmMusicContentView() {
		return mMusicContentView;
	}

	public static void setmMusicContentView(MusicContentView contentView) {
		WDRemoteState.mMusicContentView = contentView;
	}
	
	/**
	 * Music list and current track for the cached music view, mirroring the photo cache above;
	 * both stay null until set.
	 */
	private static List<WDMediaItem> mMusic = null;
	
	public static List<WDMediaItem> getmMusic() {
		return mMusic;
	}

	public static void setmMusic(List<WDMediaItem> mMusic) {
		WDRemoteState.mMusic = mMusic;
	}
	
	private static WDMediaItem mCurrentMusic = null;
	
	public static WDMediaItem getmCurrentMusic() {
		return mCurrentMusic;
	}

	public static void setmCurrentMusic(WDMediaItem mCurrentMusic) {
		WDRemoteState.mCurrentMusic = mCurrentMusic;
	}
}
