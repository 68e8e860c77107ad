/*
 * Adds a volatile cancel flag beside AsyncTask's own cancellation; cancelTask only sets it, never
 * calling cancel.
 */
package com.selrovik.wdremote.util;

import android.os.AsyncTask;

public abstract class AsyncTaskCancellable<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected volatile boolean mCancelTask = false;
    
    public void cancelTask() {
        mCancelTask = true;
    }
    
    public boolean isTaskCancelled() {
        return mCancelTask;
    }
}
