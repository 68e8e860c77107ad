package com.selrovik.wdremote.localmedia.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A ReleasableList over an ArrayList. The semaphore counts the users that acquired the list and
 * have not released it yet. The list expires MAX_AGE_MS after it was made, so a cached folder
 * listing is fetched again from the server after that.
 */
public class ArrayReleasableList<E> extends ArrayList<E> implements ReleasableList<E> {

    /**
     * Five minutes: 300,000 ms.
     */
    private static final long MAX_AGE_MS = 5 * 60 * 1000;

    /**
     * Wall-clock time, so changing the device clock moves the expiry.
     */
    private final long mCreated = System.currentTimeMillis();
    private final AtomicInteger mSemaphore = new AtomicInteger();
    /**
     * Volatile so a flag set on one thread is seen on others without locking.
     */
    private volatile boolean mDirty;

    public ArrayReleasableList(Collection<? extends E> items) {
        super(items);
    }

    @Override
    public void acquire() {
        // acquire and release must come in pairs; the count can go below zero.
        mSemaphore.incrementAndGet();
    }

    @Override
    public void release() {
        mSemaphore.decrementAndGet();
    }

    @Override
    public int getSemaphore() {
        return mSemaphore.get();
    }

    @Override
    public boolean isDirty() {
        return mDirty;
    }

    @Override
    public boolean isExpired() {
        // Expired only when more than 300,000 ms old; at exactly that age it is not.
        return System.currentTimeMillis() - mCreated > MAX_AGE_MS;
    }

    @Override
    public void setDirty(boolean isDirty) {
        mDirty = isDirty;
    }
}
