/*
 * Plays media items through Android's MediaPlayer and mirrors its progress, status, volume and
 * video size into the shared state kept by LocalRenderer. setCurrentMediaItem resets the player,
 * sets a data source, starts preparing it asynchronously and starts a monitor thread. When
 * preparation finishes, onPrepared applies any pending seek and starts playback only if play()
 * already set the desired status to TRANSITIONING. mDesiredStatus, mPrepared and mDesiredPosition
 * are shared by caller threads, player callbacks, the monitor thread and the download thread.
 * Volume is read from and written to the system STREAM_MUSIC stream as a 1–100 percentage.
 */
package com.pv.twonky.localrenderer.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.pv.twonky.localrenderer.LocalRenderer;
import com.pv.twonky.localrenderer.LocalRendererState;
import com.pv.twonky.localrenderer.RendererAction;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaResource;
import com.pv.util.FileUtils;
import com.pv.util.Log;
import com.pv.util.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

class AndroidRenderer extends LocalRenderer implements SurfaceHolder.Callback {

	private static final String TAG = "LocalRenderer";

	/**
	 * Owned by this renderer and set to null by onDestroyed; the public control methods that check
	 * it return FAILED once it is null.
	 */
	private MediaPlayer mPlayer = null;
	/**
	 * Left null when the audio service is missing or reports a max volume of 0 or less, and every
	 * public volume entry point returns early in that case.
	 */
	private AudioManager mAudioMgr;
	private int mMaxVolume;
	
	/**
	 * The status the renderer is aiming for; TRANSITIONING means play() was called before
	 * preparation finished, so onPrepared must start playback.
	 */
	private RendererStatus mDesiredStatus = RendererStatus.STOPPED;
	/**
	 * When true, seeks made before preparation are stored in mDesiredPosition and applied by
	 * onPrepared; when false, such seeks return FAILED.
	 */
	private boolean mSupportDelayedSeeking = false;
	/**
	 * Millisecond position to seek to once prepared, cleared to 0 for each new item and on any
	 * error.
	 */
	private int mDesiredPosition;
	/**
	 * True only between onPrepared and the next reset in processCurrentMediaItem; gates start,
	 * seek and position reads.
	 */
	private boolean mPrepared;
	/**
	 * Keeps the monitor thread polling; the thread clears it itself on success or timeout.
	 */
	private boolean mStartingMonitor = false;
	private int mVideoWidth = 0;
    private int mVideoHeight = 0;

	private SurfaceHolder mSurface = null;
	private Context mOwner = null;
	SurfaceView mView = null;
	
	public int getVideoHeight() {
		return mVideoHeight;
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	/**
	 * Records video size and duration, resets the buffer percentage, then applies the pending seek
	 * before any start so playback begins at the requested position.
	 */
	private MediaPlayer.OnPreparedListener mPreparedListener= new MediaPlayer.OnPreparedListener() {
    	public synchronized void onPrepared(MediaPlayer mp) {
    		Log.d(TAG, "onPrepared()");
    		    		
    		mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            
            mutableState().setBufferPercent(0);
            mutableState().setDuration(mp.getDuration());
            
    		mPrepared = true;
    		// A failed seek is only logged, so playback can still start from the beginning.
    		if (mDesiredPosition != 0) {
    			try {
    				mPlayer.seekTo(mDesiredPosition);
    			} catch (Exception e) {
    				Log.d(TAG, "error seeking", e);
    			}
    		}

    		if (mDesiredStatus == RendererStatus.TRANSITIONING) {
	            Log.d(TAG, "mPlayer.start()");
    			mPlayer.start();
    		} else {
    			Log.w(TAG, "Renderer desired status was not TRANSITIONING, so not starting playback");
    			Log.v(TAG, "Desired renderer status was " + mDesiredStatus);
    		}

    		// Reports the desired status; after an early play() this is TRANSITIONING, and the
    		// monitor thread later switches it to PLAYING once the player is really playing.
    		notifyChanged(mDesiredStatus, false);
    		setVideoSize();      		
    	}
	};
	
	private MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
    	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    	Log.v(TAG, "onVideoSizeChanged: " + width + "x" + height);	
        	mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            setVideoSize();
    	}
	};
	
	/**
	 * At the end of the media the desired status becomes STOPPED, so a following
	 * setCurrentMediaItem keeps the new item stopped instead of auto-starting it.
	 */
	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

		public synchronized void onCompletion(MediaPlayer mp) {
			Log.d(TAG, "onCompletion()");
				mDesiredStatus = RendererStatus.STOPPED;
				notifyChanged(mDesiredStatus, false);	
		}
	};
	
	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {

    	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
	        Log.v(TAG, "onError() what=" + what + ", extra=" + extra);

	        // Any error clears the desired status and position and resets the player, so the next
	        // item starts from a clean state. Returning true marks the error as handled, so
	        // MediaPlayer does not also call the completion listener.
	        mDesiredStatus = RendererStatus.STOPPED;
			mDesiredPosition = 0;
			if (mPlayer != null) mPlayer.reset();
	        
			notifyChanged(RendererStatus.STOPPED, true); 	
	        return true;
    	}
	};
	
    /**
     * Each buffering update is pushed to listeners at once through stateChanged.
     */
    private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            Log.v(TAG, "new buffering percent: " + percent);
            mutableState().setBufferPercent(percent);
            stateChanged();
        }
    };
	
	/**
	 * Caches the audio manager and max volume, advertises protocol-info strings for the enabled
	 * media kinds, then creates the player and registers its listeners.
	 */
	public AndroidRenderer(boolean supportAudio, boolean supportsVideo, Context context, SurfaceHolder aSurface) {
		super();

		mSurface = aSurface;
		mOwner = context;

		mAudioMgr = (AudioManager) mOwner.getSystemService(Context.AUDIO_SERVICE);
		if (mAudioMgr != null) {
			mMaxVolume = mAudioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// A max volume of 0 would make getRealVolume divide by zero, so the manager is dropped
			// and volume control reports FAILED.
			if (mMaxVolume <= 0) mAudioMgr = null;
		}
		
        if (supportAudio) {
        	resources().add(Resource.AUDIO);
        	protocols().add("http-get:*:audio/x-aac:*");
        	protocols().add("http-get:*:audio/aac:*");
        	protocols().add("http-get:*:audio/mp3:*");
        	protocols().add("http-get:*:audio/mp4:*");
        	protocols().add("http-get:*:audio/mpeg:*");
        	protocols().add("http-get:*:audio/x-aiff:*");
        	protocols().add("http-get:*:audio/x-flac:*");
        	protocols().add("http-get:*:audio/x-mpegurl:*");
        	protocols().add("http-get:*:audio/x-ms-wma:*");
        	protocols().add("http-get:*:audio/x-quicktime:*");
        	protocols().add("http-get:*:audio/x-wav:*");
        	protocols().add("http-get:*:audio/wav:*");
        	// MIDI types
        	protocols().add("http-get:*:x-music/x-midi:*");
        	protocols().add("http-get:*:audio/midi:*");
        	protocols().add("http-get:*:audio/x-midi:*");
        	protocols().add("http-get:*:audio/x-m4a:*");
        	protocols().add("http-get:*:audio/3gpp:*");
        	// Ogg
        	protocols().add("http-get:*:applications/x-ogg:*");
        	protocols().add("http-get:*:application/ogg:*");
        }
        if (supportsVideo) {
        	resources().add(Resource.SCREEN);
        	protocols().add("http-get:*:video/avi:*");
        	protocols().add("http-get:*:video/dvd:*");
        	protocols().add("http-get:*:video/mpeg:*");
        	protocols().add("http-get:*:video/mpeg2:*");
        	protocols().add("http-get:*:video/mpeg3:*");
        	protocols().add("http-get:*:video/mpeg4:*");
        	protocols().add("http-get:*:video/mp4:*");
        	protocols().add("http-get:*:video/3gpp:*");
        	protocols().add("http-get:*:video/x-ms-asf:*");
        	protocols().add("http-get:*:video/x-msvideo/:*");
        	protocols().add("http-get:*:video/x-ms-wmv:*");
        	protocols().add("http-get:*:video/x-ms-wvx:*");
        	protocols().add("http-get:*:video/x-motion-jpeg:*");
        	protocols().add("http-get:*:video/quicktime:*");
        	// mkv (matroska)
        	protocols().add("http-get:*:video/x-matroska:*");
        	protocols().add("http-get:*:video/x-m4v:*");
        }

        // Listeners are registered before any data source is set, so the first prepare already
        // reaches onPrepared.
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(mPreparedListener);
        mPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
        mPlayer.setOnCompletionListener(mCompletionListener);
        mPlayer.setOnErrorListener(mErrorListener);
        mPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
        mPlayer.setOnInfoListener(mOnInfoListener);
        mPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);

        // Registering for surface callbacks lets the player's display follow the surface
        // lifecycle.
        if (aSurface != null) {
        	aSurface.addCallback(this);
        }

        // Get our current volume setting
        refreshVolume();        
	}
		
	/**
	 * A null view, or one without a holder, detaches the player from any display.
	 */
	public void setSurface(SurfaceView s) {

		mView = s;
		SurfaceHolder holder = (s == null) ? null : s.getHolder();
		if (holder != null) {
			holder.addCallback(this);
			mSurface = holder;
		} else {
			mSurface = null;
			mPlayer.setDisplay(null);
		}
	}
    
	/* Callback surface holder */
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surface created");
		
		if (mPlayer != null) {
			mPlayer.setDisplay(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "surface changed");		
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.w(TAG, "surface destroyed");
		
		// after we return from this we can't use the surface any more
		if (mPlayer != null) {
			mPlayer.setDisplay(null);
		}
	}
	
	/**
	 * Releases the native player; the control methods that check mPlayer then return FAILED.
	 */
	public synchronized void onDestroyed() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	/**
	 * The item is stored in the state before processing, so the download thread and stop() can
	 * compare against it; a null item stops playback.
	 */
	public synchronized MediaControlResult setCurrentMediaItem(MediaResource aMediaItem) {
		Log.d(TAG, "setCurrentMediaItem(" + aMediaItem + ")");

		if (mPlayer == null) {
			Log.e(TAG, "mPlayer is null");
			return MediaControlResult.FAILED;	
		}

		mutableState().setCurrentItem(aMediaItem);

		if (aMediaItem != null)
		{
			String ia_extension = aMediaItem.getMediaObjectMetadata().get(MediaItemMetadata.EXTENSION);
			// Check for KAR
			if (ia_extension != null && ia_extension.equals("kar")) { 
				processDownloadable(aMediaItem, ia_extension);
				return MediaControlResult.SUCCESS;
			}
		}
     	return processCurrentMediaItem(aMediaItem, (aMediaItem != null) ? aMediaItem.getUrl() : null);
	}

	/**
	 * The long position is cast to int, so values above Integer.MAX_VALUE milliseconds wrap.
	 */
	public MediaControlResult seekMillis(long aTimeMillis) {

		try {

			if (mSupportDelayedSeeking) {
				mDesiredPosition = (int) aTimeMillis;
			}

			// Prepared players seek at once; unprepared ones succeed only if delayed seeking
			// stored the position for onPrepared.
			if (mPrepared) {
	    		Log.d(TAG, "mPlayer.seekTo("+ aTimeMillis + ")");
				mPlayer.seekTo((int) aTimeMillis);
			} else if (!mSupportDelayedSeeking) {
				return MediaControlResult.FAILED;
			}
			
			return MediaControlResult.SUCCESS;

		} catch (Exception e) {
			Log.e(TAG, "error seeking", e);
			// Any seek exception is treated as a player error, which resets the player and reports
			// STOPPED with an error.
			mErrorListener.onError(mPlayer, 0, 0);
		}
		
		return MediaControlResult.FAILED;
	}

	/**
	 * Returns 0 before preparation and after the player is released.
	 */
	public long getPositionMillis() {

		return (mPrepared && mPlayer != null) ? mPlayer.getCurrentPosition() : 0;
	}

    private void updateAvailableActions() {

    	// Playback actions are enabled once the player is prepared, or earlier if delayed seeking
    	// is supported.
    	boolean audioActionsEnabled = mSupportDelayedSeeking || mPrepared;
    	mutableState().updateAvailableActions(audioActionsEnabled, false);
	}
    
    public LocalRendererState getState() {

		// Re-reads the system stream volume so changes made outside this renderer show up in the
		// returned state.
		refreshVolume();
		return super.getState();
    }

	/**
	 * When the mute state already matches, only refreshes; otherwise it writes the stream.
	 * Unmuting finds the stream at 0, so getRealVolume falls back to the stored percent and
	 * restores the previous level.
	 */
	public MediaControlResult setMuted(boolean muted) {
		
		if (mAudioMgr == null) return MediaControlResult.FAILED;

		if (isActuallyMuted() == muted) {
			refreshVolume();	
		} else {
			setVolume(muted, getRealVolume());	
		}
		return MediaControlResult.SUCCESS;
	}

	public MediaControlResult setVolume(int percent) {
		
		// Clamps to 1–100; 0 becomes 1 because a stream index of 0 is read back as muted by
		// isActuallyMuted.
		if (percent <= 0) percent = 1;
		else if (percent > 100) percent = 100;
		
		if (mAudioMgr == null) return MediaControlResult.FAILED;
		setVolume(isActuallyMuted(), percent);
		return MediaControlResult.SUCCESS;
	}
	
	private int getRealVolume() {
		// Rounds the stream index up to a percent, e.g. index 7 of max 15 gives (700+14)/15 = 47.
		int result = (( mAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC)*100 + mMaxVolume-1 ) / mMaxVolume);
		// A muted stream reads as 0, so the last stored percent is kept instead.
		if (result <= 0) result = mutableState().getVolume();
		return (result);	
	}
	
	private boolean isActuallyMuted() {
		return (mAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC) == 0);		
	}
	
	private void setVolume(boolean muted, int percent) {
		// Rounds up to a stream index, e.g. 50% of max 15 gives (750+99)/100 = 8, and 1% gives 1,
		// never 0. Reading back index 8 gives 54%, so the requested percent, not the read-back
		// value, is stored.
		int realVol = (( percent * mMaxVolume + 99 ) / 100);
		// Muting writes index 0 but still stores the percent, which is what a later unmute
		// restores.
		mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, muted ? 0 : realVol, 0);
		notifyVolume(muted, percent);
	}

	private void refreshVolume() {
		
		// No usable audio manager, so there is no volume to read
		if (mAudioMgr == null) return;
		notifyVolume(isActuallyMuted(), getRealVolume());
	}

	private void notifyVolume(boolean muted, int percent) {
		
		MutableState state = mutableState();
		
		// Notifies only on a real change, so the frequent refresh from getState does not flood
		// listeners.
		if ((percent != state.getVolume()) || (muted != state.isMuted())) {
			mutableState().setVolume(percent);
			mutableState().setMuted(muted);
			stateChanged();
		}
	}
	
	public MediaControlResult setNextMediaItem(MediaResource aMediaItem) {
		
		// True only when an item appears or disappears; replacing one next item with another
		// updates silently.
		boolean changed = ((aMediaItem == null) != (mutableState().getNextItem() == null));
		
		mutableState().setNextItem(aMediaItem);
		
		if (changed) {
			if (aMediaItem  == null) mutableState().removeAvailableActions(RendererAction.NEXT);
			else					 mutableState().addAvailableActions(RendererAction.NEXT);
			stateChanged();
		}
		
		return MediaControlResult.SUCCESS;
	}

	public MediaControlResult play() {

		if (mutableState().getCurrentItem() == null) {
    		Log.e(TAG, "no current item");
    		return MediaControlResult.INVALID_PARAM;
    	}
     	if (mPlayer == null) {
    		Log.e(TAG, "mPlayer is null");
    		return MediaControlResult.FAILED;
    	}
		
		mDesiredStatus = RendererStatus.TRANSITIONING;
		RendererStatus renderStatus = RendererStatus.TRANSITIONING;
    	// A prepared player starts at once and reports PLAYING; otherwise the status stays
    	// TRANSITIONING and onPrepared starts playback.
    	if (mPrepared) {
    		Log.d(TAG, "mPlayer.start()");			
			mPlayer.start();
			mutableState().setStatus(renderStatus = mDesiredStatus = RendererStatus.PLAYING);
    	} 
    	notifyChanged(renderStatus, false);
		return MediaControlResult.SUCCESS;
	}

	public MediaControlResult setPaused(boolean paused) {
		
		// Unpausing is the same as play().
		if (!paused) return play();
		
		if (mutableState().getCurrentItem() == null) {
    		Log.e(TAG, "no current item");
    		return MediaControlResult.INVALID_PARAM;
    	}
     	if (mPlayer == null) {
    		Log.e(TAG, "mPlayer is null");
    		return MediaControlResult.FAILED;
    	}
     	if(mutableState().hasError()) {
     		Log.e(TAG, "cannot pause while in error state");
     		return (MediaControlResult.FAILED);
     	}
    	// Only a desired PLAYING becomes PAUSED_PLAYBACK, while the reported status is always
    	// PAUSED_PLAYBACK.
    	if (mDesiredStatus == RendererStatus.PLAYING) {
    		mDesiredStatus = RendererStatus.PAUSED_PLAYBACK;	
    	}
    	
		if (mPlayer.isPlaying()) {
    		Log.d(TAG, "mPlayer.pause()");				
			mPlayer.pause();			
		}

		notifyChanged(RendererStatus.PAUSED_PLAYBACK, false );
		return MediaControlResult.SUCCESS;	
	}
	
	public MediaControlResult stop() {

		// Stopping clears the current item, which resets the player and reports STOPPED without
		// error.
		return setCurrentMediaItem(null);
	}

	private MediaPlayer.OnInfoListener mOnInfoListener = new MediaPlayer.OnInfoListener() {
		// Returning true marks every info event as handled.
		public boolean onInfo(MediaPlayer mp, int what, int extras) {
    		Log.v(TAG, "onInfo: " + what + ", " + extras + ")");		
			return true;
		}
	};
	
	private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        public void onSeekComplete(MediaPlayer mp) {
        }
    };

    /**
     * Sizes the surface on the UI thread so the video fits the display without distortion. For a
     * 1080x1920 display and 1280x720 video, 1280*1920 > 720*1080, so width becomes 1080 and height
     * (1080*720/1280 + 1) & ~1 = 608.
     */
    private void setVideoSize() {

 		ThreadUtils.runOnUiThread(new Runnable() {
 
			public void run() {

				// Get the dimensions of the display
				WindowManager windowManager = (WindowManager) mOwner.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics metrics = new DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(metrics);
				int maxwidth = metrics.widthPixels;
				int maxheight = metrics.heightPixels;

				if (mSurface != null) {
					// The surface is first set to the full display, and it stays that size when
					// the video size is still unknown.
					mSurface.setFixedSize(maxwidth, maxheight);
				}

				mVideoWidth = mPlayer.getVideoWidth();
				mVideoHeight = mPlayer.getVideoHeight();

				// Dimensions are 0 before preparation and for audio-only media.
				if (mVideoWidth == 0 || mVideoHeight == 0) {
					return;
				}

				int finalWidth, finalHeight;

				// Compare the video's aspect ratio with the display's
				if (mVideoWidth * maxheight > mVideoHeight * maxwidth) {

					// use the full available frame's width
					// and scale down the height
					// Ensure the size is an even number
					finalWidth = (maxwidth + 1) & ~1;
					// Calculate the new height
					finalHeight = ((finalWidth * mVideoHeight)
							/ mVideoWidth + 1) & ~1;

				} else {

					// use the full available frame's height
					// and scale down the width
					// Ensure the size is an even number
					finalHeight = (maxheight + 1) & ~1;
					// Calculate the new width
					finalWidth = ((finalHeight * mVideoWidth)
							/ mVideoHeight + 1) & ~1;

				}

				if (mSurface != null) {
					mSurface.setFixedSize(finalWidth, finalHeight);
				}
			}
		});
	}

	/**
	 * Polls every 500 ms for up to 60 seconds and reports PLAYING once the player is actually
	 * playing; on timeout it only logs.
	 */
	private void startPlayStartMonitor() {
		mStartingMonitor = true;
		
		final long start = System.currentTimeMillis();
		
		Thread t = new Thread() {
			@Override
			public void run() {
				while (mStartingMonitor) {
					if ((mPlayer != null) && mPlayer.isPlaying()) {
						Log.i(TAG, "Renderer is now playing");
						mStartingMonitor = false;
						// Also sets the desired status to PLAYING, so a later pause or item change
						// sees active playback.
						notifyChanged(mDesiredStatus = RendererStatus.PLAYING, false);
						break;
					} else if (System.currentTimeMillis() - start > 60000) {
						// Stuck in the starting state for too long; just log a warning
						Log.w(TAG, "Renderer prepare timed out");						
						mStartingMonitor = false;
						break;
					}
					try {
						sleep(500);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Stops and resets the player and clears the prepared flag and pending seek before loading, so
	 * callbacks from the old item do not use stale values.
	 */
	private synchronized MediaControlResult processCurrentMediaItem(MediaResource aMediaItem, String url) {
		Log.v(TAG, "processCurrentMediaItem with mDesiredStatus " + mDesiredStatus);
		try {
			if (mPlayer.isPlaying()) {
				Log.v(TAG, "media player was playing, calling stop");
				mPlayer.stop();
			}
    		Log.d(TAG, "mPlayer.reset()");	    			
			mPlayer.reset();

			mPrepared = false;
			mDesiredPosition = 0;
			
			if (url == null) {
				mDesiredStatus = RendererStatus.STOPPED;
				mutableState().setStatus(RendererStatus.STOPPED);
				mutableState().setError(false);
			} else {
				Log.d(TAG, "setDataSource(" + url + ")");
				
          		// A new item after PLAYING stays stopped, and one after PAUSED_PLAYBACK or STOPPED
          		// keeps that status. After TRANSITIONING (play() pending) the desired status is
          		// left unchanged, so onPrepared starts the new item.
          		switch (mDesiredStatus) {
	   			case PLAYING:
	   				mDesiredStatus = RendererStatus.STOPPED; 
	   				mutableState().setStatus(RendererStatus.STOPPED);
	   				mutableState().setError(false);
	   				break;
    			case PAUSED_PLAYBACK:
    			case STOPPED:
             		// Set the media state to match what it was previously
    				mutableState().setStatus(mDesiredStatus);
    				mutableState().setError(false);
    				break;
    			default:
    				break;
	    		}
         		   			
			   	mPlayer.setDataSource(url); // will throw if not a valid URL
			   	// prepareAsync returns at once; onPrepared or onError follows later on the
			   	// player's callback thread.
			   	mPlayer.prepareAsync();
			   	startPlayStartMonitor();
			}

    		updateAvailableActions();		
			stateChanged();

		} catch (Exception e) {
			Log.e(TAG, "error setting data source", e);
			// A bad URL or player failure goes through the error listener, which resets the player
			// and reports STOPPED with an error.
			mErrorListener.onError(mPlayer, 0, 0);
			return MediaControlResult.FAILED;
		}	
		return MediaControlResult.SUCCESS;
	}

	/**
	 * Downloads a karaoke file on a background thread into a local ".mid" temp file, plays that
	 * file as the current item and then deletes it.
	 */
	private void processDownloadable(final MediaResource item, final String extension) {
		Thread t = new Thread() {
			@Override
			public void run() {
				if (extension.equalsIgnoreCase("kar")) {
					try {
	                  	// Store the download with the MIDI extension
						String file = getTempFile(".mid");
						URL url = new URL(item.getUrl());
						InputStream is = url.openStream();
						FileOutputStream writer = new FileOutputStream(file);
						byte[] buf = new byte[4096];
				     	int n;
		               	while ((n = is.read(buf)) >= 0) writer.write(buf, 0, n);
		               	writer.close();
		               	is.close();

			   			// Set the local file
		               	synchronized (AndroidRenderer.this) {
		               		// Plays the file only if the item is still current, since another item
		               		// may have been set during the download; the renderer lock serializes
		               		// this with setCurrentMediaItem.
		               		if (mutableState().getCurrentItem() == item) processCurrentMediaItem(item, file);
		               	}
	 					File fh = new File(file);
		               	fh.delete();
		               	return;
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// A failed download reports an error only if the item is still current.
					synchronized (AndroidRenderer.this) {
						if (mutableState().getCurrentItem() == item) mErrorListener.onError(mPlayer, 0, 0);
					}
				}
			}
		};
		t.start();
	}
		
	private String getTempFile(String extension) {		
        // The name comes from this renderer's hash code, so every download for the same renderer
        // reuses one path.
        return FileUtils.getTempDirectory(mOwner, "twonky") + File.separator + hashCode() + extension;
	}
	
	/**
	 * Sets status and error together and recomputes actions before a single stateChanged, so
	 * listeners see a consistent state.
	 */
	private void notifyChanged(RendererStatus status, boolean hasError) {
		mutableState().setStatus(status);
		mutableState().setError(hasError);
		updateAvailableActions();
		stateChanged();		
	}
}
