/*
 * An Android Bitmap cache built on BitmapCacheBase, with its own purge threshold sized to the
 * screen and with eviction by load order rather than access order. Fetchers come from
 * BitmapFetcherImpl and are not reserved in the map, so each request makes a new fetcher. The
 * first finished result for a key is kept, and purging runs on the caller's thread right after a
 * store.
 */
package com.pv.data.cache.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.pv.data.cache.BitmapFetcher;
import com.pv.util.Log;

public class BitmapCacheImpl extends BitmapCacheBase<Bitmap> {
    private static final String TAG = "BitmapCacheImpl";

    private Context mContext = null;

    public BitmapCacheImpl(Context ctx, int imageWidth, int imageHeight) {
        super(imageWidth, imageHeight);

        Log.v(TAG, "BitmapCacheImpl constructor" + " w: " + imageWidth + "h: " + imageHeight);
        mContext = ctx;

        WindowManager wmgr = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics m = new DisplayMetrics();
        wmgr.getDefaultDisplay().getMetrics(m);
        int screenSize = m.widthPixels * m.heightPixels;
        // Leaves room for three full-screen images at 4 bytes per pixel: a 1080 by 1920 display
        // gives 2,073,600 pixels and a threshold of 24,883,200 bytes. This replaces the heap-based
        // value set in the base constructor.
        setBitmapPurgeThreshold(screenSize * 4 * 3);
    }

    @Override
    public Bitmap getBitmap(String uri) {
        // A plain map lookup that doesn't update access order, which eviction here doesn't use.
        Bitmap bitmap = mCache.get(uri);
        if (bitmap != null) {
            return bitmap;
        }
        Log.v(TAG, "Returning bitmap at key " + uri + " Error!!");
        return null;
    }

    @Override
    protected BitmapFetcher<Bitmap> createBitmapFetcher(String imageKey, String uri) {
        Log.v(TAG, "createBipmapFetcher imageKey: " + imageKey + " uri: " + uri);
        return new BitmapFetcherImpl(mContext, imageKey, uri, getBitmapWidth(), getBitmapHeight());
    }

    @Override
    public BitmapFetcher<Bitmap> createBitmapFetcher(String imageKey, String uri, int index) {

        BitmapFetcher<Bitmap> fetcher = null;
        // No null entry is put in the map, so unlike the base class a key that is already cached
        // still gets a fresh fetcher.
        fetcher = createBitmapFetcher(imageKey, uri);
        if (fetcher != null) {
            fetcher.setIndex(index);
            fetcher.getObservers().add(this);
            Log.v(TAG, "Returning fetcher for key " + imageKey + ".");
        } else {
            Log.v(TAG, "No fetcher available for key " + imageKey + ".");
        }
        return fetcher;
    }

    @Override
    public long clear() {
        // Empties the map and reports the bytes it held; the load-order list is left as it was.
        mCache.clear();
        long byteCount = mByteCount;
        mByteCount = 0;
        return byteCount;
    }

    @Override
    public void onFetcherDone(BitmapFetcher<Bitmap> fetcher) {
        Log.v(TAG, "Fetcher for key " + fetcher.getBitmapKey() + " done.");
        Bitmap bitmap = fetcher.getBitmap();
        // Only the first result for a key is stored and counted; a later duplicate is dropped.
        if (!mCache.containsKey(fetcher.getBitmapKey())) {
            mCache.put(fetcher.getBitmapKey(), bitmap);
            mByteCount += getBitmapByteCount(bitmap);
            // The newest load goes at the front, and purging takes from the back.
            mLastBitmapLoaded.addFirst(fetcher.getBitmapKey());
        }
        fetcher.getObservers().remove(this);

        purgeBitmaps();
    }

    @Override
    public void onFetcherCanceled(BitmapFetcher<Bitmap> fetcher) {
        mCache.remove(fetcher.getBitmapKey());
        fetcher.getObservers().remove(this);
    }

    @Override
    public void onFetcherError(BitmapFetcher<Bitmap> fetcher, Throwable t) {
        mCache.remove(fetcher.getBitmapKey());
        fetcher.getObservers().remove(this);
    }

    @Override
    public void purgeBitmaps() {
        // Same target as the base, half the threshold, but the purge runs synchronously on the
        // caller's thread.
        if (mBitmapPurgeThreshold > 0 && getBytesUsed() > mBitmapPurgeThreshold) {
            purgeBitmaps((mBitmapPurgeThreshold / 2) + getBytesUsed() - mBitmapPurgeThreshold);
        }
    }

    protected long purgeBitmaps(long byteCount) {
        long freed = 0;
        if (byteCount > 0) {
            Bitmap bitmap = null;
            String key;
            while (!mLastBitmapLoaded.isEmpty() && freed < byteCount) {
                // The oldest loaded key goes first; if the map no longer has it, nothing is
                // counted and the loop moves on.
                key = mLastBitmapLoaded.removeLast();
                bitmap = mCache.remove(key);
                if (bitmap != null) {
                    freed += getBitmapByteCount(bitmap);
                    if (freed >= byteCount) {
                        break;
                    }
                }
            }
            mByteCount -= freed;
            Log.v(TAG, "Purge bitmaps: " + byteCount + " requested, " + freed + " freed, size is " + mByteCount + ".");
        } else {
            Log.e(TAG, "Purge bitmaps error: no byte count provided.");
        }
        return freed;
    }

    @Override
    protected long getBitmapByteCount(Bitmap bitmap) {
        long byteCount = 0;
        if (bitmap != null) {
            Bitmap.Config config = bitmap.getConfig();
            if (config != null) {
                // Bits per pixel by config: ALPHA_8 uses 8, RGB_565 and ARGB_4444 use 16, and
                // anything else 32.
                int bpp = 32;
                switch (config) {
                case ALPHA_8:
                    bpp = 8;
                    break;
                case RGB_565:
                case ARGB_4444:
                    bpp = 16;
                    break;
                default:
                    bpp = 32;
                    break;
                }
                // A 100 by 200 RGB_565 bitmap counts 20,000 pixels times 16 bits over 8, so 40,000
                // bytes; a null bitmap or null config counts 0.
                byteCount = ((bitmap.getWidth() * bitmap.getHeight()) * bpp) / 8;
            }
        }
        return byteCount;
    }
}
