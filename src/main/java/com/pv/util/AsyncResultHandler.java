package com.pv.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This utility provides a partial implementation for {@link Future}.
 */
public abstract class AsyncResultHandler<T>
    implements Future<T>
{
    /**
     * Called if the operation is to be canceled.
     * @param mayInterruptIfRunning  If true then the operation may be interrupted
     *                               if the operation is already running.
     *                               Otherwise the operation is expected to fail
     *                               gracefully and eventually call
     *                               {@link #notifyCanceled()}
     *                               if the operation is already running.
     */
    abstract protected boolean doCancel(boolean mayInterruptIfRunning);
    
    
    /**
     * Called when the operation is done.
     * The derived class can safely perform additional processing
     * within this method.  The derived class must relinquish the
     * handler lock before it publishes the result.
     * @param result  The resultant object from the operation.
     */
    abstract protected void onDone(T result);
    
    
    /**
     * Notifies if the operation has failed.
     * The derived class can safely perform additional processing
     * within this method.  The derived class must relinquish the
     * handler lock before it publishes the failure.
     * @param e  The exception that was thrown from the operation.
     */
    abstract protected void onFailed(ExecutionException e);
    
    
    /**
     * Notifies if the operation has been canceled.
     * The derived class can safely perform additional processing
     * within this method.  The derived class must relinquish the
     * handler lock before it publishes that the operation was canceled.
     * @param e  The exception that was thrown from the operation.
     */
    abstract protected void onCanceled(CancellationException e);

    
    protected AsyncResultHandler()
    {
    }
    
    
    /**
     * The done check and doCancel run under the lock, so a completion that is already in progress
     * wins over a cancel. notifyCanceled runs after the lock is released, so onCanceled does not
     * run under the handler lock. The return value is true whenever this handler ended up
     * canceled, whichever call canceled it.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning)
    {
        boolean notifyCanceled = false;
        synchronized (lock)
        {
            if (!mDone && doCancel(mayInterruptIfRunning))
            {
                notifyCanceled = true;
            }
        }
        if (notifyCanceled)
        {
            notifyCanceled();
        }
        
        return (mCancellationException != null);
    }

    
    @Override
    public T get()
        throws InterruptedException, ExecutionException
    {
        T result = null;
        try
        {
            // Integer.MAX_VALUE milliseconds is about 24.8 days. If that wait ever elapses, the
            // TimeoutException is swallowed and null is returned.
            result = get(Integer.MAX_VALUE, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException e)
        {
            // The timeout will not occur since an almost infinite timeout was specified.
        }
        
        return result;
    }

    
    @Override
    public T get(long timeout, TimeUnit timeUnit)
        throws InterruptedException, ExecutionException, TimeoutException
    {
        // The deadline is fixed once, so repeated wakeups shrink the remaining wait instead of
        // restarting it. For example, a 500 ms timeout that wakes after 200 ms waits only about
        // 300 ms more.
        long endTime = System.currentTimeMillis() + timeUnit.toMillis(timeout);
        synchronized (lock)
        {
            long delay;
            // The loop rechecks the flag because wait can return early, either spuriously or when
            // the delay runs out.
            while (!mDone)
            {
                delay = endTime - System.currentTimeMillis();
                if (delay <= 0)
                {
                    throw new TimeoutException();
                }
                
                // wait releases the lock, so the notify methods can complete the handler while a
                // getter is blocked here.
                lock.wait(delay);
            }
            
            // Only the first notify call sets any outcome, so at most one of the cancellation
            // exception, the execution exception or the result is set.
            if (mCancellationException != null)
            {
                throw mCancellationException;
            }
            if (mExecutionException != null)
            {
                throw mExecutionException;
            }
            return mResult;
        }
    }


    @Override
    public boolean isCancelled()
    {
        return (mCancellationException != null);
    }

    
    @Override
    public boolean isDone()
    {
        return mDone;
    }
    
    
    /**
     * Completes this handler to notify that the operation has finished.
     * @param result  The resultant object from the operation.
     */
    public final void notifyDone(T result)
    {
        // The first completion of any kind wins, and later notify calls are ignored. The subclass
        // callback runs after the lock is released, so it may block or publish without holding the
        // handler lock.
        boolean notifyDone = false;
        synchronized (lock)
        {
            if (!mDone)
            {
                mDone = true;
                mResult = result;
                lock.notifyAll();
                notifyDone = true;
            }
        }
        if (notifyDone)
        {
            onDone(result);
        }
    }
    
    
    /**
     * Completes this handler to notify that the operation has failed.
     * @param cause  The root cause for the operation failure,
     *               or null if no root cause exists.
     */
    public final void notifyFailed(Throwable cause)
    {
        boolean notifyFailed = false;
        synchronized (lock)
        {
            if (!mDone)
            {
                mDone = true;
                mExecutionException = new ExecutionException(cause);
                lock.notifyAll();
                notifyFailed = true;
            }
        }
        if (notifyFailed)
        {
            // Reading the field after leaving the lock is consistent because it is only assigned
            // once, by the call that first set mDone.
            onFailed(mExecutionException);
        }
    }
    
    
    /**
     * Completes this handler to notify that the operation was canceled
     * and did not finish.
     */
    public final void notifyCanceled()
    {
        boolean notifyCanceled = false;
        synchronized (lock)
        {
            if (!mDone)
            {
                mDone = true;
                mCancellationException = new CancellationException();
                lock.notifyAll();
                notifyCanceled = true;
            }
        }
        if (notifyCanceled)
        {
            onCanceled(mCancellationException);
        }
    }
    
    /**
     * The object used for thread synchronization.
     */
    private Object lock = new Object();

    /**
     * Set to true if the operation either finished or can no longer be canceled.
     */
    private boolean mDone;

    /**
     * The object resulting from the operation.
     * This is only set if the operation finished successfully.
     * Otherwise it is set to null.
     */
    private T mResult;

    /**
     * The exception that occurred during the operation.
     * This is only set if an exception was thrown during the operation.
     * Otherwise it is set to null.
     */
    private ExecutionException mExecutionException;
    
    /**
     * The exception that occurred if the operation was canceled.
     * This is only set if the operation is canceled.
     * Otherwise it is set to null.
     */
    private CancellationException mCancellationException;
}
