/*
 * Base for background work run on its own thread: start() launches run(), which calls the
 * subclass's fetch() and then reports to registered observers as done, canceled or errored. State
 * is kept in plain flags shared between the caller's thread and the worker thread. Priority must
 * be set before start(), and cancel() only sets a flag, so a fetch already running goes on to its
 * end.
 */
package com.pv.data.cache;

import com.pv.util.Log;
import com.pv.util.ObserverSet;

import java.util.Set;

public abstract class Fetcher implements Runnable {

    public static final String TAG = "Fetcher";

    private boolean mIsStarted = false;

    private boolean mIsDone = false;

    private boolean mIsCanceled = false;

    /**
     * Cleared by cancel(false), which silences both the canceled and the done reports; error
     * reports are not affected.
     */
    private boolean mNotifyCanceledOrDone = true;

    private boolean mIsFetching = false;

    private ObserverSet<Observer> mObservers = new ObserverSet<>(Observer.class);

    private int mPriority = Thread.NORM_PRIORITY;

    public interface Observer<FETCHER extends Fetcher> {

        void onFetcherCanceled(FETCHER fetcher);

        void onFetcherDone(FETCHER fetcher);

        void onFetcherError(FETCHER fetcher, Throwable err);

    }

    @Override
    public void run() {
        // Checked twice, before fetching and again afterwards, so a cancel that arrives mid-fetch
        // turns the finish into a canceled report.
        if (!isCanceled()) {
            try {
                mIsFetching = true;
                Log.v(TAG, "Fetcher " + hashCode() + " fetching.");
                fetch();
                mIsFetching = false;
            } catch (Throwable t) {
                // After an error, control still falls through to the done or canceled report
                // below.
                notifyError(t);
            }
            if (!isCanceled()) {
                done();
            } else {
                notifyCanceled();
            }
        } else {
            notifyCanceled();
        }
    }

    public Thread start() {
        Thread thread = null;
        // Only the first call makes a thread; later calls return null.
        if (!mIsStarted) {
            mIsStarted = true;
            thread = new Thread(this);
            thread.setPriority(getPriority());
            thread.start();
            Log.v(TAG, "Fetcher " + hashCode() + " started.");
        }
        return thread;
    }

    protected abstract void fetch() throws Throwable;

    public boolean cancel() {
        return cancel(true);
    }

    /**
     * Returns false when the fetcher had already finished without being canceled, since
     * mIsCanceled stays unset.
     */
    public boolean cancel(boolean notify) {
        mNotifyCanceledOrDone = notify;
        if (!mIsDone) {
            Log.w(TAG, "Fetcher " + hashCode() + " canceling, notify = " + notify + ".");
            mIsCanceled = true;
        } else {
            Log.w(TAG, "Fetcher " + hashCode() + " already finished, couldn't be canceled.");
        }
        return mIsCanceled;
    }

    /**
     * The guard means observers hear done at most once.
     */
    protected void done() {
        if (!mIsDone) {
            Log.v(TAG, "Fetcher " + hashCode() + " done.");
            mIsDone = true;
            notifyDone();
        }
    }

    public boolean isStarted() {
        return mIsStarted;
    }

    public boolean isFetching() {
        return mIsFetching;
    }

    public boolean isDone() {
        return mIsDone;
    }

    public boolean isCanceled() {
        return mIsCanceled;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public int getPriority() {
        return mPriority;
    }

    public Set<Observer> getObservers() {
        return mObservers;
    }

    protected void notifyError(Throwable err) {
        Log.e(TAG, "Fetcher " + hashCode() + " error: " + err);
        mObservers.proxy().onFetcherError(this, err);
    }

    protected void notifyDone() {
        if (mNotifyCanceledOrDone) {
            mObservers.proxy().onFetcherDone(this);
        }
    }

    protected void notifyCanceled() {
        if (mNotifyCanceledOrDone) {
            mObservers.proxy().onFetcherCanceled(this);
        }
    }

}
