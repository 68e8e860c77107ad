/*
 * Polls the media status through NetworkHelper on a background thread and makes the latest result
 * available to callers. One shared instance holds the running flag, the latest Status, the device
 * of the current run and the listener. start launches a thread that polls every five seconds until
 * it is stopped or the status reports idle, and it wakes getStatus waiters after each poll. The
 * listener hears only a change from a non-idle status to idle, and it is cleared when the thread
 * ends.
 */
package com.selrovik.wdremote.status;

import com.selrovik.wdremote.core.impl.NetworkHelper;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.status.model.Status;
import com.selrovik.wdremote.util.Log;

public class MediaStatusGrabber {
    
    private static String TAG = "MediaStatusGrabber";
    
    public interface MediaStatusGrabberListener {
        public void onStatusTurnIdle();
    }
    
    private MediaStatusGrabberListener mListener;
    
    /**
     * Volatile so that the double-checked lazy creation in getInstance publishes a fully built
     * object to other threads.
     */
    private static volatile MediaStatusGrabber instance = null;
    
    private MediaStatusGrabber() {
        
    }

    public static MediaStatusGrabber getInstance() {
        if (instance == null) {
            synchronized(MediaStatusGrabber.class) {
                if (instance == null) {
                    instance = new MediaStatusGrabber();
                }
            }
        }
        return instance;
    }
    
    /**
     * Volatile because callers write it through stop while the poll thread reads it on each pass.
     */
    private volatile boolean mRunning = false;

    /**
     * Null from startThread until the first poll completes. If the poll call throws, the previous
     * value stays.
     */
    private Status mStatus = null;
    private final Object mLock = new Object();
    
    private LocalDevice mDevice = null;

    private Thread mThread = null;
    
    public void setListener(MediaStatusGrabberListener listener) {
        mListener = listener;
    }
    
    public Status getStatus() {
    	Log.d(TAG, "getStatus");
        // When no status exists yet, this waits on mLock once, with no timeout, and needs a
        // running poll thread to wake it. After a notify it returns whatever mStatus holds, which
        // is still null if the poll produced none.
        if(null==mStatus) {
            synchronized (mLock) {
                try {
                    // An interrupt is swallowed and the current value is returned.
                    mLock.wait();
                } catch (Exception e) {
                    
                }
            }
        }
        Log.d(TAG, "getStatus() returned status: " + (null==mStatus?null:mStatus.toString()));
        return mStatus;
    }
    
    /**
     * Starting while a poll thread is already running asks it to stop, then waits for it to end
     * before a new thread is started; the listener set for the new run is kept. Passing a null
     * device does nothing.
     */
    public void start(LocalDevice device) {
        if (device != null) {
            if (mRunning) {
                // The listener is saved before stop and join, so the old thread's final mListener
                // = null runs before the saved listener is put back.
                MediaStatusGrabberListener listener = mListener;
                stop();
                try {
                    // Can block the caller for one five-second sleep plus the poll in progress.
                    mThread.join();
                } catch (Exception e) {

                }
                mListener = listener;
            }
            mDevice = device;
            startThread();
        }
    }
    
    private void startThread() {
        Log.d(TAG, "startThread() started");

        mRunning = true;
        // Cleared so that getStatus waits for the new thread's first result instead of returning
        // the previous run's status.
        mStatus = null;

        mThread = new Thread(new Runnable() {

            @Override
            public void run() {

                while(mRunning) {
                        try {
                            // Kept so the idle check can tell a change to idle from a status that
                            // was already idle.
                            Status oldStatus = mStatus;
                            mStatus = NetworkHelper.getNetworkHelper().getWDTVMediaStatus();
                            // Wakes any waiters in getStatus as soon as a result exists.
                            synchronized (mLock) {
                                mLock.notifyAll();
                            }
                            // A stop during the network call ends the loop without the idle check
                            // or the sleep.
                            if(!mRunning) {
                                break;
                            }
                            // "9" is the idle media status: polling stops once playback turns idle
                            if(mStatus != null && mStatus.getStatus() != null && mStatus.getStatus().getmMediaStatusId().equals("9")) {
                                Log.d(TAG, "got MEDIA_STATUS_IDLE");
                                // Notifies only on a change from non-idle to idle. If the first
                                // poll of a run is already idle, oldStatus is null and the
                                // listener is not called.
                                if(oldStatus != null && !oldStatus.getStatus().getmMediaStatusId().equals("9")) {
                                    if(mListener != null) {
                                    	Log.d(TAG, "notify MEDIA_STATUS_IDLE");
                                        mListener.onStatusTurnIdle();
                                    }
                                }
                                // Idle ends polling with no sleep. Polling resumes only with a new
                                // start.
                                mRunning = false;
                            } else {
                                // Any other id, or a null status, waits five seconds before the
                                // next poll.
                                Thread.sleep(5000);
                            }
                        } catch (Exception e) {
                            // After an exception the loop goes on without sleeping, so the next
                            // poll follows at once.
                            Log.e(TAG, e.getMessage(), e);
                        } finally {
                            // Every pass notifies, even after a failure, so getStatus waiters are
                            // woken.
                            synchronized (mLock) {
                                mLock.notifyAll();
                            }
                        }
                }
                synchronized (mLock) {
                    mLock.notifyAll();
                }
                // Cleared on exit. start restores the listener only when it replaces a running
                // thread.
                mListener = null;
                Log.d(TAG, "startThread() finished");
            }
            
        }, "MediaStatusGrabber");
        Log.d(TAG, "startThread" );
        mThread.start();
    }
    
    public void stop() {
        mRunning = false;
    }
    
    /**
     * Stops only when both devices are non-null and match. Otherwise a running poll goes on.
     */
    public void stop(LocalDevice device) {
        // Compares with LocalDevice.isEqual. If mRunning is already false, it stays false.
        mRunning = mRunning && (mDevice == null || device == null || !mDevice.isEqual(device));
    }
}
