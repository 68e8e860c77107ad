/*
 * Adapts a PVPCSPlayer into a LocalRenderer that plays media items on an Android device. The
 * constructor advertises audio and video protocol strings and wires the player's listeners, which
 * copy player events into the renderer's mutable state. A new item goes from setCurrentMediaItem
 * (or stop, which passes null) to processCurrentMediaItem: it resets the player, builds a settings
 * Bundle with the URI, protocol info and res attributes, and calls prepareAsync. The prepared
 * listener then starts playback if play() came first and applies any seek stored in
 * mDesiredPosition. Those fields are shared, along with mPrepared, between command methods,
 * listeners and background threads.
 */
package com.pv.twonky.localrenderer.android;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.pv.pvpcsplayer.PVPCSPlayer;
import com.pv.pvpcsplayer.PlayerInterface;
import com.pv.twonky.localrenderer.LocalRenderer;
import com.pv.twonky.localrenderer.LocalRendererState;
import com.pv.twonky.localrenderer.RendererAction;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.RendererErrorStatus;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.mediacontrol.impl.PlatformUtils;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.MediaResource;
import com.pv.util.FileUtils;
import com.pv.util.Log;
import com.pv.util.TextUtils;
import com.pv.util.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Also registered as the SurfaceHolder callback so the player's display is attached once the
 * surface is created.
 */
public class PCSRenderer extends LocalRenderer implements SurfaceHolder.Callback {
    private static final String TAG = "PCSRenderer"; //NON-NLS
    //NON-NLS-START

	public final static  String Upnp_ProtocolInfo_String = "PlayerSettingKey.UpnpProtocol_String";
	/**
	 * Bundle key for the res attribute string that processCurrentMediaItem builds from
	 * protocolInfo and duration.
	 */
	public final static  String Upnp_ResInfo_String = "PlayerSettingKey.UpnpRes_String";
    //NON-NLS-END

    private PlayerInterface mPlayer = null;
    /**
     * Status the caller asked for. TRANSITIONING means play() arrived before preparation, so
     * onPrepared must start the player.
     */
    private RendererStatus mDesiredStatus = RendererStatus.STOPPED;
    /**
     * When true, a seek requested before preparation is kept in mDesiredPosition instead of
     * failing. It also makes updateAvailableActions report a duration before preparation.
     */
    private boolean mSupportDelayedSeeking = true;
    /**
     * Loop flag for the start monitor thread. It is cleared when playback progress is seen or
     * after the timeout.
     */
    private boolean mStartingMonitor = false;
    /**
     * Pending seek target in milliseconds, narrowed from long to int. Zero means no pending seek,
     * so a request to seek to 0 is never replayed.
     */
    private int mDesiredPosition;
    /**
     * True from onPrepared until the next reset in processCurrentMediaItem. It gates start,
     * immediate seeks and position reads.
     */
    private boolean mPrepared;
    /**
     * Sent to the player as PlayerSettingKey.IsPDL_Int. Nothing shown changes it from 0.
     */
    private int mPlayMode = 0;
    
    /**
     * Replaced from each resource's protocolInfo in processCurrentMediaItem, so a value set
     * through setProtocol lasts only until the next item.
     */
    private String mProtocol = "";
    private String mRes = "";

    //Special members for correct video size scaling
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Sample aspect ratio reported by the size-changed listener. Zero in either field makes
     * setVideoSize ignore it.
     */
    private int mSARVideoWidth = 0;
    private int mSARVideoHeight = 0;
    /**
     * Holder whose fixed size setVideoSize adjusts. When it is null, resizing is skipped.
     */
    private SurfaceHolder mSurface = null;
    private Context mOwner = null;
    /**
     * Set by surfaceCreated, which also wakes threads waiting on this renderer's monitor, and
     * cleared by surfaceDestroyed.
     */
    boolean surfaceReady = false;
    private boolean mDTCPSupported = false;
    /**
     * Error detail carried on every notifyChanged. onError sets it for one notification and then
     * puts it back to OK.
     */
    private RendererErrorStatus mLDMRErrorStatus = RendererErrorStatus.OK;
    private SurfaceView mSurfaceView = null;

    public int getVideoHeight() {
    	return mVideoHeight;
    }
    
    public int getVideoWidth() {
    	return mVideoWidth;
    }
    /**
     * Swaps in a new view. Its holder gets this callback and the push-buffer type. A null view
     * clears mSurface, so setVideoSize stops resizing, and surfaceCreated would later hand the
     * player a null view.
     */
    public void setSurface(SurfaceView surface) {
    	Log.d(TAG, "setSurface()"); //NON-NLS
    	mSurfaceView = surface;
    	SurfaceHolder holder = null;
    	if (surface != null) {
    		holder = surface.getHolder();
    	}
        if (holder != null) {
        	holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);        	
        	mSurface = holder;
        } else {
        	mSurface = null;
        }
    }
    
    /**
     * The argument is cast to Activity, so passing any other object throws ClassCastException.
     */
    public void setActivity(Object activity) {
    	Log.d(TAG, "setActivity()"); //NON-NLS    	
    	PVPCSPlayer.setPlayerActivity((Activity)activity);
    }
    public void setProtocol(String protocol) {
    	mProtocol = protocol;
    }
    public void setRes(String res) {
    	mRes = res;
    }
    /**
     * Volume support is set up first. A missing AudioManager or a non-positive maximum leaves
     * mAudioMgr null, so every volume method fails or returns early, and getRealVolume never
     * divides by a zero maximum.
     */
    public PCSRenderer(boolean supportAudio, boolean supportsVideo, Context context, SurfaceHolder holder) {
        mSurface = holder;
        mOwner = context;
        mAudioMgr = (AudioManager)mOwner.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioMgr != null) {
        	mMaxVolume = mAudioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        	if (mMaxVolume <= 0)
        		mAudioMgr = null;
        }
        // The DTCP protocol strings further down are advertised only when the platform package
        // reports DTCP support.
        mDTCPSupported = PlatformUtils.instance().packageHasDtcp();
        if(mDTCPSupported) {
        	Log.d(TAG, "DTCP Rendering Supported");
        } else {
        	Log.d(TAG, "DTCP Rendering NOT Supported!!");
        }
        // Each flag adds its resource type and the matching protocolInfo patterns that are offered
        // to controllers.
        if (supportAudio) {
            resources().add(Resource.AUDIO);
            
            //Adding the audio/* protocols here
            protocols().add("http-get:*:audio/mp4:*"); //NON-NLS
            protocols().add("http-get:*:audio/mpeg:*"); //NON-NLS
            protocols().add("http-get:*:audio/x-mpegurl:*");            
        }
        if (supportsVideo) {
            resources().add(Resource.SCREEN);
            
            //Adding the video/* protocols here
            protocols().add("http-get:*:video/mpeg4:*"); //NON-NLS
            protocols().add("http-get:*:video/3gpp:*"); //NON-NLS
            protocols().add("http-get:*:video/MP2T:*"); //NON-NLS
            
            if(mDTCPSupported) {
                protocols().add("http-get:*:application/x-dtcp1;CONTENTFORMAT=video/vnd.dlna.mpeg-tts:DLNA.ORG_PN=DTCP_AVC_TS_MP_HD_AAC_LTP_T");
                protocols().add("http-get:*:application/x-dtcp1;CONTENTFORMAT=video/vnd.dlna.mpeg-tts:SONY.COM_PN=DTCP_AVC_TS_BP_720p_30_AAC_T");
                protocols().add("http-get:*:application/x-dtcp1;CONTENTFORMAT=video/vnd.dlna.mpeg-tts:SONY.COM_PN=DTCP_AVC_TS_SD_30_JP_AAC_T");                	
                protocols().add("http-get:*:application/x-dtcp1;CONTENTFORMAT=video/vnd.dlna.mpeg-tts:*");
                protocols().add("http-get:*:application/x-dtcp1;CONTENTFORMAT=video/mpeg:*");
                protocols().add("http-get:*:application/x-dtcp1;CONTENTFORMAT=video/vnd.dlna.mpeg-tts:*"); 
                protocols().add("http-get:*:application/x-dtcp1;CONTENTFORMAT=video/mp4:*"); 
            }
            protocols().add("http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520");
            protocols().add("http-get:*:video/vnd.dlna.mpeg-tts:DLNA.ORG_PN=AVC_TS_MP_HD_AAC_LTP_T");
            protocols().add("http-get:*:video/vnd.dlna.mpeg-tts:*");
            protocols().add("http-get:*:video/mpeg:*");
            protocols().add("http-get:*:video/mp4:*");
            protocols().add("application/x-mpegURL:*");
            protocols().add("http-get:*:text/xml:*");
            protocols().add("application/vnd.apple.mpegurl:*");
        }

        // The activity from getActivity() is cast and handed to the player factory together with
        // the context.
        Activity activity = (Activity)getActivity();
        mPlayer = PVPCSPlayer.CreatePlayer(context, activity);

        // Field initializers run before this constructor body, so every listener object already
        // exists when it is registered here, before any data source is set.
        mPlayer.setOnPreparedListener(mPreparedListener);
        mPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
        
        mPlayer.setOnCompletionListener(mCompletionListener);
        mPlayer.setOnErrorListener(mErrorListener);
        mPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
        mPlayer.setOnInfoListener(mOnInfoListener);
        mPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);

        // A holder passed in here gets the same callback and buffer type that setSurface applies.
        if (holder != null) {
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // Seeds the state with the current music-stream volume and mute flag.
        refreshVolume();
    }

    /**
     * Hands the player the view from setSurface, not the holder argument. This runs only while a
     * player exists, so surfaceReady stays false after onDestroyed.
     */
    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
    	Log.d(TAG, "surface created"); //NON-NLS
        if (mPlayer != null) {
        	mPlayer.setDisplay(mSurfaceView);
        	surfaceReady = true;
        	notifyAll();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Only clears the flag. The player keeps the display it was given.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	surfaceReady = false;
    }
   
    /**
     * Drops the player, so later commands that check mPlayer return FAILED. It also removes the
     * karaoke temp file, whose name depends only on this instance.
     */
    @Override
    public synchronized void onDestroyed() {
        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer = null;
        }
        // delete the temporary file
        new File(getTempFile(".mid")).delete(); //NON-NLS
    }

    /**
     * The item is stored before any loading, so state shows it even during a karaoke download. A
     * .kar item returns SUCCESS at once, and the download thread plays it only if it is still the
     * current item when the copy finishes.
     */
    @Override
    public synchronized MediaControlResult setCurrentMediaItem(MediaResource currentItem) {
        //NON-NLS-START
    	Log.d(TAG, "setCurrentMediaItem("+currentItem+")");
    	//NON-NLS-END

        if (mPlayer == null) {
            Log.e(TAG, "mPlayer is null"); //NON-NLS
            return MediaControlResult.FAILED;
        }
        mutableState().setCurrentItem(currentItem);

        if (currentItem != null) {
            String extension = currentItem.getMediaObjectMetadata().get(MediaItemMetadata.EXTENSION);
            //Karaoke files are downloaded to local storage before playing
            if ((extension != null) && (extension.equalsIgnoreCase("kar") ) ) { //NON-NLS
                processDownloadable(currentItem, extension);
                return MediaControlResult.SUCCESS;
            }
        }

        // A null item gives a null URL, which processCurrentMediaItem treats as stop.
        String url = (currentItem != null) ? currentItem.getUrl() : null;
        return processCurrentMediaItem(currentItem, url);
    }

    /**
     * Example: seekMillis(30000) before preparation stores 30000 and returns SUCCESS, and
     * onPrepared or play later seeks there. Once prepared, the seek runs at once and the pending
     * value is cleared. A throwing seek also clears it and returns FAILED.
     */
    @Override
    public MediaControlResult seekMillis(long desiredPosition) {
    	MediaControlResult retval;
        try {
            if (mSupportDelayedSeeking) {
                mDesiredPosition = (int)desiredPosition;
            }
            if (mPrepared) {
            	//NON-NLS-START
                Log.d(TAG, "mPlayer.seekTo("+desiredPosition+")");
                //NON-NLS-END
                mPlayer.seekto((int)desiredPosition);
                mDesiredPosition = 0;
            } else if (!mSupportDelayedSeeking) {
            	return MediaControlResult.FAILED;
            }
            retval = MediaControlResult.SUCCESS;            
        } catch (Exception e) {
            Log.e(TAG, "error seeking", e); //NON-NLS
            retval = MediaControlResult.FAILED;
            mDesiredPosition = 0;
        }
        return retval;
    }

    /**
     * Reports 0 until the player is prepared or after it has been dropped.
     */
    @Override
    public long getPositionMillis() {
        return (mPrepared && mPlayer != null) ? mPlayer.getCurrentPosition() : 0;
    }
    
    /**
     * Because mSupportDelayedSeeking is true, hasDuration is true even before the item is
     * prepared.
     */
    private void updateAvailableActions() {
        boolean hasDuration = (mSupportDelayedSeeking || mPrepared);
        mutableState().updateAvailableActions(hasDuration, false);
    }

    /**
     * The synchronized modifier locks this listener object, not the renderer, so it does not
     * serialize against the renderer's synchronized methods.
     */
    private PlayerInterface.OnPreparedListener mPreparedListener = new PlayerInterface.OnPreparedListener() {
        @Override
        public synchronized void onPrepared(PlayerInterface mp, boolean swRenderer) {
            Log.d(TAG, "onPrepared()"); //NON-NLS
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            // Buffer progress restarts at 0 for the new item, and the player's duration becomes
            // the state's duration.
            mutableState().setBufferPercent(0);
            mutableState().setDuration(mp.getDuration());
            mPrepared = true;
            // Starts only if play() arrived while unprepared. Otherwise mDesiredStatus, for
            // example STOPPED or PAUSED_PLAYBACK, is reported unchanged.
            if (mDesiredStatus == RendererStatus.TRANSITIONING) {
                //NON-NLS-START
            	Log.d(TAG, "mPlayer.start()");
            	//NON-NLS-END
                mPlayer.start();
                mDesiredStatus = RendererStatus.PLAYING;
                // The pending seek is applied after start. A failed seek is logged and dropped so
                // playback continues from the start.
                if (mDesiredPosition != 0) {
                    try {
                    	//NON-NLS-START
                        Log.d(TAG, "mPlayer.seekTo("+mDesiredPosition+")");
                        //NON-NLS-END
                        mPlayer.seekto(mDesiredPosition);
                    } catch (Exception e) {
                        Log.d(TAG, "error seeking", e);  //NON-NLS
                    }
                    mDesiredPosition = 0;
                }
            }
            notifyChanged(mDesiredStatus, false, mLDMRErrorStatus);
            setVideoSize();
         }
    };

    /**
     * Stores the coded size and sample aspect ratio, then recomputes the surface size from them.
     */
    private PlayerInterface.OnVideoSizeChangedListener mSizeChangedListener = new PlayerInterface.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(PlayerInterface mp, int width, int height, int sar_width, int sar_height) {
            mVideoWidth = width;
            mVideoHeight = height;
            mSARVideoWidth = sar_width;
            mSARVideoHeight = sar_height;
            setVideoSize();
        }
    };

    /**
     * End of media is reported as STOPPED with no error, carrying the current error status.
     */
    private PlayerInterface.OnCompletionListener mCompletionListener = new PlayerInterface.OnCompletionListener() {
        @Override
        public synchronized void onCompletion(PlayerInterface mp) {
            Log.d(TAG, "onCompletion()"); //NON-NLS
            mDesiredStatus = RendererStatus.STOPPED;
            notifyChanged(mDesiredStatus, false, mLDMRErrorStatus);
        }
    };

    /**
     * Also called directly with what and extra set to 0 when setting the source or downloading
     * fails, so every failure goes through the same reset and STOPPED notification.
     */
    private PlayerInterface.OnErrorListener mErrorListener = new PlayerInterface.OnErrorListener() {
        @Override
        public synchronized boolean onError(PlayerInterface mp, int what, int extra) {
            Log.e(TAG, "onError() what="+what+", extra="+extra); //NON-NLS
            mDesiredStatus = RendererStatus.STOPPED;
            mDesiredPosition = 0;
            if (mPlayer != null) {
                mPlayer.reset();
            }
            // The player's extra code selects the reported error detail. Unrecognised codes fall
            // to the default branch and give ERROR_OCCURRED.
            PCSErrorMap statusVal = PCSErrorMap.getPCSErrorMap(extra);
            switch (statusVal)
            {
            case PCS_ERROR_Failure:
            	mLDMRErrorStatus = RendererErrorStatus.ERROR_OCCURRED;
				break;
            case PCS_ERROR_MIRRORING_DETECTED:
            	mLDMRErrorStatus = RendererErrorStatus.ERROR_HDMI_MIRRORING_DETECTED;
				break;
            case PCS_ERROR_CONTEXT_ACTIVITY_REQUIRED:
            	mLDMRErrorStatus = RendererErrorStatus.ERROR_CONTEXT_ACTIVITY_REQUIRED;
				break;
            default:
            	mLDMRErrorStatus = RendererErrorStatus.ERROR_OCCURRED;
				break;
		      }

            // The error flag is set only in this notification. The status is then reset to OK so
            // later notifications do not repeat it.
            notifyChanged(RendererStatus.STOPPED, true, mLDMRErrorStatus);
            mLDMRErrorStatus = RendererErrorStatus.OK;
            return false;
        }
    };

    /**
     * Each buffering report updates the percentage and fires a state change.
     */
    private PlayerInterface.OnBufferingUpdateListener mBufferingUpdateListener = new PlayerInterface.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(PlayerInterface mp, int percent) {
            mutableState().setBufferPercent(percent);
            stateChanged();
        }
    };

    private PlayerInterface.OnSeekCompleteListener mOnSeekCompleteListener = new PlayerInterface.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(PlayerInterface mp) {
		}
	};
	
    /**
     * Every info code is consumed by returning true. Only code 10 changes state, passing extra
     * through as the parental rating.
     */
    private PlayerInterface.OnInfoListener mOnInfoListener = new PlayerInterface.OnInfoListener() {
        @Override
        public boolean onInfo(PlayerInterface mp, int what, int extra) {
        	Log.d(TAG, "onInfo() what="+what+", extra="+extra); //NON-NLS
        	switch (what)
        	{
        	case 10: // parental rating info
                int nParentalRating = extra;
                mutableState().setParentalRating(nParentalRating);
                stateChanged();
                break;
            }
            return true;
        }    	
    };

    /**
     * Null when audio control is unavailable. The public volume methods then return FAILED.
     */
    private AudioManager mAudioMgr;
    private int mMaxVolume;

    /**
     * Polls the stream volume on every read so volume or mute changes made outside the renderer
     * show up in the returned state.
     */
    public LocalRendererState getState() {
        refreshVolume();	// TODO: De-spam this?
        return super.getState();
    }

    /**
     * Mute is stored as a stream volume of 0. Unmuting restores getRealVolume, which falls back to
     * the last stored percentage while the stream reads 0.
     */
    public MediaControlResult setMuted(boolean newMute) {
        if (mAudioMgr == null) {
            return MediaControlResult.FAILED;
        }

        if (isActuallyMuted() == newMute) {
            // Already at the desired level.
            refreshVolume();
        } else {
            // Changes needed.
            setVolume(newMute, getRealVolume());
        }
        return MediaControlResult.SUCCESS;
    }

    /**
     * The value is clamped to 1–100. Zero becomes 1, so an explicit volume change never writes
     * stream level 0, which would read back as muted. The current mute state is kept.
     */
    public MediaControlResult setVolume(int newVolumePercent) {
    	if (newVolumePercent <= 0)
    		newVolumePercent = 1;
    	else if (newVolumePercent > 100)
    		newVolumePercent = 100;

        if (mAudioMgr == null) {
            return MediaControlResult.FAILED;
        }

        setVolume(isActuallyMuted(), newVolumePercent);
        return MediaControlResult.SUCCESS;
    }

    /**
     * Converts the stream index to a percentage, rounding up. Example: maximum 15, index 7 gives
     * (700 + 14) / 15 = 47. Index 0 gives 0, so the last stored percentage is kept instead.
     */
    private int getRealVolume() {
    	int vol = (mAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 + mMaxVolume - 1) / mMaxVolume;
        if (vol <= 0)
        	vol = mutableState().getVolume();
        return vol;
    }

    private boolean isActuallyMuted() {
        return mAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    private void setVolume(boolean newMute, int newVolumePercent) {
    	// Converts a percentage to a stream index, rounding up. Example: maximum 15 at 50% gives
    	// (750 + 99) / 100 = 8, and 1% gives 1.
    	int realVolume = (mMaxVolume * newVolumePercent + 99) / 100;
        mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, newMute ? 0 : realVolume, 0);
        notifyVolume(newMute, newVolumePercent);
    }

    private void refreshVolume() {
    	if (mAudioMgr == null)
    		return;
    	notifyVolume(isActuallyMuted(), getRealVolume());
    }

    /**
     * Fires stateChanged only when the percentage or mute flag actually differs, so polling from
     * getState does not flood listeners.
     */
    private void notifyVolume(boolean newMute, int newVolumePercent) {
        final MutableState mutableState = mutableState();
        if ((newVolumePercent != mutableState.getVolume()) || (newMute != mutableState.isMuted())) {
        	mutableState().setVolume(newVolumePercent);
        	mutableState().setMuted(newMute);
            stateChanged();
        }
    }

    /**
     * The NEXT action changes only when an item appears or disappears. Example: replacing one
     * non-null next item with another stores it but sends no notification.
     */
    public MediaControlResult setNextMediaItem(MediaResource nextItem) {
        boolean areDifferent = ( (nextItem == null) != (mutableState().getNextItem() == null) );
        mutableState().setNextItem(nextItem);
        if (areDifferent) {
            if (nextItem == null) {
            	mutableState().removeAvailableActions(RendererAction.NEXT);
            } else {
            	mutableState().addAvailableActions(RendererAction.NEXT);
            }
            stateChanged();
        }
        return MediaControlResult.SUCCESS;	// This can't fail!
    }

    /**
     * While unprepared, this only records TRANSITIONING and onPrepared starts the player. Once
     * prepared, it starts at once and applies any pending seek. An exception from start leaves the
     * result FAILED.
     */
    public MediaControlResult play() {
        MediaControlResult ret = MediaControlResult.FAILED;
        try {
            if (mutableState().getCurrentItem() == null) {
                Log.e(TAG, "no current item"); //NON-NLS
                ret = MediaControlResult.INVALID_PARAM;
            } else if (mPlayer == null) {
                Log.e(TAG, "mPlayer is null"); //NON-NLS
            } else {
                mDesiredStatus = RendererStatus.TRANSITIONING;
                RendererStatus stateNotification = RendererStatus.TRANSITIONING;
                if (mPrepared) {
                	//NON-NLS-START
                    Log.d(TAG, "mPlayer.start()");
                    //NON-NLS-END
                    mPlayer.start();
                    mDesiredStatus = RendererStatus.PLAYING;
                    stateNotification = RendererStatus.PLAYING;
                    mutableState().setStatus(RendererStatus.PLAYING);
                    if (mDesiredPosition != 0) {
                        try {
                        	//NON-NLS-START
                            Log.d(TAG, "mPlayer.seekTo("+mDesiredPosition+")");
                            //NON-NLS-END
                            mPlayer.seekto(mDesiredPosition);
                        } catch (Exception e) {
                            Log.d(TAG, "error seeking", e); //NON-NLS
                        }
                        mDesiredPosition = 0;
                    }
                }
                notifyChanged(stateNotification, false, mLDMRErrorStatus);
                ret = MediaControlResult.SUCCESS;
            }
        } catch (Exception e) {
            Log.d(TAG, "mPlayer.start() throw exception"); //NON-NLS
        }
        return ret;
    }

 
    /**
     * A false argument delegates to play(). Only a desired status of PLAYING becomes
     * PAUSED_PLAYBACK. A pause while still TRANSITIONING leaves that status, so onPrepared still
     * starts playback. PAUSED_PLAYBACK is reported even when the player was not playing.
     */
    public MediaControlResult setPaused(boolean paused) {
        if (!paused) {
            return play();
        } else if (mutableState().getCurrentItem() == null) {
            Log.e(TAG, "no current item"); //NON-NLS
            return MediaControlResult.INVALID_PARAM;
        } else if (mPlayer == null) {
            Log.e(TAG, "mPlayer is null"); //NON-NLS
            return MediaControlResult.FAILED;
        } else if (mutableState().hasError()) {
            Log.e(TAG, "cannot pause while in error state"); //NON-NLS
            return MediaControlResult.FAILED;
        }

        if (mDesiredStatus == RendererStatus.PLAYING) {
            mDesiredStatus = RendererStatus.PAUSED_PLAYBACK;
        }
        if (mPlayer.isPlaying()) {
            Log.d(TAG, "mPlayer.pause()"); //NON-NLS
            mPlayer.pause();
        }
        notifyChanged(RendererStatus.PAUSED_PLAYBACK, false, mLDMRErrorStatus);
        return MediaControlResult.SUCCESS;
    }

	/**
	 * Clearing the current item resets the player and reports STOPPED with the error flag cleared.
	 */
	public MediaControlResult stop() {
        //When the local renderer gets a stop command, it must go to STOPPED state.
        return setCurrentMediaItem(null);
    }

    /**
     * Updates the videoView's surface size.<br>
     * The calculated geometry takes into account:<br>
     * 1.Video resolution<br>
     * 2.Sample Aspect Ratio<br>
     * 3.Screen size<br>
     */
    private void setVideoSize() { ThreadUtils.runOnUiThread(new Runnable(){
	// Runs on the UI thread through ThreadUtils. It reads the video fields when it runs, so it
	// uses the latest size rather than the size at the time of the call.
	@Override
	public void run() {
		// Retrieve current screen's resolution.
		WindowManager objWindowsManager = (WindowManager) mOwner
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics objMetrics = new DisplayMetrics();
		objWindowsManager.getDefaultDisplay().getMetrics(objMetrics);
		int maxwidth = objMetrics.widthPixels;
		int maxheight = objMetrics.heightPixels;

		// Enforce surface's size to be the screen size
		if (mSurface != null) {
			// The surface is first set to the full screen size. If the video size is still unknown
			// (zero), that size stays.
			mSurface.setFixedSize(maxwidth, maxheight);
		}

		// Try to keep aspect ratio.
		int mDARVideoWidth = mVideoWidth;
		int mDARVideoHeight = mVideoHeight;

		// Applies the sample aspect ratio to the longer side. Example: 720x576 with ratio 16:15
		// gives a display width of 720 * 16 / 15 = 768.
		if (mSARVideoWidth * mSARVideoHeight > 0) {
			if (mVideoHeight > mVideoWidth)
				mDARVideoHeight = (mVideoHeight * mSARVideoHeight)
						/ mSARVideoWidth;
			else
				mDARVideoWidth = (mVideoWidth * mSARVideoWidth)
						/ mSARVideoHeight;
		}

		if (mVideoWidth != 0 && mVideoHeight != 0) {
			// Try to respect video's aspect ratio while retaining the
			// maximum screen resolution available.
			int fullscreenWidth = 0;
			int fullscreenHeight = 0;

			// Compares aspect ratios by cross-multiplying. Example: screen 1920x1080 and video
			// 768x576 give 829440 vs 1105920, so the height is kept. The height becomes (1080 + 1)
			// & ~1 = 1080 and the width (1440 + 1) & ~1 = 1440.
			if (mDARVideoWidth * maxheight > mDARVideoHeight * maxwidth) {
				// Video is relatively wider than the screen, so respect
				// the screen's width
				fullscreenWidth = (maxwidth + 1) & ~1; // force width be even
				// Adding 1 and clearing bit 0 rounds an odd value up to the next even one, for
				// example 1081 to 1082.
				fullscreenHeight = (((fullscreenWidth * mDARVideoHeight) / mDARVideoWidth) + 1) & ~1; // force height be even
			} else {
				// Otherwise give preference to height, so respect
				// the screen's height
				fullscreenHeight = (maxheight + 1) & ~1; // force height be even
				fullscreenWidth = (((fullscreenHeight * mDARVideoWidth) / mDARVideoHeight) + 1) & ~1; // force width be even
			}

			// Apply the calculated dimensions to the surface
			if (mSurface != null) {
				mSurface.setFixedSize(fullscreenWidth, fullscreenHeight);
			}
		}
	}
});
    }

	/**
	 * Polls every 500 ms for up to 60 seconds and reports PLAYING once the player position exceeds
	 * 0. Every call starts a new thread, but all threads share one flag, so the first thread to
	 * see progress stops them all.
	 */
	private void startPlayStartMonitor() {	// TODO: Is this needed?
        mStartingMonitor = true;
        final long start = System.currentTimeMillis();
        Thread monitor = new Thread() {
            @Override
            public void run() {
                while (mStartingMonitor) {
                    if ((mPlayer != null) && (mPlayer.getCurrentPosition() > 0)) {
                        mStartingMonitor = false;
                        mDesiredStatus = RendererStatus.PLAYING;
                        notifyChanged(mDesiredStatus, false, mLDMRErrorStatus);
                        break;
                    }
                    if (System.currentTimeMillis() - start > 60000) {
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
        monitor.start();
    }

    /**
     * Serialized with the other synchronized renderer methods. The reset clears preparation and
     * any pending seek, so a seek requested before the item was set is discarded.
     */
    private synchronized MediaControlResult processCurrentMediaItem(MediaResource resource, String url) {
    	MediaControlResult ret;
        try {
        	//NON-NLS-START
            Log.d(TAG, "mPlayer.reset()");
            //NON-NLS-END
            mPlayer.reset();
            mPrepared = false;
            mDesiredPosition = 0;

            if (url == null) {
                mDesiredStatus = RendererStatus.STOPPED;
                mutableState().setStatus(RendererStatus.STOPPED);
                mutableState().setError(false);
            } else {
            //NON-NLS-START
                Log.d(TAG, "setDataSource("+url+")");
            //NON-NLS-END
                switch (mDesiredStatus) {
                case PLAYING:
                    mutableState().setStatus(RendererStatus.TRANSITIONING);
                    mutableState().setError(false);       // TODO: Is this Right? Where is error reset?
                    break;

                case PAUSED_PLAYBACK:
                case STOPPED:
                    mutableState().setStatus(mDesiredStatus);
                    mutableState().setError(false);       // TODO: Is this Right? Where is error reset?
                    break;

                default:
                	//do nothing!
				    break;
				}


				// If the item has a persistent bookmark that the server context resolves to a
				// local path, that path replaces the network URL as the player's URI.
				boolean localPathAvailable = false;
            	String localpathofContent =  null;
				MediaObjectMetadata metadataItem =  resource.getMediaObjectMetadata();
                String persistent_bookmark =  metadataItem.getPersistentBookmarkString();

                if (persistent_bookmark != null ) {
                	ServerContext serverContext = MediaControl.createServerContext();
                	Bookmark bm = Bookmark.toBookmark(persistent_bookmark);
                	boolean retval = serverContext.goBookmark(bm);
                	if (retval) {
                		localpathofContent = serverContext.getItemPath();
                		if (localpathofContent != null)
                			localPathAvailable = true;
                	}
                	// The server context is closed whether or not the bookmark resolved.
                	serverContext.close();
                } else {
                	Log.d(TAG, "Error in fetching persistent_bookmark"); //NON-NLS
                }
                
				Bundle bundle = new Bundle();
				//Do we have a localpath for content?
				if(localPathAvailable) {
                	Log.d(TAG, "localpathofContent: " + localpathofContent); //NON-NLS
					bundle.putString("PlayerSettingKey.URI_String",
									localpathofContent);
				} else {
                	Log.d(TAG, "url: " + url); //NON-NLS
					bundle.putString("PlayerSettingKey.URI_String", url);
				}

            	// The Bundle keys here are the player's settings keys. The URI, play mode,
            	// protocol info and res string must all be set before setDataSource.
            	bundle.putInt("PlayerSettingKey.IsPDL_Int", mPlayMode);
            	mProtocol = resource.getProtocolInfo();
            	bundle.putString(PCSRenderer.Upnp_ProtocolInfo_String, mProtocol);
                // now also set res attribute if non-null.
                if (!TextUtils.isEmpty(mProtocol)) {
                	//NON-NLS-START
                	mRes = "protocolInfo=\"" + resource.getProtocolInfo() + "\"";
                	//NON-NLS-END
                }
                else {
                	mRes = ""; //NON-NLS-START
                }
                String mDuration = resource.getDurationStr();
                if (!TextUtils.isEmpty(mDuration)) {
                    
                	mRes = mRes + " duration=" + "\"" + mDuration + "\"";
                	//NON-NLS-END
                }
            	bundle.putString(Upnp_ResInfo_String, mRes);	
	            // send the protocol info to the player                
                mPlayer.setDataSource(bundle);
                
                //NON-NLS-START
                Log.d(TAG, "mPlayer.prepareAsync()");
                //NON-NLS-END
                mPlayer.prepareAsync();
                // Runs after prepareAsync so the monitor can report PLAYING once playback actually
                // advances.
                startPlayStartMonitor();	// TODO: Is this needed?
            }
            // Runs for both stop and load, so available actions and listeners reflect the new item
            // or the cleared one.
            updateAvailableActions();
            stateChanged();
            ret = MediaControlResult.SUCCESS;
        } catch (Exception e) {
            Log.e(TAG, "error setting data source", e); //NON-NLS
            // Sends the failure through the error listener, which resets the player and reports
            // STOPPED with the error flag set.
            mErrorListener.onError(mPlayer, 0, 0);
            ret = MediaControlResult.FAILED;
        }
        return ret;
    }

    /**
     * Copies the remote file into this renderer's single temp file on a worker thread, so each new
     * download overwrites the previous one. The current item is compared by reference under the
     * renderer lock, so an item set later takes priority over this download.
     */
    private void processDownloadable(final MediaResource resource, final String extension) {
        Thread downloader = new Thread() {
            public void run () {
                if (extension.equalsIgnoreCase("kar")) { //NON-NLS
                    try {
                        String file = getTempFile(".mid"); //NON-NLS
                        URL url = new URL(resource.getUrl());
                        InputStream is = url.openStream();
                        FileOutputStream writer = new FileOutputStream(file);
                        byte[] buf = new byte[4096];
                        int bytesRead;
                        // read returns -1 at end of stream, which ends the loop. Any zero-length
                        // read writes nothing.
                        while ((bytesRead = is.read(buf)) >= 0) {
                            writer.write(buf, 0, bytesRead);
                        }
                        writer.close();
                        is.close();
                        // The local file path is passed in place of the item URL. The temp file is
                        // deleted when the renderer is destroyed.
                        synchronized (PCSRenderer.this) {
                            if (mutableState().getCurrentItem() == resource) processCurrentMediaItem(resource, file);
                        }
                        return;
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Reached only after an exception. The error is reported only if this resource
                    // is still current.
                    synchronized (PCSRenderer.this) {
                        if (mutableState().getCurrentItem() == resource) mErrorListener.onError(mPlayer, 0, 0);
                    }
                }
            }
        };
        downloader.start();
    }

    /**
     * The name depends only on this instance's hash code, so every call returns the same path and
     * onDestroyed can delete it.
     */
    private String getTempFile(String ext) {
        return FileUtils.getTempDirectory(mOwner, "twonky") + File.separator + hashCode() + ext;
    }

    /**
     * Updates status, error flag and error detail together, recomputes the available actions and
     * fires a single stateChanged.
     */
    private void notifyChanged(RendererStatus state, boolean hasError, RendererErrorStatus errorStatus) {
        mutableState().setStatus(state);
        mutableState().setError(hasError);
        mutableState().setErrorStatus(errorStatus);
        updateAvailableActions();
        stateChanged();
    }
}
