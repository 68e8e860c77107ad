/*
 * Wraps a native media player behind PlayerInterface. Public calls go to native methods, and the
 * native side reports back through the static notify method, which posts each event to an
 * EventHandler on the creating thread's looper, or the main looper if that thread has none. The
 * handler keeps a small state machine in step with those events, passes them on to the registered
 * listeners as numeric codes, and runs a CHECK_LIVE loop about once a second that treats stalled
 * audio or video progress as an error. Errors that arrive while the duration is still 0 go to
 * retry, which resets the player and prepares it again from the settings Bundle, up to
 * mNumAutoRetry times. Callers set a data source, call prepareAsync, wait for onPrepared and then
 * call start; start registers HDMI and Wi-Fi P2P receivers that report mirroring connections to
 * the native side.
 */
package com.pv.pvpcsplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.util.AndroidException;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.Iterator;

public class PVPCSPlayer implements PlayerInterface {

    /*
     * Event ids shared with the native player
     */
    private static final int TRACKINFO_EVENT = 2;
    private static final int INIT_COMPLETED_EVENT = 4;
    private static final int INIT_FAILED_EVENT = 5;
    private static final int DURATION_EVENT = 7;
    private static final int PROGRESS_EVENT = 8;
    private static final int VIDEO_SIZE_EVENT = 9;
    private static final int PLAYBACK_COMPLETE_EVENT = 10;
    private static final int AUDIO_PROGRESS_EVENT = 11;
    private static final int VIDEO_PROGRESS_EVENT = 12;
    private static final int VIDEO_PROFILE_TOO_HIGH_EVENT = 13;
    private static final int PAUSE_COMPLETE_EVENT = 14;
    private static final int BITSTREAM_SWITCHED_EVENT = 15;
    private static final int SEEK_COMPLETED_EVENT = 16;
    private static final int SEEK_FAILED_EVENT = 17;
    private static final int UNDERFLOW_EVENT = 19;
    private static final int DATAREADY_EVENT = 20;
    private static final int PLAYBACK_ERROR = 21;
    private static final int SW_RENDERER_NEEDED = 22;
    private static final int OVERFLOW_EVENT = 23;
    private static final int POORLY_INTERLEAVED_CONTENT_EVENT = 24;
    private static final int SEEK_DISABLED = 25;
    private static final int TEXT_MEDIA_DATA = 26;
    private static final int SETRATE_OK = 27;
    private static final int SETRATE_DENIED = 28;
    private static final int TRACK_INFO_DATA = 29;
    private static final int PARENTAL_RATING_CHANGED_EVENT = 31;
    /**
     * DO_SEEK and CHECK_LIVE are posted by this class to its own handler rather than coming from
     * notify: seekto schedules DO_SEEK, and start schedules CHECK_LIVE, which then reschedules
     * itself.
     */
    private static final int DO_SEEK = 32;
    private static final int DO_PREPARE = 33;
    /**
     * SAR_VIDEO_SIZE_EVENT is created by notify right after each VIDEO_SIZE_EVENT, carrying that
     * event's third and fourth values.
     */
    private static final int SAR_VIDEO_SIZE_EVENT = 34;
    private static final int CHECK_LIVE = 64;
    private static final int SCREEN_CAPTURE_ERROR = 96;
    private static final int ERROR_MIRRORING_DETECTED = 97;
    private static final int ERROR_CONTEXT_ACTIVITY_REQUIRED = 98;
    private static final int LICENSE_FATAL_ERROR_EVENT = 99;

    /**
     * Rates are in thousandths of a percent, so 100000 is normal speed and 50000 is half speed.
     * CHECK_LIVE checks for freezes only while the rate is exactly this value.
     */
    private static final int NORMAL_PLAYBACK_RATE_MILLIPERCENT = 100 * 1000;

    /**
     * This class only reads it, in getAudioSessionId. Because it is static, every instance returns
     * the same value.
     */
    public static int mAudioSessionId = 0;

    /**
     * Known PV player states.
     */
    private static enum State
    {
        STATE_IDLE,     // default state. uninitialized.
        STATE_PREPARING,    // prepare command issued
        STATE_PREPARED,     // prepared.
        STATE_STARTED,      // playing
        STATE_PAUSED,        // paused
        /**
         * The two seeking states record whether playback was running or paused when the seek was
         * issued, so SEEK_COMPLETED_EVENT knows which state to return to.
         */
        STATE_SEEKING, //Playing and issued Seek
        STATE_SEEKING_PAUSED, //Paused and issued Seek
    }

    /**
     * These connection-type codes are the first argument to nativeupdatemirroringconnectionstatus,
     * used by pause, reset and both broadcast receivers.
     */
    public static int HDMI = 0;
    public static int MIRACAST = 1;

    // Load the native player libraries
    private static boolean mLibLoaded = loadNativeLibrary();

    // this is set by native code and used for callback
    // when the native code sends abck a message to the managed code
    public int mNativeContext = 0;

    // set and used by the native code
    public int mNativeListenerContext;

    // this is set by the native code and used for callbacks
    // when the native player uses the display surface provided by
    // the UI team
    public Surface mNativeSurface;

    // weak reference handed to the native code for callbacks
    private WeakReference<PVPCSPlayer> mApp;

    // event handler associated with the message loop
    private EventHandler mEventHandler = null;

    /**
     * Every listener is called from EventHandler on the handler's looper thread, not on the thread
     * that started the operation.
     */
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private OnTextMediaDataListener mOnTextMediaDataListener;

    /**
     * These are static, so they are shared by all instances. The two-argument constructor,
     * setPlayerActivity and setDisplay(SurfaceView) overwrite them, and start reads them to decide
     * whether to block premium content.
     */
    private static Context mContext = null;
    private static Activity mActivity = null;
    private static SurfaceView mSurfaceView = null;

    // states
    private State mState;

	// player settings passed to the native player
	private Bundle mBundle;

    // current position and duration.
    private int mDuration = 0;
    /**
     * PROGRESS_EVENT updates this value, but getCurrentPosition reads the position from the native
     * player instead.
     */
    private int mPosition = 0;

    // current clip dimension .. video width and height
    private int mClipHeight = 0;
    /**
     * Width and height come from VIDEO_SIZE_EVENT and the SAR pair from the SAR event that follows
     * it. The size listener fires only when the SAR event arrives, so it receives all four values
     * together.
     */
    private int mClipWidth = 0;
    private int mClipSarWidth = 0;
    private int mClipSarHeight = 0;

    //auto retry
    private int mResetCounter = 0;
    /**
     * mBitrate stays -1 until BITSTREAM_SWITCHED_EVENT records the current bitrate. prepareAsync
     * and retry copy mBitrate and mPeakBitrate into the bundle. VIDEO_PROFILE_TOO_HIGH_EVENT
     * lowers mPeakBitrate to one below the current bitrate. reset leaves both values unchanged, so
     * a retry keeps them.
     */
    private int mBitrate = -1;
    private int mPeakBitrate = 1900000;
    private String mURL;

    /**
     * A value of -1 means no progress has been seen since reset or since the last bitstream
     * switch. CHECK_LIVE uses mVideoProgress == -1 to choose between lowering the bitrate and a
     * plain playback error.
     */
    private int mAudioProgress = -1;
    private int mVideoProgress = -1;
    /**
     * A value of -1 means no seek is waiting. seekto sets it; DO_SEEK clears it, or start clears
     * it when it issues the waiting seek itself while paused.
     */
    private int mSeekTarget = -1;
    /**
     * The threshold counts CHECK_LIVE ticks, which run about 1000 ms apart. With the default of
     * 15, a stream raises a freeze error on the 16th tick without an audio or video progress
     * event, because the test is a strict greater-than.
     */
    private int mfreezeThreshold = 15;
    /**
     * retry gives up once mResetCounter exceeds this value. With 5, five re-prepares are attempted
     * and the sixth failure is reported to the error listener.
     */
    private int mNumAutoRetry = 5;
    private boolean mAutoRetryWhenAudioFroze = true;
    private boolean mAutoRetryWhenVideoFroze = true;
    /**
     * setDataSource(Bundle) reloads these switches. TRACKINFO_EVENT can also clear the two freeze
     * switches, and reset never sets them back.
     */
    private boolean mAutoLimitBitrateWhenStartFailed = true;
    private boolean mAutoRetryWhenFail_Boolean = true;
    /**
     * Set by UNDERFLOW_EVENT and cleared by DATAREADY_EVENT. While it is set, CHECK_LIVE stops
     * counting ticks, so rebuffering is not reported as a freeze.
     */
    private boolean mUnderflow = false;
    /**
     * Marks a prepare started by retry or by loop playback. INIT_COMPLETED_EVENT then either
     * delivers the first onPrepared or calls start again, instead of taking the normal prepared
     * path.
     */
    private boolean mRetryPrepare = false;
    private boolean mLoopMode = false;
    /**
     * Records whether onPrepared has already been delivered for this clip. reset clears it, so
     * retry saves and restores it around reset, and a re-prepare after onPrepared then restarts
     * playback instead of reporting prepared a second time.
     */
    private boolean mOnPrepareSent = false;

    /**
     * Ticks counted since the last audio or video progress event. The progress events and reset
     * set them back to 0.
     */
    private int mAudioUpdate = 0;
    private int mVideoUpdate = 0;

    /**
     * Set by SW_RENDERER_NEEDED and passed to onPrepared. reset does not clear it.
     */
    private boolean mSwRendererNeeded = false;
    /**
     * Set by SEEK_DISABLED. While it is set, seekto rejects any non-negative position.
     */
    private boolean mSeekDisabled = false;

    /**
     * Set by retry when an error arrives while paused. After the re-prepare completes,
     * INIT_COMPLETED_EVENT calls start and then pause so the player returns to paused.
     */
    private boolean mErrInPause = false;

    //set Playback rate in millipercent, Default rate is = 100 * 1000
    private int mPlaybackRateInMilliPercent = NORMAL_PLAYBACK_RATE_MILLIPERCENT;

    /**
     * Stays empty until TRACK_INFO_DATA is parsed. processTrackInfo replaces the whole array, and
     * getTrackInformation returns this same array object.
     */
    private TrackInfo[] mTrackInfo = new TrackInfo[0];

    /**
     * The player assumes HDMI is plugged until the receiver reports otherwise. HDMISecurityCheck
     * marks a fatal error only when both mHDMIPlugged and mPlayItemIsDTCP are true.
     */
    private boolean mHDMIPlugged = true;
    private boolean mMIRACASTDetected = false;
    /**
     * These flags let reset unregister only the receivers that start actually registered.
     */
    private boolean mHDMIReceieverRegistered = false;
    private boolean mWifiP2PReceieverRegistered = false;
    private boolean mPlayItemIsDTCP = false;

    private boolean mFatalErrorDetected = false;

    /**
     * Both receiver objects are final and reused for every start and pause cycle.
     */
    private final HDMIBroadcastReceiver mHDMIReceiver = new HDMIBroadcastReceiver();

    private final WifiP2PBroadcastReceiver mWifiP2PReceiver = new WifiP2PBroadcastReceiver();

    /**
     * mHDMIReceiver listens for this action. Its "state" extra of 1 means plugged.
     */
    private static final String HDMI_INTENT = "android.intent.action.HDMI_AUDIO_PLUG";

    /**
     * mWifiP2PReceiver listens for this action. Its "networkInfo" extra describes the Wi-Fi P2P
     * link.
     */
    private static final String WifiP2PConnectionStateChangeAction = "android.net.wifi.p2p.CONNECTION_STATE_CHANGE";

    /**
     * Returns null instead of throwing when the native libraries failed to load, so callers must
     * check for null. The constructor also stores the context and activity in the shared static
     * fields.
     */
    public static PlayerInterface CreatePlayer(Context context, Activity activity)
    {
        PlayerInterface player = null;
        try {
            player = new PVPCSPlayer(context, activity);
        }
        catch (InstantiationException ex)
        {
            LOG(ex.toString());
        }
        return player;
    }

    /**
     * A player made without a context never registers the mirroring receivers, and start blocks
     * premium content unless a context was set by an earlier two-argument call.
     */
    public static PlayerInterface CreatePlayer()
    {
        PlayerInterface player = null;
        try {
            player = new PVPCSPlayer();
        }
        catch (InstantiationException ex)
        {
            LOG(ex.toString());
        }
        return player;
    }
    
    /**
     * Uses normal buffers only for the manufacturer named in the check on SDK level 8 (Android
     * 2.2), and push buffers everywhere else. It returns the type it set on the holder.
     */
    public static int setSurfaceType(SurfaceHolder sh){
        
    	int setFlag = SurfaceHolder.SURFACE_TYPE_NORMAL;
        if (Build.MANUFACTURER.compareToIgnoreCase("Samsung") == 0 && Build.VERSION.SDK_INT == 8)
        {
            LOG("use normal buffer for Samsung 2.2");
            sh.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
            setFlag =SurfaceHolder.SURFACE_TYPE_NORMAL; 
        }
        else
        {
            LOG("use push buffer");
            sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            setFlag = SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS;
        }
        
        return setFlag;
    }
    
    /**
     * Same choice as the holder overload, but it first gets the holder from the view.
     */
    public static int setSurfaceType(SurfaceView sv)
    {
            int setFlag = SurfaceHolder.SURFACE_TYPE_NORMAL;
            SurfaceHolder sh = null;
            if (sv != null)
            {
                    sh = sv.getHolder();
            }
        if (Build.MANUFACTURER.compareToIgnoreCase("Samsung") == 0 && Build.VERSION.SDK_INT == 8)
        {
            LOG("use normal buffer for Samsung 2.2");
            sh.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
            setFlag =SurfaceHolder.SURFACE_TYPE_NORMAL;
        }
        else
        {
            LOG("use push buffer");
            sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            setFlag = SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS;
        }

        return setFlag;
    }

    
    // registers the activity when a new activity is opened
    public static void setPlayerActivity(Activity activity)
    {
    	mActivity = activity;
    }
    
    /**
     * Both overloads post to this player's own handler, so the message is handled later on the
     * looper thread, after the current message finishes. The constructor leaves mEventHandler null
     * only when it finds no looper at all.
     */
    public void SendMessage(int msg, int arg1, int arg2, Object obj)
    {
        Message m = mEventHandler.obtainMessage(msg, arg1, arg2, obj);
    	mEventHandler.sendMessage(m);
    }

    public void SendMessage(int msg)
    {
    	LOG("SendMessage: msg="+msg);
        mEventHandler.sendEmptyMessage(msg);
    }

    @Override
    public synchronized void start() throws IllegalStateException {
		LOG("start " + mState);
		try {
            // Premium content is blocked when the context or activity is missing, or when the
            // current surface view belongs to a different activity than the registered one.
            if (mContext == null || mActivity == null ||
                (mSurfaceView != null && mActivity != mSurfaceView.getContext()))
            {
                LOG("Context or activity are null, blocking premium content");
                nativeblockpremiumcontent();
			}

			// Register broadcast receievers
            if (mContext != null) {
				LOG("Registering HDMI and WifiP2P "+"receivers in start()");
                // The receivers are registered on every successful start. pause unregisters them,
                // and reset unregisters them only if their flags say they are registered.
                mContext.registerReceiver(mHDMIReceiver, new IntentFilter(HDMI_INTENT));
				mHDMIReceieverRegistered = true;
                mContext.registerReceiver(mWifiP2PReceiver,
                    new IntentFilter(WifiP2PConnectionStateChangeAction));
				mWifiP2PReceieverRegistered = true;
			}

            //check for screen capture capablity
            CheckScreenCaptureCapability();

			// The first start from prepared also posts CHECK_LIVE, which begins the
			// freeze-detection loop; that loop reschedules itself until the state is idle.
			if (mState == State.STATE_PREPARED) {
				nativestart();
                mState = State.STATE_STARTED;
                SendMessage(CHECK_LIVE);  //start the freeze detection loop
			}
            else if (mState == State.STATE_PAUSED || mState == State.STATE_SEEKING_PAUSED)
            {
                // A seek made while paused may still be waiting in its 200 ms delay. In that case
                // the delayed DO_SEEK is cancelled and the seek is sent to native now, so it is
                // not lost once the state becomes started.
                if (mSeekTarget != -1 && mState == State.STATE_PAUSED)
                {
					mEventHandler.removeMessages(DO_SEEK);
	                LOG("Issue pending seek command");
                    int seektarget = mSeekTarget;
					mSeekTarget = -1;
					mState = State.STATE_SEEKING_PAUSED;
					nativeseek(seektarget);
				}
                // Resuming sets the state to started right away, even if a seek issued just before
                // is still in progress; SEEK_COMPLETED_EVENT leaves a started state unchanged.
                nativepauseresume(false);
                mState = State.STATE_STARTED;

            }
            else
            {
                // Started and both seeking states are rejected as well. This throw is caught below
                // and thrown again, so every failure here, native ones included, reaches the
                // caller as IllegalStateException.
                throw new IllegalStateException("state =" + mState);
            }
		} catch (Exception e) {
			e.printStackTrace();
			// The state still tells which branch failed, because it changes only after each native
			// call returns.
			if (mState == State.STATE_PREPARED) {
				LOG("Error starting player");
            } else {
                LOG("Error resuming player");
            }
			throw new IllegalStateException("state =" + mState);
		}
		LOG("Playback started successfully");
    }

    //check for screen capture capable
    private void CheckScreenCaptureCapability(){
        //FLAG_SECURE - If set, disables screen capture
           LOG("Checking screen capture");
           if (mActivity != null)
           {
              Window window = mActivity.getWindow();
              int flagsSetByUser = window.getAttributes().flags;
              int flagSecure = WindowManager.LayoutParams.FLAG_SECURE;
              LOG("flagsSetByUser is " + flagsSetByUser);
              LOG("flagSecure is " + flagSecure);
              if ((flagsSetByUser & flagSecure) !=0){
                  LOG( "FLAG_SECURE is set");
                  nativesetscreencapturedisabled(true);
              }else{
                  LOG( "FLAG_SECURE is not set");
                  nativesetscreencapturedisabled(false);
              }
           }

    }

    @Override
    public synchronized void pause() throws IllegalStateException {
		LOG("pause " + mState);
        if (mState != State.STATE_STARTED)
        {
            throw new IllegalStateException("state =" + mState);
		}
		try {
			// With no context the receivers were never registered, so unregistering them is
			// skipped.
			if (mContext!=null) {

				LOG("Unregistering HDMI and WiFi P2P "+"Receievers in pause()");
				mContext.unregisterReceiver(mHDMIReceiver);
				mHDMIReceieverRegistered = false;
				nativeupdatemirroringconnectionstatus(HDMI,false);
				mContext.unregisterReceiver(mWifiP2PReceiver);
				mWifiP2PReceieverRegistered = false;
				nativeupdatemirroringconnectionstatus(MIRACAST,false);
			}
				nativepauseresume(true);
                mState = State.STATE_PAUSED;
		} catch (Exception e) {
			e.printStackTrace();
			LOG("Error pausing player");
			throw new IllegalStateException("state =" + mState);
		}
    }

    @Override
    public synchronized void seekto(int SeekPos) throws IllegalArgumentException, IllegalStateException, UnsupportedOperationException {
    	LOG("seekto " + mState);
        if (mSeekDisabled && SeekPos >= 0)
            throw new UnsupportedOperationException("seek is disabled");
        if ((SeekPos < 0 && mDuration != 0) || SeekPos > mDuration)
            throw new IllegalArgumentException("SeekPos("+SeekPos+") is not in the range of [0, "+mDuration+"]");
        if (mState == State.STATE_PAUSED || mState == State.STATE_STARTED) {
            mSeekTarget = SeekPos;
            mEventHandler.removeMessages(DO_SEEK);
	        // Seeks are debounced: each call replaces the pending DO_SEEK and waits 200
	        // ms. A burst of seek requests therefore reaches the native player as one seek to the
	        // last position.
	        Message msg = mEventHandler.obtainMessage(DO_SEEK, SeekPos, 0);
	        mEventHandler.sendMessageDelayed(msg,200);
        }
        else
            throw new IllegalStateException("state =" + mState);
    }

    @Override
    public synchronized void reset()
    {
    	LOG("reset " + mState);
        mState = State.STATE_IDLE;
        mDuration = 0;
        mPosition = 0;
        mClipHeight = 0;
        mClipWidth = 0;
        mClipSarHeight = 0;
        mClipSarWidth = 0;
        mSeekTarget = -1;
        mURL = null;
        mAudioProgress = -1;
        mVideoProgress = -1;
        mSeekTarget = -1;

        mAudioUpdate = 0;
        mVideoUpdate = 0;

	    mRetryPrepare = false;

		mSeekDisabled = false;
		mOnPrepareSent = false;
		// Removing DO_SEEK and CHECK_LIVE stops a pending seek and the freeze
		// loop from running against the reset player.
		mEventHandler.removeMessages(DO_SEEK);
		mEventHandler.removeMessages(CHECK_LIVE);
        nativereset();

            // Each receiver that is still registered is unregistered, and its connection is
            // reported to the native side as off.
            if (mContext != null) {

                if (mHDMIReceieverRegistered) {
    				LOG("Unregistering HDMI Receiever in reset()");
                    mContext.unregisterReceiver(mHDMIReceiver);
    			mHDMIReceieverRegistered = false;
    			nativeupdatemirroringconnectionstatus(HDMI,false);
    		}
                if (mWifiP2PReceieverRegistered) {
    				LOG("Unregistering WifiP2P Receiever in reset()");
                    mContext.unregisterReceiver(mWifiP2PReceiver);
    				mWifiP2PReceieverRegistered = false;
    				nativeupdatemirroringconnectionstatus(MIRACAST,false);
    			}
    		}
    }

    @Override
    public synchronized void setRate(int milliPercent) {
		LOG("setRate( " + milliPercent + ") State = " + mState);
        if ( (mState == State.STATE_PREPARED) || (mState == State.STATE_STARTED) || (mState == State.STATE_PAUSED) ) {
			nativesetrate(milliPercent);
			mPlaybackRateInMilliPercent = milliPercent;
		} else {
			// A rate set outside prepared, started or paused is not applied. SETRATE_DENIED
			// sets the rate back to normal and reports it through the info listener.
			SendMessage(SETRATE_DENIED, milliPercent, 0, null);
		}
	}

    @Override
    public void switchToTrack(int trackId) throws IllegalArgumentException, IllegalStateException
	      {
        if (mState != State.STATE_PREPARED && mState != State.STATE_PAUSED && mState != State.STATE_STARTED) {
          throw new IllegalStateException("Can't switch track at this point");
        }

        if(mTrackInfo == null){
          throw new IllegalArgumentException("Not available tracks to switch to");
        }

        int track = 0;
        while(track < mTrackInfo.length && mTrackInfo[track].mTrackId != trackId) track++;
        if(track == mTrackInfo.length){
          throw new IllegalArgumentException("Invalid track id");
        }

        nativeswitchtotrack(mTrackInfo[track].mTrackType,trackId);

	}

    /**
     * CheckScreenCaptureCapability passes true here when the activity window has FLAG_SECURE set.
     */
    private native void nativesetscreencapturedisabled(boolean disabled);

    @Override
    public synchronized void setDisplay(SurfaceHolder sh)
    {
        if (sh != null)
            mNativeSurface = sh.getSurface();
        else
            mNativeSurface = null;

        nativesetvideosurface();
    }

    @Override
    public synchronized void setDisplay(SurfaceView sv)
    {
        mSurfaceView = sv;
        SurfaceHolder sh = null;
        if (sv != null)
        {
                sh = sv.getHolder();
        }

        if (sh != null)
            mNativeSurface = sh.getSurface();
        else
            mNativeSurface = null;

        nativesetvideosurface();
    }

    @Override
    public synchronized void setDataSource(Uri uri) throws IllegalArgumentException, IllegalStateException
    {
        String scheme = uri.getScheme();
        String URLString;
        if (scheme == null || scheme.equals("file")) {
           URLString = uri.getPath();
        } else {
           URLString = uri.toString();
        }
        setDataSource(URLString);

    }

    @Override
    public synchronized void setDataSource(String URI_String) throws IllegalArgumentException,IllegalStateException
    {
    	if (URI_String == null)
           	throw new IllegalArgumentException("URI_String is not set in bundle.");

        if (URI_String.length() > 1000)
        	throw new IllegalArgumentException("URI_String is too long to handle.");

        mURL = URI_String;
        mBundle.putString("PlayerSettingKey.URI_String", URI_String);
	}

    @Override
    public synchronized void setDataSource(Bundle bundle) throws IllegalArgumentException, IllegalStateException
    {
        String URI_String = bundle.getString("PlayerSettingKey.URI_String");

        if (URI_String == null)
        	throw new IllegalArgumentException("URI_String is not set in bundle.");

        if (URI_String.length() > 1000)
        	throw new IllegalArgumentException("URI_String is too long to handle.");

        // just for Log
        Iterator<?> iter = bundle.keySet().iterator();
        while (iter.hasNext()) {

            String key = (String) iter.next();
            Object o = bundle.get(key);

            if (String.class.isInstance(o))
            {
            	String value = (String)o;
            	LOG(key + ":" + value);
            }
            else if (Integer.class.isInstance(o))
            {
            	Integer value = (Integer)o;
    			LOG(key + ":" + value);
            }
            else
            {
            	throw new IllegalArgumentException("The input bundle should contain only String/String or String/Int pairs");
            }
        }

        mBundle = bundle;

        // check some bundle
        mfreezeThreshold = mBundle.getInt("PlayerSettingKey.FreezeThreshold_Int", mfreezeThreshold);
        mNumAutoRetry = mBundle.getInt("PlayerSettingKey.NumAutoRetry_Int", 5);
        mAutoRetryWhenAudioFroze = mBundle.getBoolean("PlayerSettingKey.AutoRetryWhenAudioFroze_Boolean", true);
        mAutoRetryWhenVideoFroze = mBundle.getBoolean("PlayerSettingKey.AutoRetryWhenVideoFroze_Boolean", true);
        mAutoLimitBitrateWhenStartFailed = mBundle.getBoolean("PlayerSettingKey.AudiLimitBitrateWhenStartFailed_Boolean", true);
        mAutoRetryWhenFail_Boolean = mBundle.getBoolean("PlayerSettingKey.AutoRetryWhenFail_Boolean", true);
    }

    @Override
    public synchronized void prepareAsync() throws IllegalStateException
    {
    	LOG("prepareAsync " + mState);
        if (mState == State.STATE_IDLE) {
            mState = State.STATE_PREPARING;

        // A URI in the bundle takes priority over mURL. Otherwise mURL is written back into the
        // bundle, because nativeinit receives only the bundle.
        String newUrl = mBundle.getString("PlayerSettingKey.URI_String");

        if(newUrl != null) {
        	mURL = newUrl;
          } else {
          if (mURL == null) {
        		throw new IllegalArgumentException("URL is not set");
        	}
            mBundle.putString("PlayerSettingKey.URI_String", mURL);
          }
          // getInt returns the default -1 both when a key is missing and when it is stored as -1.
          // Either way the key is filled in: Bitrate_Int gets mBitrate (-1 before any switch),
          // PeakBitrate_Int gets 1900000 at first, and IsPDL_Int gets 0. retry writes both
          // bitrates before calling this, so its values are kept.
          int bitrate = mBundle.getInt("PlayerSettingKey.Bitrate_Int", -1);
          if (bitrate == -1)
          {
          	mBundle.putInt("PlayerSettingKey.Bitrate_Int", mBitrate);
          }
          bitrate = mBundle.getInt("PlayerSettingKey.PeakBitrate_Int", -1);
          if (bitrate == -1)
          {
          	mBundle.putInt("PlayerSettingKey.PeakBitrate_Int", mPeakBitrate);
          }
          bitrate = mBundle.getInt("PlayerSettingKey.IsPDL_Int", -1);
          if (bitrate == -1)
          {
          	mBundle.putInt("PlayerSettingKey.IsPDL_Int", 0);
          }

          LOG(mBundle.toString());
          // The current surface is sent again right before nativeinit. nativeinit receives mApp,
          // the weak reference that notify expects as its first argument.
          nativesetvideosurface();
    	  nativeinit(mApp,mBundle);
        }
    }

    @Override
    public synchronized int getVideoWidth()
    {
          return mClipWidth;
    }


    @Override
    public synchronized int getVideoHeight()
    {
        return mClipHeight;
    }

    @Override
    public synchronized int getVideoSarWidth()
    {
        return mClipSarWidth;
    }

    @Override
    public synchronized int getVideoSarHeight()
    {
        return mClipSarHeight;
    }

    @Override
    public synchronized boolean isPlaying()
    {
        return (mState == State.STATE_STARTED || mState == State.STATE_SEEKING);
    }

    @Override
    public synchronized int getCurrentPosition()
    {
            int i = -1;
            try {
                if (mState == State.STATE_IDLE || mState == State.STATE_PREPARING || mState == State.STATE_PREPARED) {
                i = 0;
            } else {
                i = nativegetposition();
             }
        } catch (Exception e) {
            e.printStackTrace();
            LOG("Error getting current position");
        }
        return i;
    }

    @Override
    public synchronized int getDuration()
    {
        return mDuration;
    }

	@Override
	public synchronized int getAudioSessionId()
	{
		return mAudioSessionId;
    }

	@Override
	public TrackInfo[] getTrackInformation()
      {
        return mTrackInfo;
      }

	@Override
    public synchronized void setLooping(boolean looping)
    {
    	mLoopMode = looping;
    }

    @Override
    public synchronized boolean isLooping()
    {
    	return mLoopMode;
    }

    @Override
    public synchronized void setOnPreparedListener(PlayerInterface.OnPreparedListener listener)
    {
        mOnPreparedListener = listener;
    }

	@Override
    public synchronized void setOnCompletionListener(PlayerInterface.OnCompletionListener listener)
    {
        mOnCompletionListener = listener;
    }

	@Override
    public synchronized void setOnBufferingUpdateListener(PlayerInterface.OnBufferingUpdateListener listener)
    {
        mOnBufferingUpdateListener = listener;
    }

	@Override
    public synchronized void setOnSeekCompleteListener(PlayerInterface.OnSeekCompleteListener listener)
    {
        mOnSeekCompleteListener = listener;
    }

	@Override
    public synchronized void setOnVideoSizeChangedListener(PlayerInterface.OnVideoSizeChangedListener listener)
    {
        mOnVideoSizeChangedListener = listener;
    }

	@Override
    public synchronized void setOnTextMediaDataListener(PlayerInterface.OnTextMediaDataListener listener)
    {
        mOnTextMediaDataListener = listener;
    }

	@Override
    public synchronized void setOnErrorListener(PlayerInterface.OnErrorListener listener)
    {
        mOnErrorListener = listener;
    }

	@Override
    public synchronized void setOnInfoListener(PlayerInterface.OnInfoListener listener)
    {
        mOnInfoListener = listener;
    }

    // parses the track list sent by the native player
    private void processTrackInfo(byte[] trackInfoArray) throws IllegalArgumentException
    {
        LOG("Processing track info");
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(trackInfoArray, 0, trackInfoArray.length);
        parcel.setDataPosition(0);
        if (parcel.dataAvail() == 0)
            throw new IllegalArgumentException("No data in parcel");

        int numTracks = parcel.readInt();
        if (numTracks > 0) {
            LOG("Received " + numTracks + " tracks");
            mTrackInfo = new TrackInfo[numTracks];
            for (int i = 0; i < numTracks; i++) {
                TrackInfo track = new TrackInfo();
                track.mTrackType = parcel.readInt();
                track.mTrackId = parcel.readInt();
                track.mSelected = (parcel.readInt() != 0);

                int encodingType = parcel.readInt();
                String textEncoding;
                if (encodingType == 0) {
                    textEncoding = "UTF8";
                } else if (encodingType == 1) {
                    textEncoding = "UTF-16";
                } else {
                    throw new IllegalArgumentException("Illegal string encoding");
                }

                // skip the next field, the byte array carries its own length
                parcel.readInt();
                byte[] byteArray = parcel.createByteArray();
                try {
                    ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
                    InputStreamReader isr = new InputStreamReader(bis, textEncoding);
                    Reader in = new BufferedReader(isr);
                    StringBuffer stBuffer = new StringBuffer();
                    int ch;
                    // Reads one char at a time until the end of the stream, so the language string
                    // is the whole decoded byte array.
                    while ((ch = in.read()) > -1) {
                        stBuffer.append((char) ch);
                    }
                    in.close();
                    track.mLanguage = stBuffer.toString();
                } catch (Exception e) {
                    LOG("Error reading language string");
                    // On a decoding error, parsing stops. mTrackInfo keeps only the entries read
                    // before this one.
                    TrackInfo[] parsed = new TrackInfo[i];
                    System.arraycopy(mTrackInfo, 0, parsed, 0, i);
                    mTrackInfo = parsed;
                    return;
                }
                mTrackInfo[i] = track;
            }

            for (int j = 0; j < mTrackInfo.length; j++) {
                LOG("Track Info: Type:" + mTrackInfo[j].mTrackType + ", Id:" + mTrackInfo[j].mTrackId
                        + ", Selected:" + mTrackInfo[j].mSelected + ", lang:" + mTrackInfo[j].mLanguage);
            }
        }
    }

    private PVPCSPlayer() throws InstantiationException
    {
        if (!mLibLoaded)
        {
            throw new InstantiationException("Your device is not supported.");
        }

        mApp = new WeakReference<PVPCSPlayer>(this);
        mState = State.STATE_IDLE;
        mBundle = new Bundle();

        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
    }

    private PVPCSPlayer(Context context,Activity activity ) throws InstantiationException
    {
    	this();
        mContext = context;
        mActivity = activity;
    }

    private static boolean loadNativeLibrary()
    {
        LOG("SDK_VERSION = 10");
        LOG("BUILD_VERSION = FSP_1.546.0.0_RC.3580948.BOM14");
        LOG("Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT);

        try
        {
        	if (Build.VERSION.SDK_INT == 7) {        		
        		// load agnostic libs first
                try {
    				// The four codec libraries share one try block. If one fails to load, the rest
    				// of the block is skipped, a warning is logged, and loading continues with the
    				// core library.
    				LOG("try to load libavutil_v7.so");
    				System.loadLibrary("avutil_v7");
    				LOG("loaded libavutil_v7.so");

    				LOG("try to load libavcodec_v7.so");
    				System.loadLibrary("avcodec_v7");
    				LOG("loaded libavcodec_v7.so");

    				LOG("try to load libavutil_v6.so");
    				System.loadLibrary("avutil_v6");
    				LOG("loaded libavutil_v6.so");

    				LOG("try to load libavcodec_v6.so");
    				System.loadLibrary("avcodec_v6");
    				LOG("loaded libavcodec_v6.so");
    		    } catch ( java.lang.UnsatisfiedLinkError e) {
    			LOG("WARNING: " + e.getMessage());
    		}

            LOG("try to load libpvpcsplayer.so for v2.1");
            System.loadLibrary("pvpcsplayer");
            LOG("loaded libpvpcsplayer.so");

            // load adaptors
            LOG("try to load libpvpcsplayer_adaptor7.so for v2.1");
            System.loadLibrary("pvpcsplayer_adaptor7");
            LOG("loaded libpvpcsplayer_adaptor7.so");
            System.loadLibrary("ui");
            LOG("loaded libui.so");

        		
        	} else if (Build.VERSION.SDK_INT == 8) {
        		try {
        			LOG("try to load libavutil_v7.so");
        			System.loadLibrary("avutil_v7");
        			LOG("loaded libavutil_v7.so");

        			LOG("try to load libavcodec_v7.so");
        			System.loadLibrary("avcodec_v7");
        			LOG("loaded libavcodec_v7.so");

        			LOG("try to load libavutil_v6.so");
        			System.loadLibrary("avutil_v6");
        			LOG("loaded libavutil_v6.so");

        			LOG("try to load libavcodec_v6.so");
        			System.loadLibrary("avcodec_v6");
        			LOG("loaded libavcodec_v6.so");
        		} catch (java.lang.UnsatisfiedLinkError e) {
        			LOG("WARNING: " + e.getMessage());
        		}

                LOG("try to load libpvpcsplayer.so for v2.2");
                System.loadLibrary("pvpcsplayer");
                LOG("loaded libpvpcsplayer.so");

                // load adaptors
                LOG("try to load libpvpcsplayer_adaptor8.so for v2.2");
                System.loadLibrary("pvpcsplayer_adaptor8");
                LOG("loaded libpvpcsplayer_adaptor8.so");
        		System.loadLibrary("surfaceflinger_client");
        		LOG("loaded libsurfaceflinger_client.so");

        	} else if (Build.VERSION.SDK_INT == 9 || Build.VERSION.SDK_INT == 10) {
        		try {
        			LOG("try to load libavutil_v7.so");
        			System.loadLibrary("avutil_v7");
        			LOG("loaded libavutil_v7.so");

        			LOG("try to load libavcodec_v7.so");
        			System.loadLibrary("avcodec_v7");
        			LOG("loaded libavcodec_v7.so");

        			LOG("try to load libavutil_v6.so");
        			System.loadLibrary("avutil_v6");
        			LOG("loaded libavutil_v6.so");

        			LOG("try to load libavcodec_v6.so");
        			System.loadLibrary("avcodec_v6");
        			LOG("loaded libavcodec_v6.so");
        		} catch (java.lang.UnsatisfiedLinkError e) {
        			LOG("WARNING: " + e.getMessage());
        		}

                LOG("try to load libpvpcsplayer.so for v2.3");
                System.loadLibrary("pvpcsplayer");
                LOG("loaded libpvpcsplayer.so");

                // load adaptors
                LOG("try to load libpvpcsplayer_adaptor10.so for v2.3");
                System.loadLibrary("pvpcsplayer_adaptor10");
                LOG("loaded libpvpcsplayer_adaptor10.so");

        		System.loadLibrary("surfaceflinger_client");
        		LOG("loaded libsurfaceflinger_client.so");
        		// These two adaptors are optional on SDK 9 and 10. If they fail, a warning is
        		// logged and the load still succeeds.
        		try {
        			System.loadLibrary("pv_i_x_c_ad10");
        			LOG("loaded libpv_i_x_c_ad10.so");
        			System.loadLibrary("pv_i_x_t_ad10");
        			LOG("loaded libpv_i_x_t_ad10.so");
        		} catch (java.lang.UnsatisfiedLinkError ule) {
        			LOG("WARNING: Failed to load iomx adaptors for SDK 10");
        		}

        	} else if (Build.VERSION.SDK_INT == 11 || Build.VERSION.SDK_INT == 12 || Build.VERSION.SDK_INT == 13) {    // 3.x SDK
                try {
    			    LOG("try to load libavutil_v7.so");
    			    System.loadLibrary("avutil_v7");
    			    LOG("loaded libavutil_v7.so");

    			    LOG("try to load libavcodec_v7.so");
    			    System.loadLibrary("avcodec_v7");
    			    LOG("loaded libavcodec_v7.so");

    			    LOG("try to load libavutil_v6.so");
    			    System.loadLibrary("avutil_v6");
    			    LOG("loaded libavutil_v6.so");

    			    LOG("try to load libavcodec_v6.so");
    			    System.loadLibrary("avcodec_v6");
    			    LOG("loaded libavcodec_v6.so");
                } catch (java.lang.UnsatisfiedLinkError e) {
    			    LOG("WARNING: " + e.getMessage());
    		    }
        		LOG("try to load libpvpcsplayer.so for v3.x");
        		System.loadLibrary("pvpcsplayer");
        		LOG("loaded libpvpcsplayer.so");

        		LOG("try to load libpvpcsplayer_adaptor12.so for v3.x");
        		System.loadLibrary("pvpcsplayer_adaptor12");
        		LOG("loaded libpvpcsplayer_adaptor12.so");
        		System.loadLibrary("surfaceflinger_client");
        		LOG("loaded libsurfaceflinger_client.so");

        	} else if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {    // 4x SDK
                try {
    			    LOG("try to load libavutil_v7.so");
    			    System.loadLibrary("avutil_v7");
    			    LOG("loaded libavutil_v7.so");

    			    LOG("try to load libavcodec_v7.so");
    			    System.loadLibrary("avcodec_v7");
    			    LOG("loaded libavcodec_v7.so");

    			    LOG("try to load libavutil_v6.so");
    			    System.loadLibrary("avutil_v6");
    			    LOG("loaded libavutil_v6.so");

    			    LOG("try to load libavcodec_v6.so");
    			    System.loadLibrary("avcodec_v6");
    			    LOG("loaded libavcodec_v6.so");
                } catch (java.lang.UnsatisfiedLinkError e) {
    			    LOG("WARNING: " + e.getMessage());
    		    }
        		LOG("try to load libpvpcsplayer.so for v4.0");
        		System.loadLibrary("pvpcsplayer");
        		LOG("loaded libpvpcsplayer.so");

        		LOG("try to load libpvpcsplayer_adaptor15.so for v4.0");
        		System.loadLibrary("pvpcsplayer_adaptor15");

        		
		        LOG("loaded libpvpcsplayer_adaptor15.so");
        		System.loadLibrary("gui");
        		LOG("loaded libgui.so");
        		// This library is optional; if it fails, only a warning is logged.
        		try{
        			LOG("try to load libpvicsplayer.so");
        			System.loadLibrary("pvicsplayer");
        			LOG("loaded libpvicsplayer.so");
                } catch ( java.lang.UnsatisfiedLinkError e) {
                    LOG("WARNING: " + e.getMessage());
                }

            }else if (Build.VERSION.SDK_INT > 15 && Build.VERSION.SDK_INT < 18){
                try {
                    LOG("try to load libavutil_v7.so");
                    System.loadLibrary("avutil_v7");
                    LOG("loaded libavutil_v7.so");

                    LOG("try to load libavcodec_v7.so");
                    System.loadLibrary("avcodec_v7");
                    LOG("loaded libavcodec_v7.so");

                    LOG("try to load libavutil_v6.so");
                    System.loadLibrary("avutil_v6");
                    LOG("loaded libavutil_v6.so");

                    LOG("try to load libavcodec_v6.so");
                    System.loadLibrary("avcodec_v6");
                    LOG("loaded libavcodec_v6.so");
                } catch (java.lang.UnsatisfiedLinkError e) {
                    LOG("WARNING: " + e.getMessage());
                }
                LOG("try to load libpvpcsplayer.so for v3.0");
                System.loadLibrary("pvpcsplayer");
                LOG("loaded libpvpcsplayer.so");

                LOG("try to load libpvpcsplayer_adaptor15.so for over v4.0");
                System.loadLibrary("pvpcsplayer_adaptor15");
                LOG("loaded libpvpcsplayer_adaptor15.so");

                System.loadLibrary("gui");
                LOG("loaded libgui.so");
                try{
                    LOG("try to load libpvicsplayer.so");
                    System.loadLibrary("pvicsplayer");
                    LOG("loaded libpvicsplayer.so");
                } catch ( java.lang.UnsatisfiedLinkError e) {
                    LOG("WARNING: " + e.getMessage());
                }

            }else  if (Build.VERSION.SDK_INT >= 18){

                try {
                    LOG("try to load libavutil_v7.so");
                    System.loadLibrary("avutil_v7");
                    LOG("loaded libavutil_v7.so");

                    LOG("try to load libavcodec_v7.so");
                    System.loadLibrary("avcodec_v7");
                    LOG("loaded libavcodec_v7.so");

                    LOG("try to load libavutil_v6.so");
                    System.loadLibrary("avutil_v6");
                    LOG("loaded libavutil_v6.so");

                    LOG("try to load libavcodec_v6.so");
                    System.loadLibrary("avcodec_v6");
                    LOG("loaded libavcodec_v6.so");
                } catch (java.lang.UnsatisfiedLinkError e) {
                    LOG("WARNING: " + e.getMessage());
                }

                LOG("try to load libpvpcsplayer.so for v4.3");
                System.loadLibrary("pvpcsplayer");
                LOG("loaded libpvpcsplayer.so");

                LOG("try to load libpvpcsplayer_adaptor18.so for over v4.3");
                System.loadLibrary("pvpcsplayer_adaptor18");
                LOG("loaded libpvpcsplayer_adaptor18.so");

                System.loadLibrary("gui");
                LOG("loaded libgui.so");
                try{
                    LOG("try to load libpvicsplayer.so");
                    System.loadLibrary("pvicsplayer");
                    LOG("loaded libpvicsplayer.so");
                } catch ( java.lang.UnsatisfiedLinkError e) {
                    LOG("WARNING: " + e.getMessage());
                }
            }
            else  if (Build.VERSION.SDK_INT < 18){
                    // This is reached only for SDK levels below 7. The AndroidException is caught
                    // below, so the method returns false.
                    throw new AndroidException("exception: SDK VERSION NOT MATCH");
            }
            
            return true;
		}
		catch (UnsatisfiedLinkError ule) {
            LOG("WARNING: Could not load the required native library:" + ule);
            return false;
        }
		catch (AndroidException ae) {
            LOG("WARNING: " + ae);
            return false;
        }
    }

    static private void LOG(String log)
    {
    	Boolean mDebugLog = true;
    	if (mDebugLog) {
   		Log.i("PVPCSPlayer", log);
    	}
    }

    // called by the native player
    private static void notify(Object arg, int event, int val1, int val2, int val3, int val4, Object bytes)
    {
    	LOG("notify msg="+event+"val1="+val1+"val2="+val2+"val3="+val3+"val4="+val4);
        PVPCSPlayer p = (PVPCSPlayer)((WeakReference) arg).get();
        if (p == null) {
            LOG("Null object");
            return;
        }
        boolean sar_msg = false;
        if (p.mEventHandler != null) {
            Message m= p.mEventHandler.obtainMessage(event, val1, val2, bytes);
            // a video size event is followed by the SAR values in val3/val4
            if (m.what == VIDEO_SIZE_EVENT)
            {
            	sar_msg = true;
            }

            p.mEventHandler.sendMessage(m);
            if(sar_msg == true){
            	Message m_sar = p.mEventHandler.obtainMessage(SAR_VIDEO_SIZE_EVENT,val3,val4);
            	p.mEventHandler.sendMessage(m_sar);
            }
        }
    }

    /**
     * Sets mFatalErrorDetected and returns true only when HDMI is plugged and mPlayItemIsDTCP is
     * set. Otherwise it changes nothing.
     */
    private boolean HDMISecurityCheck() {
		LOG("HDMISecurityCheck hdmi="+mHDMIPlugged+" dtcp="+ mPlayItemIsDTCP);
		if (mHDMIPlugged && mPlayItemIsDTCP) {
			mFatalErrorDetected = true;
			return true;
		}
		return false;
	}


    private class HDMIBroadcastReceiver extends BroadcastReceiver {
        /**
         * A missing "state" extra defaults to 0, which counts as unplugged. The native side is
         * told the resulting HDMI status on every matching broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			LOG("HDMIBroadcastReceiver: action received is = "+action);

            if (action.compareTo(HDMI_INTENT) == 0) {
				int HeadSetState = intent.getIntExtra("state", 0);
				String HeadSetName = intent.getStringExtra("name");
				LOG("HDMIBroadcastReceiver onReceive: state="+HeadSetState+" name="+HeadSetName);
				if (1 == HeadSetState) {
					LOG("HDMIBroadcastReceiver HDMI cable is plugged");
					mHDMIPlugged = true; // Check if we are playing premium content
					                    // the below call will set the fatal error
					                    // appropriately
					HDMISecurityCheck();
				} else {
					LOG("HDMIBroadcastReceiver HDMI cable is un-plugged");
					mHDMIPlugged = false;
				}

				nativeupdatemirroringconnectionstatus(HDMI,mHDMIPlugged);
			}
        }
    }

	private class WifiP2PBroadcastReceiver extends BroadcastReceiver {
		private final static String WifiP2PExtraNetworkInfo = "networkInfo";
		private final static String WifiP2PType = "WIFI_P2P";
		private boolean mWifiP2PConnected;

		@Override
		public void onReceive(Context context, Intent intent) {
			if(null != intent){
				LOG("onReceive, intent="+intent.toString());
				final String action = intent.getAction();
				if(WifiP2PConnectionStateChangeAction.equals(action)){
					LOG("onReceive, WifiP2PConnectionStateChangeAction");
					/*
					 *  Broadcast intent action indicating that the state of Wi-Fi P2P
					 * connectivity has changed. One extra provides this state as a Parcelable
					 * NetworkInfo object.
					 */
					final NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2PExtraNetworkInfo);
					mWifiP2PConnected = false;
					if(null != networkInfo){
						LOG("onReceive, WifiP2PConnectionStateChangeAction, networkInfo:"+networkInfo.toString());
						if(WifiP2PType.equals(networkInfo.getTypeName()) && networkInfo.isConnectedOrConnecting()){
							mWifiP2PConnected = true;
						}
						nativeupdatemirroringconnectionstatus(MIRACAST,mWifiP2PConnected);
					}
				}
			}
		}

	};


	// takes care of handling messages
    private class EventHandler extends Handler
    {
        /**
         * This is the player passed to every listener callback. The handler also reads and writes
         * the outer player's fields directly.
         */
        private PVPCSPlayer mMediaPlayer;

        public EventHandler(PVPCSPlayer Player, Looper looper)
        {
            super(looper);
            mMediaPlayer = Player;
            LOG("EventHandler ctor");
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case TRACKINFO_EVENT:
                    // A zero arg1 turns off retry on audio freezes, and a zero arg2 turns off
                    // retry on video freezes. Only setDataSource(Bundle) turns them back on.
                    if(msg.arg1 == 0) {
                        mAutoRetryWhenAudioFroze = false;
                    }
                    if(msg.arg2 == 0) {
                        mAutoRetryWhenVideoFroze = false;
					}
                    return;

                case INIT_COMPLETED_EVENT:
                {
                	LOG("INIT_COMPLETED_EVENT");
                    // Acts only while preparing. There are three paths. A normal prepare reports
                    // onPrepared. A retry or loop restart before onPrepared was delivered reports
                    // it now. A retry after onPrepared was delivered calls start, then pause again
                    // if the error arrived while paused, and a failed start posts PLAYBACK_ERROR,
                    // which can start another retry.
                    if (mState == State.STATE_PREPARING) {
                        mState = State.STATE_PREPARED;
                        if(mRetryPrepare){
                        	mRetryPrepare = false;
                        	if(!mOnPrepareSent)
                        		{
                        			mOnPrepareSent = true;
						  mOnPreparedListener.onPrepared(mMediaPlayer,mSwRendererNeeded);
                        		}
                        	// playback already started before the retry
                        	else
                        	{
                        		try {
							start();
							if(mErrInPause)
							{
								pause();
								mErrInPause = false;
							}
                        		} catch (IllegalStateException e) {
                                     e.printStackTrace();
                            SendMessage(PLAYBACK_ERROR);
                        		}
                        	}
                        }
                        else if(mOnPreparedListener != null) {
                              mOnPrepareSent = true;

						  mOnPreparedListener.onPrepared(mMediaPlayer,
							  mSwRendererNeeded);
                        }
                    }
                    return;
                }
                case INIT_FAILED_EVENT:
                {
                    // Error code 3 with the native detail in arg1 is reported only when the player
                    // is not idle and retry declines.
                    if (mState != State.STATE_IDLE) {
					if (!retry()) {
                        if (mOnErrorListener != null)
                            mOnErrorListener.onError(mMediaPlayer, 3, msg.arg1);

                    }
                }
                    return;
                }
                case DURATION_EVENT:
                {
                	LOG("DURATION_EVENT");
                    // Once a nonzero duration arrives, retry stops re-preparing, and seekto uses
                    // it as the upper limit.
                    mDuration = msg.arg1;
                    return;
                }
                case PROGRESS_EVENT:
                {
                	LOG("PROGRESS_EVENT " + msg.arg1);
                    mPosition = msg.arg1;
                    return;
                }
                case VIDEO_SIZE_EVENT:
                {
                    LOG("VideoSize: width=" + msg.arg1+ ", height=" + msg.arg2);
                    mClipWidth = msg.arg1;
                    mClipHeight = msg.arg2;
                    return;
                }
                case PLAYBACK_COMPLETE_EVENT:
                {
                    LOG("PLAYBACK_COMPLETE_EVENT, mLoopMode=" + mLoopMode + " mSeekDisabled=" + mSeekDisabled);
                    // In loop mode the info listener gets code 7, then the clip is reset and
                    // prepared again. mRetryPrepare and mOnPrepareSent are both set, so
                    // INIT_COMPLETED_EVENT calls start instead of reporting onPrepared.
                    if (mLoopMode) {
                        if (mOnInfoListener != null)
                            mOnInfoListener.onInfo(mMediaPlayer, 7, 0);
                        // prepare the clip again to play it from the beginning
                        reset();
                        mRetryPrepare = true;
                        mOnPrepareSent = true;
                        prepareAsync();
                        return;
                    }
                    // With a completion listener, the player is paused first; a failed pause is
                    // ignored, and the listener still runs. Without a completion listener, the
                    // player is reset.
                    if (mOnCompletionListener != null) {
                        try {
                            pause();
                        } catch (IllegalStateException e) {
                            LOG("IllegalStateException while pausing on PLAYBACK_COMPLETE_EVENT, continuing anyway ...");
                        }
                        mOnCompletionListener.onCompletion(mMediaPlayer);
                        return;
                    }
                    reset();
                    return;
                }
                case SAR_VIDEO_SIZE_EVENT:
                {
                   LOG("VideoSize: mClipSarWidth=" + msg.arg1+ ", mClipSarHeight=" + msg.arg2);
                    // The size listener gets the width and height from the VIDEO_SIZE_EVENT just
                    // before, together with this SAR pair.
                    mClipSarWidth = msg.arg1;
                    mClipSarHeight = msg.arg2;

                    if (mOnVideoSizeChangedListener != null)
                        mOnVideoSizeChangedListener.onVideoSizeChanged(mMediaPlayer, mClipWidth,mClipHeight,mClipSarWidth, mClipSarHeight);
                    return;
                }
                case AUDIO_PROGRESS_EVENT:
                {
                    // Any audio progress restarts the audio freeze count.
                    mAudioUpdate = 0;

                    mAudioProgress = msg.arg1;

		   return;

                }
                case VIDEO_PROGRESS_EVENT:
                {
                    mVideoUpdate = 0;

                    mVideoProgress = msg.arg1;
                    // Video progress also sets the retry counter back to 0, so a stream that plays
                    // again between failures gets a full set of retries.
                    mResetCounter = 0;
		    			return;
                }
                case SEEK_COMPLETED_EVENT:
                {
                	LOG("SEEK_COMPLETED_EVENT");
                    // A seek issued while playing returns to started. A seek issued while paused
                    // returns to paused, unless arg1 is -1. The seek listener runs in every state,
                    // including when the state did not change.
                    if (mState == State.STATE_SEEKING) {
                        mState = State.STATE_STARTED;
                        LOG("Playback started successfully");
                    } else if (mState == State.STATE_SEEKING_PAUSED) {
                        if (msg.arg1 == -1) //Playback was resumed quickly and seek needs to restart playback
                        {
                            mState = State.STATE_STARTED;
                            LOG("Playback started successfully");
                        } else {
                            mState = State.STATE_PAUSED;
                        }
                    }
                        if (mOnSeekCompleteListener != null)
                            mOnSeekCompleteListener.onSeekComplete(mMediaPlayer);
                    return;
                }
                case SEEK_FAILED_EVENT:
                {
                    // Handle as a seek operation error.
            if (mState != State.STATE_IDLE) {
					if (!retry()) {
                        if (mOnErrorListener != null)
                            mOnErrorListener.onError(mMediaPlayer, 4, msg.arg1);
                    }
                }
                return;
            }

                		case BITSTREAM_SWITCHED_EVENT:
                		{
                                LOG("bss to bitrate " + msg.arg1);
                    // Info code 2 carries the new bitrate divided by 1000, so 1500000 is reported
                    // as 1500. Both progress values go back to -1, so CHECK_LIVE treats the new
                    // stream as having shown no video yet.
                    mBitrate = msg.arg1;
                    if(mOnInfoListener != null){
                        mOnInfoListener.onInfo(mMediaPlayer, 2, mBitrate/1000);
                    }

                    mVideoProgress = -1;
					mAudioProgress = -1;
                    return;

			                    }


                case UNDERFLOW_EVENT:
                {
                    // Marks the start of rebuffering; CHECK_LIVE stops counting ticks until
                    // DATAREADY_EVENT arrives.
                    mUnderflow = true;
                    return;
                }

                case DATAREADY_EVENT:
                {
                    mUnderflow = false;
                    return;
                }

                case VIDEO_PROFILE_TOO_HIGH_EVENT:
                	// With mBitrate at 1500000, the peak becomes 1499999 and info code 3 reports
                	// 1499 after integer division. The retry that follows copies this peak into
                	// the bundle for the next prepare.
                	if(mAutoLimitBitrateWhenStartFailed)
                	{
		            mPeakBitrate = mBitrate-1;
		            if(mOnInfoListener != null){
				mOnInfoListener.onInfo(mMediaPlayer, 3, mPeakBitrate/1000);
		            }
                	}
            if (mState != State.STATE_IDLE) {
					if (!retry()) {
                        if (mOnErrorListener != null)
                            mOnErrorListener.onError(mMediaPlayer, 3, msg.arg1);
                    }
                }
                    return;

                case PLAYBACK_ERROR:
                {
            // Error code 5 is reported only when the player is not idle and retry declines.
            // CHECK_LIVE and a failed restart after a retry also post this event.
            if (mState != State.STATE_IDLE) {
					if (!retry()) {
                        if (mOnErrorListener != null)
                            mOnErrorListener.onError(mMediaPlayer, 5, msg.arg1);
                    }
                }
                        return;
    				}
                case SW_RENDERER_NEEDED:
                {
                	// This value is passed to the next onPrepared call. It is never cleared.
                	mSwRendererNeeded = true;
                    return;
                }

                case OVERFLOW_EVENT:
                	// Info code 4, with no extra value.
                	if (mOnInfoListener != null)
                		mOnInfoListener.onInfo(mMediaPlayer, 4, 0);
                    return;
                case POORLY_INTERLEAVED_CONTENT_EVENT:
                {
                	LOG("Content Poorly Interleaved");
                	// Info code 5, with no extra value.
                	if (mOnInfoListener != null)
                		mOnInfoListener.onInfo(mMediaPlayer,5,0);
                	return;
                }
                case SEEK_DISABLED:
                {
                	LOG("JAVA SEEK DISABLED");
                	// From here on, seekto rejects non-negative positions. The info listener gets
                	// code 6.
                	mSeekDisabled = true;
                	if (mOnInfoListener != null)
                		mOnInfoListener.onInfo(mMediaPlayer,6,0);

                	return;
                }
		case TEXT_MEDIA_DATA:
                {
                	// Anything other than a byte array is ignored. If parsing fails, the event is
                	// logged and dropped, and the listener is not called.
                	if (msg.obj == null || !(msg.obj instanceof byte[])) {
                		return;
                	}

                	LOG("Received text media");

			try {
				PVPCSTextMediaData textMediaData = new PVPCSTextMediaData((byte[])msg.obj);
                		LOG("TextMediaData: mStartTime:" +textMediaData.getStartTime()+ " mEndTime:" + textMediaData.getEndTime()+ " mTextMediaType: "+ textMediaData.getTextMediaType());
                		if (mOnTextMediaDataListener != null)
                			mOnTextMediaDataListener.onTextMediaData(mMediaPlayer, textMediaData);
			}
			catch (IllegalArgumentException e) {
				LOG("Error parsing text media");
				return;
	}
                	return;
		}
		case SETRATE_OK:
                {
			// Info code 8, with the rate reported in arg1.
			if (mOnInfoListener != null)
                        	mOnInfoListener.onInfo(mMediaPlayer, 8,msg.arg1);
                        	return;
            	}
		case SETRATE_DENIED:
		{
			// setRate posts this itself when the state does not allow a rate change. The stored
			// rate goes back to normal, which turns freeze detection back on, and info code 9
			// carries the rejected rate.
			mPlaybackRateInMilliPercent = NORMAL_PLAYBACK_RATE_MILLIPERCENT;
			if (mOnInfoListener != null)
				mOnInfoListener.onInfo(mMediaPlayer, 9,msg.arg1);
			return;
		}
		case TRACK_INFO_DATA:
		{
                	// Anything other than a byte array is ignored. If parsing fails, mTrackInfo
                	// keeps whatever processTrackInfo had already set.
                	if (msg.obj == null || !(msg.obj instanceof byte[])) {
                	    return;
                	}

			LOG("Received track data");

			try {
				processTrackInfo((byte[])msg.obj);
			}
			catch (IllegalArgumentException e) {
				LOG("Error parsing text media");
				return;
	}
                        return;
            	}

	case PARENTAL_RATING_CHANGED_EVENT:
	{
            		// Info code 10, with the native value from arg1.
            		LOG("Parental Rating Changed");
            		if (mOnInfoListener != null)
                		mOnInfoListener.onInfo(mMediaPlayer, 10,msg.arg1);
        return;
		}

                case DO_SEEK:
                {
                    // The seek runs only if arg1 still equals mSeekTarget. A message whose target
                    // was replaced, or already sent by start, finds a different value (such as -1)
                    // and is ignored. In other states the native seek is still sent, but the state
                    // stays as it is.
                    if(mSeekTarget == msg.arg1) {
            			if (mState == State.STATE_STARTED) {
            				mState = State.STATE_SEEKING;
            			} else if (mState == State.STATE_PAUSED) {
            				mState = State.STATE_SEEKING_PAUSED;
            				LOG("DO_SEEK STATE_SEEKING_PAUSED");
            			}
                		mSeekTarget = -1;
                        nativeseek(msg.arg1);
                	}
                	return;
                }
                case CHECK_LIVE:
                {
                    // Ticks are counted only while playing at normal rate and not rebuffering. The
                    // counters are not cleared when an error is posted, so a stalled stream posts
                    // an error on every tick until progress arrives or a reset clears them.
                    if(mState == State.STATE_STARTED && !mUnderflow && mPlaybackRateInMilliPercent == NORMAL_PLAYBACK_RATE_MILLIPERCENT) {

                        // Check audio
                        mAudioUpdate++;
		       if(mAudioUpdate > mfreezeThreshold && mAutoRetryWhenAudioFroze) {
    			    SendMessage(PLAYBACK_ERROR);
			}

                        // Check Video
                        mVideoUpdate++;
		        // A video freeze with no video progress since the last reset or bitstream switch
		        // is treated as a profile that is too high, which lowers the peak bitrate before
		        // retrying. A freeze after video had been playing is a plain playback error.
		        if(mVideoUpdate > mfreezeThreshold && mAutoRetryWhenVideoFroze){
                        if(mVideoProgress == -1)
                        {
                            // no video progress since the beginning
		            SendMessage(VIDEO_PROFILE_TOO_HIGH_EVENT);
                        } else {
			    	    SendMessage(PLAYBACK_ERROR);
                        }
		}
    		}
    		// The loop keeps running while paused or seeking, without counting. Removing any
    		// queued CHECK_LIVE first keeps a single tick pending; reset removes it and sets the
    		// state to idle, which ends the loop.
    		if (mState != State.STATE_IDLE) {
                mEventHandler.removeMessages(CHECK_LIVE);
                mEventHandler.sendMessageDelayed(mEventHandler.obtainMessage(CHECK_LIVE), 1000);
    		}
    		return;

		}
                case SCREEN_CAPTURE_ERROR:
                {
                    // Error code 6, with the native detail in arg1.
                    if (mOnErrorListener != null)
                        mOnErrorListener.onError(mMediaPlayer, 6, msg.arg1);

                        return;
                }

                case ERROR_MIRRORING_DETECTED:
                {
                    // Error code 7, with the native detail in arg1.
                    if (mOnErrorListener != null)
                        mOnErrorListener.onError(mMediaPlayer, 7, msg.arg1);

                        return;
                }

                case ERROR_CONTEXT_ACTIVITY_REQUIRED:
                {
                    // Error code 8, with the native detail in arg1.
                    if (mOnErrorListener != null)
                        mOnErrorListener.onError(mMediaPlayer, 8, msg.arg1);

                        return;
                }

                case LICENSE_FATAL_ERROR_EVENT:
                    // The player is reset before error code 2 is reported, so the listener sees an
                    // idle player. The extra value is the event id itself.
                    reset();
                    if (mOnErrorListener != null)
                        mOnErrorListener.onError(mMediaPlayer, 2, msg.what);
                    return;
                default:
                    // Unknown event ids are logged and ignored.
                    LOG("Unknown Event!");
                    return;
            }
        }

        /**
         * Re-prepares only when auto-retry is on and no duration has arrived yet. mOnPrepareSent
         * is kept across reset so INIT_COMPLETED_EVENT chooses the right path. With mNumAutoRetry
         * at 5, failures 1 to 5 re-prepare. The sixth clears queued error events, sets the counter
         * back to 0 and returns false so the caller reports the error. The reset also unregisters
         * the receivers; the start that follows registers them again.
         */
        private boolean retry()
      {
                boolean retry = false;
            if(mAutoRetryWhenFail_Boolean && mDuration == 0)
            {
                    try
                    {
                            if (mState == State.STATE_PAUSED)
                            {
                                    mErrInPause = true;
                            }
                            boolean preparedSentBkup = mOnPrepareSent;
                    reset();
                            mOnPrepareSent = preparedSentBkup;
                    mResetCounter ++;
                    if(mResetCounter > mNumAutoRetry) {
                        mEventHandler.removeMessages(VIDEO_PROFILE_TOO_HIGH_EVENT);
                        mEventHandler.removeMessages(SEEK_FAILED_EVENT);
                        mEventHandler.removeMessages(PLAYBACK_ERROR);
		        mResetCounter = 0;
                        LOG("Reset "+mNumAutoRetry+" times, gave up");
                    } else {
                        // The current and peak bitrates go into the bundle before prepareAsync.
                        // prepareAsync then finds them set and keeps them, so the re-prepare uses
                        // any lowered peak.
                        mBundle.putInt("PlayerSettingKey.Bitrate_Int", mBitrate);
                        mBundle.putInt("PlayerSettingKey.PeakBitrate_Int", mPeakBitrate);
                        mRetryPrepare = true;
					    prepareAsync();
                        retry = true;
					}
                 } catch (IllegalStateException ise) {
                            ise.printStackTrace();
                 }
            }
                        return retry;
		}
	}


    /**
     * Takes HDMI or MIRACAST and whether that connection is currently up.
     */
    private native void nativeupdatemirroringconnectionstatus(int mconnectiontype,boolean mIsMirrorOn);
    /**
     * Takes the rate in thousandths of a percent. setRate calls it only in the prepared, started
     * or paused state.
     */
    private native void nativesetrate(int mPlaybackRateInMilliPercent);
    private native int  nativegetposition();
    /**
     * Takes the weak reference that notify later receives, plus the settings bundle filled in by
     * prepareAsync.
     */
    private native void nativeinit(Object app, Bundle bundle);
    private native void nativestart();
    private native void nativepauseresume(boolean paused);
    private native void nativereset();
    /**
     * Takes a position in the same units as mDuration. It is called from DO_SEEK, or directly from
     * start when a seek was still waiting while paused.
     */
    private native void nativeseek(int seek_message_time);
    private native void nativesetvideosurface();
    private native void nativeswitchtotrack(int trackType, int trackId);
    private native void nativeblockpremiumcontent();

}
