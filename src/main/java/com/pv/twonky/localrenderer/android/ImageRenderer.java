/*
 * Shows image items for the renderer by handing their URLs to an ImageViewManager and turning its
 * download callbacks into renderer status changes. Both setCurrentMediaItem and stop go through
 * processCurrentMediaItem, which either stops everything or starts a download and marks it
 * pending. play reports TRANSITIONING and starts a new download only when the renderer was stopped
 * with nothing loading. onImageDownloaded or onImageLoadFailure later settle the status as PLAYING
 * or STOPPED. mDesiredStatus and mDownloadPending carry this state between the calling thread and
 * the callbacks.
 */
package com.pv.twonky.localrenderer.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.widget.ImageSwitcher;

import com.pv.twonky.localrenderer.LocalRenderer;
import com.pv.twonky.localrenderer.LocalRendererState;
import com.pv.twonky.localrenderer.RendererAction;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.metadata.MediaResource;
import com.pv.util.Log;

/**
 * Image files playback capability
 */
class ImageRenderer extends LocalRenderer implements ImageViewManager.DownloadListener {
	private static final String TAG = "ImageRenderer";

	/**
	 * Content view's desired state, this is altered internally in order to
	 * force transitions through the transitioning state.
	 */
	private RendererStatus mDesiredStatus = RendererStatus.STOPPED;
	private ImageViewManager mImageManager = null;
	/**
	 * True from when processCurrentMediaItem starts a download until either download callback
	 * arrives; play reads it so it does not start a second download of the same item.
	 */
	private boolean mDownloadPending = false;

	/**
	 * Constructor
	 * 
	 * @param c
	 *            context
	 * @param d
	 *            display used to size the images, or null for the default
	 *            display
	 */
	public ImageRenderer(Context c, Display d) {
		super();
		
		// The manager starts with no ImageSwitcher, so until setImageSwitcher supplies one, a
		// finished download leaves the renderer STOPPED rather than PLAYING.
		mImageManager = new ImageViewManager(c, null, d);
		mImageManager.addDownloadListener(this);

		resources().add(LocalRenderer.Resource.SCREEN);

		// Each entry is a protocolInfo string of the form protocol:network:MIME type:extra info.
		protocols().add("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM");
		protocols().add("http-get:*:image/bmp:*");
		protocols().add("http-get:*:image/png:*");
		protocols().add("http-get:*:image/jpeg:*");
		protocols().add("http-get:*:image/gif:*");
	}

	/**
	 * Set the view surface to render
	 * 
	 * @param isw
	 *            ImageSwitcher view
	 */
	public void setImageSwitcher(ImageSwitcher isw) {
		mImageManager.setImageSwitcher(isw);
	}

	public void setBitmapUrl(String url) {
		// Starts a download on the manager without touching mDownloadPending or the status; only
		// the download callbacks update state afterwards.
		mImageManager.play(url);
	}

	@Override
	public synchronized MediaControlResult setCurrentMediaItem(MediaResource mediaItem) {
		Log.d(TAG, "setCurrentMediaItem(" + mediaItem + ")");
		mutableState().setCurrentItem(mediaItem);
		// A null item gives a null URL, which processCurrentMediaItem treats as a stop.
		String url = (mediaItem == null) ? null : mediaItem.getUrl();
		return processCurrentMediaItem(mediaItem, url);
	}

	@Override
	public MediaControlResult seekMillis(long milliseconds) {
		return MediaControlResult.FAILED;
	}

	@Override
	public long getPositionMillis() {
		return 0;
	}

	/**
	 * Update the list of possible user actions
	 */
	private void updateAvailableActions() {
		// Both flags are always false for images.
		boolean changeable = false;
		boolean seekable = false;
		mutableState().updateAvailableActions(seekable, changeable);
	}

	@Override
	public LocalRendererState getState() {
		return super.getState();
	}

	@Override
	public MediaControlResult setMuted(boolean muted) {
		return MediaControlResult.FAILED;
	}

	@Override
	public MediaControlResult setVolume(int volumePercent) {
		return MediaControlResult.FAILED;
	}

	@Override
	public MediaControlResult setNextMediaItem(MediaResource nextItem) {

		// need to state-change if changing branches..
		boolean stateChanged = (nextItem == null) != (mutableState().getNextItem() == null);
		// Listeners are told only when a next item appears or disappears; replacing one next item
		// with another changes neither the NEXT action nor the state.
		mutableState().setNextItem(nextItem);
		if (stateChanged) {
			if (nextItem == null) {
				mutableState().removeAvailableActions(RendererAction.NEXT);
			} else {
				mutableState().addAvailableActions(RendererAction.NEXT);
			}
			stateChanged();
		}
		return MediaControlResult.SUCCESS;
	}

	@Override
	public MediaControlResult play() {

		MediaControlResult rv = MediaControlResult.SUCCESS;

		if (mutableState().getCurrentItem() == null) {
			// no current media item
			Log.e(TAG, "no current item");
			rv = MediaControlResult.INVALID_PARAM;
		} else {
			// A download restarts only from a full stop with nothing loading; if one is still
			// pending, its callback finishes the transition instead.
			final boolean restartDownload = (mDesiredStatus == RendererStatus.STOPPED && !mDownloadPending);
			mDesiredStatus = RendererStatus.TRANSITIONING;
			final RendererStatus lastStatus = RendererStatus.TRANSITIONING;
			mutableState().setStatus(RendererStatus.PLAYING);
			// The reported status stays TRANSITIONING until onImageDownloaded moves it to PLAYING,
			// or to STOPPED when no view is attached.
			notifyChanged(lastStatus, false);
			if (restartDownload)
				mImageManager.play(mutableState().getCurrentItem().getUrl());
		}

		return rv;
	}

	@Override
	public MediaControlResult setPaused(boolean pause) {

		MediaControlResult rv;

		if (!pause) {
			rv = play();
		} else if (mutableState().getCurrentItem() == null) {
			// no current media item
			Log.e(TAG, "no current item");
			rv = MediaControlResult.INVALID_PARAM;
		} else if (mutableState().hasError()) {
			Log.e(TAG, "cannot pause while in error state");
			rv = MediaControlResult.FAILED;
		} else {
			// Only PLAYING is recorded as paused; onImageDownloaded later overwrites
			// mDesiredStatus either way.
			if (mDesiredStatus == RendererStatus.PLAYING)
				mDesiredStatus = RendererStatus.PAUSED_PLAYBACK;
			// Blocks for up to three seconds while the manager synchronises with the UI thread.
			mImageManager.pause();
			notifyChanged(RendererStatus.PAUSED_PLAYBACK, false);
			rv = MediaControlResult.SUCCESS;
		}

		return rv;
	}

	@Override
	public MediaControlResult stop() {
		// Stopping is the null-URL branch of processCurrentMediaItem; the current item itself
		// stays set.
		return processCurrentMediaItem(null, null);
	}

	/**
	 * Process a media item with this renderer. A null url stops playback.
	 */
	private synchronized MediaControlResult processCurrentMediaItem(MediaResource item, String url) {

		MediaControlResult rv = MediaControlResult.SUCCESS;

		try {
			// Clears the error, the pending flag and the desired state together, so a following
			// play starts the download again.
			if (url == null) {
				mDesiredStatus = RendererStatus.STOPPED;
				mutableState().setStatus(RendererStatus.STOPPED);
				mutableState().setError(false);
				mDownloadPending = false;
				mImageManager.stop();
			} else {
				Log.d(TAG, "setDataSource(" + url + ")");
				// go to next state
				switch (mDesiredStatus) {
				case PAUSED_PLAYBACK:
				case STOPPED:
					mutableState().setStatus(mDesiredStatus);
					mutableState().setError(false);
					break;
				case PLAYING:
					mutableState().setStatus(RendererStatus.TRANSITIONING);
					mutableState().setError(false);
					break;
				}
				// Set before the download starts so that a play issued during loading does not
				// start another one.
				mDownloadPending = true;
				mImageManager.play(url);
			}
			updateAvailableActions();
			stateChanged();
		} catch (Exception ex) {
			// Only exceptions thrown synchronously land here; download failures arrive later
			// through onImageLoadFailure.
			Log.e(TAG, "error setting data source", ex);
			rv = MediaControlResult.FAILED;
		}

		return rv;
	}

	private void notifyChanged(RendererStatus lastState, boolean error) {
		mutableState().setStatus(lastState);
		mutableState().setError(error);
		updateAvailableActions();
		stateChanged();
	}

	@Override
	public void onImageDownloaded(Bitmap imgBitmap) {
		mDownloadPending = false;
		// Without a view the image cannot be shown, so even a successful download ends as STOPPED.
		if (mImageManager.getImageSwitcher() != null)
			mDesiredStatus = RendererStatus.PLAYING;
		else
			mDesiredStatus = RendererStatus.STOPPED;
		notifyChanged(mDesiredStatus, false);	
	}

	@Override
	public void onImageLoadFailure(ImageViewManager.ImageLoadFailure code) {
		mDownloadPending = false;
		// A failure ends as STOPPED with the error flag set, and setPaused refuses with FAILED
		// until play, stop or a new item clears it.
		mDesiredStatus = RendererStatus.STOPPED;
		notifyChanged(mDesiredStatus, true);
	}
}
