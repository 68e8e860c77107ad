/*
 * An ImageView that shows a bitmap loaded by a BitmapFetcher: setFetcher() starts the fetcher and
 * subscribes the view, and the done callback puts the result on screen. The view follows one
 * fetcher at a time. Replacing it cancels the old one, and callbacks from any fetcher but the
 * current one are dropped.
 */
package com.pv.data.cache.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.pv.data.cache.BitmapFetcher;
import com.pv.data.cache.Fetcher;

public class AsyncCacheImageView extends ImageView implements Fetcher.Observer<BitmapFetcherImpl> {
    private static final String TAG = "AsyncCacheImageView";

    /**
     * The fetcher whose result this view is waiting for, or null when none is pending.
     */
    private BitmapFetcher<Bitmap> mFetcher = null;

    public AsyncCacheImageView(Context context) {
        super(context);
    }

    public AsyncCacheImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public AsyncCacheImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public void setFetcher(BitmapFetcher<Bitmap> f) {
        Log.v(TAG, "setFetcher for: " + (f != null ? f.getBitmapKey() : null));

        if (mFetcher != null) {
            Log.v(TAG, "setFetcher there was a current fetcher: " + mFetcher.getBitmapKey());
            // Same key as the pending fetcher: keep that one, and leave f unstarted and
            // unobserved.
            if (f != null && mFetcher.getBitmapKey().contentEquals(f.getBitmapKey())) {
                Log.v(TAG, "setFetcher already loading: " + f.getBitmapKey() + " don't start fetcher");
                return;
            } else {
                Log.v(TAG, "setFetcher need to cancel: " + mFetcher.getBitmapKey());
                // Unsubscribing before cancel keeps the old fetcher's later canceled report away
                // from this view.
                mFetcher.getObservers().remove(this);
                mFetcher.cancel();
                mFetcher = null;
            }
        }
        if (f != null) {
            mFetcher = f;
            mFetcher.getObservers().add(this);
            try {
                Log.v(TAG, "setFetcher start fetcher: " + mFetcher.getBitmapKey());
                // Returns no thread if f was already started, but the view still waits for its
                // callbacks.
                mFetcher.start();
            } catch (Exception e) {
                Log.v(TAG, "setFetcher Exception while starting fetcher. image will not be loaded");
                // Undoes the subscription so that a failed start leaves no pending fetcher.
                mFetcher.getObservers().remove(this);
                mFetcher = null;
            }
        }
    }

    @Override
    public void onFetcherCanceled(BitmapFetcherImpl fetcher) {
        // Each callback unsubscribes the view first, then clears mFetcher only when the report
        // comes from the current fetcher.
        fetcher.getObservers().remove(this);
        if (mFetcher != fetcher) {
            Log.w(TAG, "onFetcherCanceled: fetcher callback doesn't match current fetcher.");
        } else {
            mFetcher = null;
        }
    }

    @Override
    public void onFetcherError(BitmapFetcherImpl fetcher, Throwable err) {
        fetcher.getObservers().remove(this);
        if (mFetcher != fetcher) {
            Log.w(TAG, "onFetcherError: fetcher callback doesn't match current fetcher.");
        } else {
            mFetcher = null;
        }
    }

    @Override
    public void onFetcherDone(BitmapFetcherImpl fetcher) {
        fetcher.getObservers().remove(this);
        // A stale fetcher's bitmap is never shown, so an older load that finishes late can't
        // overwrite a newer image.
        if (mFetcher != fetcher) {
            Log.w(TAG, "onFetcherDone: fetcher callback doesn't match current fetcher.");
        } else {
            Log.w(TAG, "onFetcherDone: setting image");
            Bitmap bitmap = fetcher.getBitmap();
            // Called on the UI thread (a BitmapFetcherImpl reports from its task's
            // onPostExecute); a null result clears the image.
            setImageBitmap(bitmap);
            mFetcher = null;
        }
    }
}
