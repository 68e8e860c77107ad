/*
 * Shared logic for a bitmap cache keyed by string. It keeps a map from key to bitmap, where a null
 * value marks a fetch in progress, a byte count of stored bitmaps, and a list ordered by most
 * recent access that is used for eviction. createBitmapFetcher reserves a key and subscribes the
 * cache; the fetcher's done callback stores the bitmap and checks the purge threshold, while a
 * cancel or an error drops the reservation. Purging runs on a background thread and evicts the
 * least recently accessed keys. Locks are taken on the access list first, then on the map.
 */
package com.pv.data.cache.impl;

import com.pv.data.cache.BitmapCache;
import com.pv.data.cache.BitmapFetcher;
import com.pv.data.cache.Fetcher;
import com.pv.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

public abstract class BitmapCacheBase<BITMAP> implements BitmapCache<BITMAP>, Fetcher.Observer<BitmapFetcher<BITMAP>> {
    private static final String TAG = "BitmapCacheBase";

    private int mBitmapWidth;

    private int mBitmapHeight;

    protected long mByteCount;

    /**
     * Bytes above which a purge starts; a value of 0 or less turns purging off.
     */
    protected long mBitmapPurgeThreshold;

    protected HashMap<String, BITMAP> mCache = new HashMap<String, BITMAP>();

    /**
     * Keys ordered with the newest access first; purging walks the list from the tail.
     */
    private LinkedList<String> mLastBitmapAccessed = new LinkedList<String>();

    protected LinkedList<String> mLastBitmapLoaded = new LinkedList<String>();

    private Thread mPurgeThread = null;

    BitmapCacheBase(int width, int height) {
        mBitmapWidth = width;
        mBitmapHeight = height;
        Log.v(TAG, "Creating bitmap cache at " + width + "x" + height + ".");
        initBitmapPurgeThreshold();
    }

    @Override
    public BITMAP getBitmap(String uri) {
        // Recorded even when the lookup misses, so keys may sit in the access list without a
        // cached bitmap.
        bitmapAccessed(uri);

        synchronized (mCache) {
            if (mCache.containsKey(uri)) {
                BITMAP bitmap = mCache.get(uri);
                // A null value here is a fetch in progress, reported as not available.
                if (bitmap != null) {
                    Log.v(TAG, "Returning bitmap at key " + uri + ".");
                    return bitmap;
                }
            }
        }
        Log.v(TAG, "Bitmap at key " + uri + " not available.");
        return null;
    }

    @Override
    public int getBitmapWidth() {
        return mBitmapWidth;
    }

    @Override
    public int getBitmapHeight() {
        return mBitmapHeight;
    }

    @Override
    public BitmapFetcher<BITMAP> createBitmapFetcher(String imageKey, String uri, int index) {
        BitmapFetcher<BITMAP> fetcher = null;
        synchronized (mCache) {
            // Any entry, even the in-flight null, means no new fetcher: the caller gets null for a
            // key already cached or being fetched.
            if (!mCache.containsKey(imageKey)) {
                fetcher = createBitmapFetcher(imageKey, uri);
                if (fetcher != null) {
                    fetcher.setIndex(index);
                    fetcher.getObservers().add(this);

                    // a null entry marks the key as being fetched
                    mCache.put(imageKey, null);

                    Log.v(TAG, "Returning fetcher for key " + imageKey + ".");
                } else {
                    Log.v(TAG, "No fetcher available for key " + imageKey + ".");
                }
            }
            return fetcher;
        }
    }

    @Override
    public boolean isBitmapFetching(String uri) {
        boolean isBit = false;
        synchronized (mCache) {
            // True only for a reserved key whose bitmap hasn't arrived.
            isBit = mCache.containsKey(uri) && mCache.get(uri) == null;
        }
        return isBit;
    }

    @Override
    public long getBytesUsed() {
        return mByteCount;
    }

    @Override
    public long clear() {
        synchronized (mCache) {
            mCache.clear();
        }
        // Returns the byte count the cleared bitmaps were counted at.
        long byteCount = mByteCount;
        mByteCount = 0;
        return byteCount;
    }

    @Override
    public void close() {
        clear();
    }

    @Override
    public void onFetcherDone(BitmapFetcher<BITMAP> fetcher) {
        synchronized (mCache) {
            Log.v(TAG, "Fetcher for key " + fetcher.getBitmapKey() + " done.");
            BITMAP bitmap = fetcher.getBitmap();

            // Replaces the null reservation, and the bitmap's size is added to the running byte
            // count.
            mCache.put(fetcher.getBitmapKey(), bitmap);
            mByteCount += getBitmapByteCount(bitmap);

            fetcher.getObservers().remove(this);

            purgeBitmaps();
        }
    }

    @Override
    public void onFetcherCanceled(BitmapFetcher<BITMAP> fetcher) {
        synchronized (mCache) {
            mCache.remove(fetcher.getBitmapKey());
            fetcher.getObservers().remove(this);
        }
    }

    @Override
    public void onFetcherError(BitmapFetcher<BITMAP> fetcher, Throwable t) {
        synchronized (mCache) {
            mCache.remove(fetcher.getBitmapKey());
            fetcher.getObservers().remove(this);
        }
    }

    public void purgeBitmaps() {
        // At most one purge thread runs, since mPurgeThread stays set until that thread finishes.
        if (mBitmapPurgeThreshold > 0 && getBytesUsed() > mBitmapPurgeThreshold && mPurgeThread == null) {
            mPurgeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Asks to free enough to fall to half the threshold: with a threshold of
                    // 5,242,880 and 6,000,000 used, the request is 2,621,440 + 757,120 = 3,378,560
                    // bytes, leaving about 2,621,440.
                    purgeBitmaps((mBitmapPurgeThreshold / 2) + getBytesUsed() - mBitmapPurgeThreshold);
                    mPurgeThread = null;
                }
            });
            mPurgeThread.start();
        }
    }

    protected abstract BitmapFetcher<BITMAP> createBitmapFetcher(String key, String uri);

    protected abstract long getBitmapByteCount(BITMAP bitmap);

    protected void initBitmapPurgeThreshold() {
        // One fifth of the VM's maximum heap, capped at 5 MiB; a 16 MiB heap gives 3,355,443
        // bytes.
        setBitmapPurgeThreshold(Math.min(Runtime.getRuntime().maxMemory() / 5, 1024l * 1024l * 5l));
    }

    protected void setBitmapPurgeThreshold(long byteCount) {
        Log.v(TAG, "Bitmap purge threshold set to " + byteCount + ".");
        mBitmapPurgeThreshold = byteCount;
    }

    protected long purgeBitmaps(long byteCount) {
        long freed = 0;
        if (byteCount > 0) {
            synchronized (mLastBitmapAccessed) {
                // Starts at the tail, so the least recently accessed keys go first.
                ListIterator<String> itr = mLastBitmapAccessed.listIterator(mLastBitmapAccessed.size());
                while (itr.hasPrevious() && freed < byteCount) {
                    String key = itr.previous();
                    synchronized (mCache) {
                        BITMAP bitmap = mCache.remove(key);
                        // The key leaves the access list even when its map value is null, and an
                        // in-flight reservation is removed without counting any bytes.
                        itr.remove();
                        if (bitmap != null) {
                            freed += getBitmapByteCount(bitmap);
                            // Stops as soon as the freed total reaches the request, so it can
                            // exceed the request by at most one bitmap's size.
                            if (freed >= byteCount) {
                                break;
                            }
                        }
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

    protected void bitmapAccessed(String uri) {
        synchronized (mLastBitmapAccessed) {
            int index = mLastBitmapAccessed.indexOf(uri);
            if (index >= 0) {
                // Moves an existing key to the front; indexOf makes this linear in the list's
                // length.
                mLastBitmapAccessed.addFirst(mLastBitmapAccessed.remove(index));
            } else {
                mLastBitmapAccessed.addFirst(uri);
            }
        }
    }

}
