/*
 * Turns music playback data from the device into a USBWDMediaItem. When the item names a track
 * other than the current one, it is stored in WDRemoteState and the music gesture window is shown.
 * All UI work is posted to the activity's UI thread, where the shared music content view is
 * created on first use and kept in WDRemoteState. Repeated reports for the same path do nothing,
 * so the window is rebuilt only when the track changes.
 */
package com.selrovik.wdremote.status;

import android.widget.SeekBar;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.model.MediaModel;
import com.selrovik.wdremote.localmedia.util.Utilities;
import com.selrovik.wdremote.localmedia.views.MusicContentView;
import com.selrovik.wdremote.status.model.Service;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.FileUtils;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.vendorimpl.alpha.USBWDMediaItem;

import java.util.List;

public class MusicStatusProcessor implements MediaStatusProcessor{
    private static String tag = "MusicStatusProcessor";

    /**
     * Set on each $process call and read later by the posted runnables.
     */
    private MainControlActivity mActivity = null;

    @Override
	public void $process (Service serviceData, MainControlActivity activity) {
        mActivity = activity;
		// Built from the service title, content URL and thumbnail URL, as the item that is
		// compared and stored below.
		USBWDMediaItem item = new USBWDMediaItem(serviceData.getmTitle(), serviceData.getmContentURL(), serviceData.getmThumbnailURL(), "file", "Music", 0, 1);
		
		item.setmAlbumName(serviceData.getAlbum());
		item.setmArtistName(serviceData.getArtist());
		item.setDuration(serviceData.getmContentLength());
		
        item.setProtocolInfo(serviceData.getmProtocolInfo());
        item.setMimeType(serviceData.getmMimeType());
        // Integer.parseInt throws NumberFormatException for a null or non-numeric service id,
        // which ends $process before any shared state changes.
        item.setPlaybackServiceId(Integer.parseInt(serviceData.getmServiceId()));

		// Compares by path. The same path reported again is ignored, while a null current track or
		// a different path replaces it.
		if (WDRemoteState.getmCurrentMusic() == null || !WDRemoteState.getmCurrentMusic().getPath().equals(item.getPath())) {
			WDRemoteState.setmCurrentMusic(item);
			// An empty thumbnail URL is set to null on the service data only. The item was already
			// built with the empty string.
			if (serviceData.getmThumbnailURL() != null && serviceData.getmThumbnailURL().length() <= 0) {
				serviceData.setmThumbnailURL(null);
			}
			playMusicInGuestureWindow(item);
		}
	}

    public void playMusicInGuestureWindow (final WDMediaItem currentObject)
    {
        try {
            // Only items whose type resolves to 1 are shown, and all others are silently ignored.
            // For example, type 10 with a URL that FileUtils maps to 1 goes on like a direct 1.
            int type = currentObject.getItemType();
            // Type 10 items get their real type from the resource URL
            if(type == 10) {
                type = FileUtils.getFileType(currentObject.getResourceURL());
            }
            if(type == 1) {

                // The null check is repeated inside the runnable because another posted task may
                // have created the view before this one runs.
                if(WDRemoteState.getmMusicContentView() == null) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if(WDRemoteState.getmMusicContentView() == null) {
                                WDRemoteState.setmMusicContentView(new MusicContentView(mActivity));
                            }
                            // position is where the item sits in the content view. It is passed
                            // along with the WDRemoteState music list, the models built from it
                            // and its size.
                            int position = WDRemoteState.getmMusicContentView().doesMusicExist(currentObject);
                            MediaModel currentModel = Utilities.convertWDMediaItemToMediaModel(currentObject,1);
                            List<MediaModel> currentModels = Utilities.convertWDMediaItemToMediaModel(WDRemoteState.getmMusic(), 1);
                            WDRemoteState.getmMusicContentView().flipGestureWindowForMusicNoPlay(currentModel,WDRemoteState.getmMusic(),currentModels,position,null,WDRemoteState.getmMusic().size());
                            mActivity.showGestureWindowForMusic();
                            WDRemoteState.setMediaModelList(currentModels);
                            WDRemoteState.setmCurrentModel(currentModel);
                            // Hands the music seek bar to StatusGrabber.setListener after the
                            // window is shown.
                            StatusGrabber.setListener((SeekBar)mActivity.findViewById(R.id.music_seekbar_media));
                        }
                    });
                } else {
                    // Same steps as the branch above, without creating the view.
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            int position = WDRemoteState.getmMusicContentView().doesMusicExist(currentObject);
                            MediaModel currentModel = Utilities.convertWDMediaItemToMediaModel(currentObject,1);
                            List<MediaModel> currentModels = Utilities.convertWDMediaItemToMediaModel(WDRemoteState.getmMusic(), 1);
                            WDRemoteState.getmMusicContentView().flipGestureWindowForMusicNoPlay(currentModel,WDRemoteState.getmMusic(),currentModels,position,null,WDRemoteState.getmMusic().size());
                            mActivity.showGestureWindowForMusic();
                            WDRemoteState.setMediaModelList(currentModels);
                            WDRemoteState.setmCurrentModel(currentModel);
                            StatusGrabber.setListener((SeekBar)mActivity.findViewById(R.id.music_seekbar_media));
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Only exceptions thrown before posting are caught here. Exceptions inside the
            // runnables are raised on the UI thread instead.
            Log.e (tag, "playMusicInGuestureWindow exception ", e);
        }
    }
}
