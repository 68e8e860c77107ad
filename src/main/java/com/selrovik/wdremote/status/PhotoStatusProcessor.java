/*
 * Does for photos what the music processor does for tracks. It builds a USBWDMediaItem from photo
 * service data, stores it in WDRemoteState when its path differs from the current photo, and shows
 * the photo gesture window on the UI thread. The shared photo content view is created on first use
 * and kept in WDRemoteState. $process passes no folder and no thumbnail cache to the display step.
 */
package com.selrovik.wdremote.status;

import android.graphics.Bitmap;

import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.views.PhotoContentView;
import com.selrovik.wdremote.status.model.Service;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.thumbs.LruCache;
import com.selrovik.wdremote.util.FileUtils;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.vendorimpl.alpha.USBWDMediaItem;

public class PhotoStatusProcessor implements MediaStatusProcessor {
    private final String tag = "PhotoStatusProcessor";
    /**
     * Package-private. Set by each $process call and used by the posted runnables.
     */
    MainControlActivity mActivity = null;

    public PhotoStatusProcessor () {
    }

    @Override
    public void $process (Service serviceData, MainControlActivity activity) {
        mActivity = activity;
        USBWDMediaItem item = new USBWDMediaItem(serviceData.getmTitle(), serviceData.getmContentURL(), serviceData.getmThumbnailURL(), "file", "Photo", 0, 1);
        item.setProtocolInfo(serviceData.getmProtocolInfo());
        item.setMimeType(serviceData.getmMimeType());
        // A null or non-numeric service id throws NumberFormatException here, before the current
        // photo is touched.
        item.setPlaybackServiceId(Integer.parseInt(serviceData.getmServiceId()));

        // A photo whose path matches the current one is ignored, so repeated status reports do not
        // redraw the window.
        if (WDRemoteState.getmCurrentPhoto() == null || !WDRemoteState.getmCurrentPhoto().getPath().equals(item.getPath())) {
            WDRemoteState.setmCurrentPhoto(item);
            // Clears an empty thumbnail URL on the service data only, after the item has been
            // built.
            if (serviceData.getmThumbnailURL() != null && serviceData.getmThumbnailURL().length() <= 0) {
                serviceData.setmThumbnailURL(null);
            }
            playPhotoInGuestureWindow(null, item, null);
        }
    }

    /**
     * folder and mThumbCache are passed unchanged to flipGestureWindowForPhoto. Both are null when
     * the call comes from $process.
     */
    public void playPhotoInGuestureWindow (final WDMediaItem folder, final WDMediaItem currentObject, final LruCache<String,Bitmap> mThumbCache)
    {
        try {
            int type = currentObject.getItemType();
            // Type 10 items get their real type from the resource URL
            if(type == 10) {
                type = FileUtils.getFileType(currentObject.getResourceURL());
            }
            // Only type 2 is shown. For example, type 10 goes on only if FileUtils maps its
            // resource URL to 2.
            if(type == 2) {
                if(WDRemoteState.getmPhotoContent() == null) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Checked again because another posted task may have created the view
                            // before this runnable runs.
                            if(WDRemoteState.getmPhotoContent() == null) {
                                WDRemoteState.setmPhotoContent(new PhotoContentView(mActivity));
                            }
                            // The found position is passed with the WDRemoteState photo list and
                            // its size.
                            int position = WDRemoteState.getmPhotoContent().doesPhotoExist(currentObject);
                            WDRemoteState.getmPhotoContent().flipGestureWindowForPhoto(folder,WDRemoteState.getmPhotos().size(),currentObject,WDRemoteState.getmPhotos(),mThumbCache,position, false,false);
                            mActivity.showGestureWindowForPhoto();
                        }
                    });
                } else {
                    // Same steps as the branch above, without creating the view.
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            int position = WDRemoteState.getmPhotoContent().doesPhotoExist(currentObject);
                            WDRemoteState.getmPhotoContent().flipGestureWindowForPhoto(folder, WDRemoteState.getmPhotos().size(),currentObject,WDRemoteState.getmPhotos(),mThumbCache,position, false,false);
                            mActivity.showGestureWindowForPhoto();
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Catches only exceptions thrown before posting. Errors inside the runnables are
            // raised on the UI thread.
            Log.e(tag, "playPhotoInGuestureWindow exception ", e);
        }
    }
}
