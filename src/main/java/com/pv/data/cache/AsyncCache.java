/*
 * An abstract, index-addressed cache that loads list items in pages and their bitmaps in the
 * background, then reports changes to registered observers. Subclasses supply an initializer, a
 * data fetcher for each index range, and each item's bitmap key and URI. A read that misses
 * reserves a run of indices with null placeholders and queues a fetcher. Each fetcher reports back
 * through the Fetcher.Observer callbacks, which store results, release placeholders and start the
 * next queued fetcher. Changes to the item map and the size are wrapped in runnables that run
 * immediately on the UI thread and are otherwise queued for it.
 */
package com.pv.data.cache;

import com.pv.util.Log;
import com.pv.util.ObserverSet;
import com.pv.util.ThreadUtils;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the observer of every fetcher it queues, so completion, cancellation and error callbacks
 * drive both result storage and the start of the next fetcher.
 */
public abstract class AsyncCache<CACHEITEM, BITMAP> implements Fetcher.Observer<Fetcher>
{
    public static final String TAG = "AsyncCache";

    /**
     * Holds one cached item plus its resolved bitmap key and URI; its constructor is private, so
     * only the enclosing cache creates these entries.
     */
    public static class ItemInfo<CACHEITEM>
    {
        private ItemInfo(CACHEITEM item)
        {
            mItem = item;
        }

        public CACHEITEM getItem()
        {
            return mItem;
        }

        public void setBitmapKey(String imageKey)
        {
            mKey = imageKey;
        }

        public String getBitmapKey()
        {
            return mKey;
        }

        public void setBitmapUri(String uri)
        {
            mUri = uri;
        }

        public String getBitmapUri()
        {
            return mUri;
        }

        /**
         * A null key means the bitmap has not been resolved yet. An empty key means resolution has
         * started, or returned nothing, and is not tried again. A non-empty key is looked up in
         * the bitmap cache.
         */
        private String mKey;
        private String mUri;
        private CACHEITEM mItem;
    }

    /**
     * Callbacks are invoked through the observer set's proxy. Except onError, each one is sent
     * only once the cache is ready.
     */
    public static interface CacheObserver<CACHEITEM, BITMAP>
    {
        public abstract void onReady(AsyncCache<CACHEITEM, BITMAP> sender);

        public abstract void onCleared(AsyncCache<CACHEITEM, BITMAP> sender);

        public abstract void onSizeChanged(AsyncCache<CACHEITEM, BITMAP> sender, int oldSize, int newSize);

        public abstract void onItemsUpdated(AsyncCache<CACHEITEM, BITMAP> sender, int startIndex, int itemCount);

        public abstract void onBitmapLoaded(AsyncCache<CACHEITEM, BITMAP> sender, int index);

        public abstract void onItemsAdded(AsyncCache<CACHEITEM, BITMAP> sender, int startIndex, int itemCount);

        public abstract void onItemsPurged(AsyncCache<CACHEITEM, BITMAP> sender, int startIndex, int itemCount);

        public abstract void onItemDeleted(AsyncCache<CACHEITEM, BITMAP> sender, int index, CACHEITEM item);

        public abstract void onError(AsyncCache<CACHEITEM, BITMAP> sender, Throwable error);
    }

    /**
     * Runnables created off the UI thread wait here until a posted drain runs them in insertion
     * order.
     */
    private LinkedList<Runnable> mUiThreadRunnables = new LinkedList<>();
    /**
     * Keyed by list index. A missing key means not loaded, and a null value is a placeholder for
     * an index whose data fetch is queued or running.
     */
    protected HashMap<Integer, ItemInfo<CACHEITEM>> mItems = new HashMap<>();
    /**
     * Item indices in recency order, most recent first; purgeItems trims entries from the tail.
     */
    private LinkedList<Integer> mLastItemAccessed = new LinkedList<>();
    /**
     * Bitmap indices in recency order, most recent first, maintained by bitmapAccessed.
     */
    private LinkedList<Integer> mLastBitmapAccessed = new LinkedList<>();
    /**
     * Integer.MAX_VALUE, or any value of zero or less, turns off purging in purgeItems.
     */
    private int mMaxCachedItems = Integer.MAX_VALUE;
    private int mPageSize = 10;
    /**
     * Queued plain fetchers, such as initializers and bitmap URI resolvers. They start before any
     * data or bitmap fetcher and run at maximum thread priority.
     */
    private LinkedList<Fetcher> mCommandFetchers = new LinkedList<>();
    private int mMaxActiveCommandFetchers = 1;
    /**
     * Each active counter counts started fetchers still in its queue. removeFetcher decrements it,
     * and a cancel-all resets it to zero.
     */
    private int mActiveCommandFetchers = 0;
    private LinkedList<DataFetcher<CACHEITEM>> mDataFetchers = new LinkedList<>();
    private int mMaxActiveDataFetchers = 1;
    private int mActiveDataFetchers = 0;
    private LinkedList<BitmapFetcher<BITMAP>> mBitmapFetchers = new LinkedList<>();
    private int mMaxActiveBitmapFetchers = 1;
    private int mActiveBitmapFetchers = 0;
    /**
     * Set by clear() until its runnable runs; while set, addFetcher drops new fetchers and
     * continueFetching starts nothing.
     */
    private boolean mFetchingSuspended = false;
    /**
     * Logical list length, which can exceed the number of cached entries because unloaded indices
     * have no map entry.
     */
    private int mSize = 0;
    private boolean mIsReady = false;
    private boolean mBitmapLoadEnabled = true;
    private boolean mDataLoadEnabled = true;
    /**
     * The range the caller marked as visible. It decides which queued fetchers are moved forward
     * or canceled, and which items purgeItems spares.
     */
    private FetchRange mPriorityFetchRange = new FetchRange();
    private Comparator<CACHEITEM> mSortComparator = null;
    private int mBitmapThreadPriority = 9;
    private int mDataThreadPriority = 9;
    private boolean mWaitUntilNotEmpty = true;
    /**
     * Holds CacheObserver instances; getObservers exposes it so callers add and remove observers
     * directly.
     */
    private ObserverSet<CacheObserver<CACHEITEM, BITMAP>> mObservers = new ObserverSet<>(CacheObserver.class, true);
    /**
     * May be null; the bitmap accessors then log an error and return null.
     */
    private BitmapCache<BITMAP> mBitmapCache;

    /**
     * May return null, in which case init() readies the cache without loading anything.
     */
    protected abstract Initializer createInitializer();

    /**
     * The range's indices become placeholders once the returned fetcher is queued; a null return
     * leaves them untouched.
     */
    protected abstract DataFetcher<CACHEITEM> createDataFetcher(FetchRange range);

    protected abstract String getBitmapKey(CACHEITEM item);

    /**
     * The width and height come from the bitmap cache. A null return, like a null key, leaves the
     * entry's key empty, so no bitmap is fetched for it.
     */
    protected abstract String getBitmapUri(CACHEITEM item, int bitmapWidth, int bitmapHeight);

    /**
     * Filters items for addItem and init(Collection); rejected items get no index.
     */
    public abstract boolean canAddItem(CACHEITEM item);

    /**
     * The cache starts unready with size zero; nothing loads until init() or init(Collection)
     * runs.
     */
    public AsyncCache(BitmapCache<BITMAP> bitmapCache, int pageSize, int maxCachedItems, boolean waitUntilNotEmpty)
    {
        mBitmapCache = bitmapCache;
        mPageSize = pageSize;
        mWaitUntilNotEmpty = waitUntilNotEmpty;
        mMaxCachedItems = maxCachedItems;
    }

    /**
     * When called off the UI thread, the clearing runnable is queued, so its notifications may run
     * after the observers have been removed here.
     */
    public void close()
    {
        clear();
        mObservers.clear();
    }

    public void clear()
    {
        clear(0);
    }

    /**
     * Empties the cache and sets a new logical size. Fetchers are canceled without notification,
     * and fetching stays suspended until the runnable runs. Example: from size 30, clear(0)
     * empties the map and sends onSizeChanged(30, 0). clear(30) at size 30 keeps the size and
     * sends onCleared instead.
     */
    public void clear(final int newSize)
    {
        cancelFetchers(false);
        // Set before the runnable is queued, so any fetcher added from now until the runnable runs
        // is dropped rather than filling the old indices.
        mFetchingSuspended = true;
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                int oldSize = mSize;
                if (mSize > 0)
                {
                    Log.v(TAG, "Runnable " + this.hashCode() + " clearing cache " + AsyncCache.this.hashCode() + ".");
                    mItems.clear();
                    mLastItemAccessed.clear();
                }
                // Only one notification is sent: a size change takes precedence over the plain
                // cleared event, and nothing is sent for a cache that was already empty at the
                // same size.
                if (newSize != oldSize)
                {
                    Log.i(TAG, "Runnable " + this.hashCode() + " changing cache " + AsyncCache.this.hashCode() + " size from " + oldSize + " to " + newSize + ".");
                    mSize = newSize;
                }
                mFetchingSuspended = false;
                if (newSize != oldSize)
                {
                    notifySizeChanged(oldSize, newSize);
                }
                else
                {
                    if (oldSize > 0)
                    {
                        notifyCleared();
                    }
                }
            }
        };

        runOnUiThread(runnable);
    }

    /**
     * Removes count entries starting at index without shifting the rest, then applies the new
     * size. Example: at size 20, clearFrom(10, 5, 12) removes keys 10..14, sets size 12, then
     * sends onSizeChanged(20, 12) and onItemsUpdated(10, 5).
     */
    public void clearFrom(final int index, final int count, final int newSize)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                int oldSize = mSize;
                if (mSize > 0 && index < mSize)
                {
                    Log.v(TAG, "Runnable " + this.hashCode() + " clearing " + count + " item(s) at index " + index + " of cache " + AsyncCache.this.hashCode() + ".");
                    // Removal is attempted for every index in the span, even beyond the current
                    // size; removing an absent key has no effect.
                    for (int i = index; i < index + count; i++)
                    {
                        mItems.remove(i);
                    }
                }
                if (newSize != oldSize)
                {
                    Log.i(TAG, "Runnable " + this.hashCode() + " changing cache " + AsyncCache.this.hashCode() + " size from " + oldSize + " to " + newSize + ".");
                    mSize = newSize;
                }
                if (newSize != oldSize)
                {
                    notifySizeChanged(oldSize, newSize);
                }
                if (index < oldSize)
                {
                    notifyItemsUpdated(index, count);
                }
            }
        };

        runOnUiThread(runnable);
    }

    public int getSize()
    {
        return mSize;
    }

    public int getMaxCachedItems()
    {
        return mMaxCachedItems;
    }

    public int getPageSize()
    {
        return mPageSize;
    }

    public boolean isReady()
    {
        return mIsReady;
    }

    /**
     * An item's ID is its position, so an ID changes when items are inserted or deleted.
     */
    public long getItemID(int index)
    {
        return index;
    }

    /**
     * Returns the item only when it is already cached. On a miss it queues a data fetch for the
     * surrounding page and returns null; observers then get onItemsUpdated once the fetch
     * completes. A placeholder index also returns null without queueing anything.
     */
    public CACHEITEM getItem(final int index)
    {
        CACHEITEM item = null;
        // A non-null range means the index is within the size and has neither data nor a
        // placeholder.
        FetchRange range = findFetchRange(index, mPageSize);
        if (range != null)
        {
            if (mDataLoadEnabled)
            {
                DataFetcher<CACHEITEM> fetcher = createDataFetcher(range);
                if (fetcher != null)
                {
                    addFetcher(fetcher);
                }
            }
        }
        else if (!isItemFetching(index))
        {
            // Marks the index as recently used so purgeItems keeps it longer.
            itemAccessed(index);
            item = mItems.get(index).getItem();
        }
        return item;
    }

    /**
     * Returns the bitmap only if it is already in the bitmap cache and otherwise starts loading
     * it. An entry with no key first queues a resolver, which works out the key and URI and then
     * queues the bitmap fetch. When the fetch finishes, onFetcherDone sends onBitmapLoaded for the
     * index.
     */
    public BITMAP getItemBitmap(final int index)
    {
        BITMAP bmp = null;
        bitmapAccessed(index);
        ItemInfo<CACHEITEM> item = mItems.get(index);
        if (item != null)
        {
            if (mBitmapCache != null)
            {
                String bitmapKey = item.getBitmapKey();
                // With a resolved key, a cache miss queues a BitmapFetcher only when a URI was
                // also resolved.
                if (bitmapKey != null)
                {
                    if (bitmapKey.length() > 0)
                    {
                        bmp = mBitmapCache.getBitmap(bitmapKey);
                        String uri = item.getBitmapUri();
                        if (bmp == null && uri != null && uri.length() > 0)
                        {
                            BitmapFetcher<BITMAP> bitmapFetcher = mBitmapCache.createBitmapFetcher(bitmapKey, uri, index);
                            if (bitmapFetcher != null)
                            {
                                addFetcher(bitmapFetcher);
                            }
                        }
                    }
                }
                else if (mBitmapLoadEnabled)
                {
                    // An empty key marks the bitmap URI as being resolved
                    item.setBitmapKey("");
                    // A plain Fetcher lands in the command queue, so resolution runs ahead of any
                    // queued data or bitmap fetch.
                    Fetcher uriResolver = new Fetcher()
                    {
                        @Override
                        protected void fetch() throws Throwable
                        {
                            String uri = getBitmapUri(item.getItem(), mBitmapCache.getBitmapWidth(), mBitmapCache.getBitmapHeight());
                            String bitmapKey = getBitmapKey(item.getItem());
                            if (uri != null && bitmapKey != null)
                            {
                                // Re-reads the entry because it may have been purged or replaced
                                // after the resolver was queued; a vanished entry ends resolution.
                                ItemInfo<CACHEITEM> current = mItems.get(index);
                                if (current == null)
                                {
                                    return;
                                }
                                current.setBitmapKey(bitmapKey);
                                current.setBitmapUri(uri);
                                // A bitmap already present under the new key needs no fetch;
                                // observers are told right away so they can redraw.
                                if (mBitmapCache.getBitmap(bitmapKey) != null)
                                {
                                    notifyBitmapLoaded(index);
                                }
                                else
                                {
                                    BitmapFetcher<BITMAP> bitmapFetcher = mBitmapCache.createBitmapFetcher(bitmapKey, uri, index);
                                    if (bitmapFetcher != null)
                                    {
                                        addFetcher(bitmapFetcher);
                                    }
                                }
                            }
                        }
                    };
                    addFetcher(uriResolver);
                }
            }
            else
            {
                Log.e(TAG, "Cache " + hashCode() + " bitmaps: no bitmap cache defined.");
            }
        }
        return bmp;
    }

    /**
     * Resolves a missing key and URI on the calling thread and returns only a bitmap already in
     * the bitmap cache; it never queues a fetch. While bitmap loading is disabled, an unresolved
     * entry stays unresolved.
     */
    public BITMAP getItemBitmapSync(final int index)
    {
        BITMAP bmp = null;
        Log.v(TAG, "getItemBitmapSync index: " + index);
        bitmapAccessed(index);
        ItemInfo<CACHEITEM> item = mItems.get(index);
        if (item != null)
        {
            if (mBitmapCache != null)
            {
                String bitmapKey = item.getBitmapKey();
                if (bitmapKey != null)
                {
                    if (bitmapKey.length() > 0)
                    {
                        bmp = mBitmapCache.getBitmap(bitmapKey);
                    }
                }
                else if (mBitmapLoadEnabled)
                {
                    // The empty key is set before resolving, so a null key or URI from the
                    // subclass leaves it empty and later calls do not retry.
                    item.setBitmapKey("");
                    String uri = getBitmapUri(item.getItem(), mBitmapCache.getBitmapWidth(), mBitmapCache.getBitmapHeight());
                    String newBitmapKey = getBitmapKey(item.getItem());
                    if (uri != null && newBitmapKey != null)
                    {
                        mItems.get(index).setBitmapKey(newBitmapKey);
                        mItems.get(index).setBitmapUri(uri);
                        bmp = mBitmapCache.getBitmap(newBitmapKey);
                    }
                }
            }
            else
            {
                Log.e(TAG, "getItemBitmapSync Cache " + hashCode() + " bitmaps: no bitmap cache defined.");
            }
        }
        Log.v(TAG, "getItemBitmapSync bipbop: " + bmp);
        return bmp;
    }

    /**
     * Like getItemBitmapSync, but returns a BitmapFetcher for the caller to run itself; the
     * fetcher is not queued or observed here. Resolution happens even when bitmap loading is
     * disabled. Null is returned when the bitmap is already cached, cannot be resolved, or the
     * entry is missing.
     */
    public BitmapFetcher<BITMAP> getBitmapFetcherSync(final int index)
    {
        BitmapFetcher<BITMAP> bitmapFetcher = null;
        Log.v(TAG, "getBitmapFetcherSync index: " + index);
        bitmapAccessed(index);
        ItemInfo<CACHEITEM> item = mItems.get(index);
        if (item != null)
        {
            if (mBitmapCache != null)
            {
                String bitmapKey = item.getBitmapKey();
                if (bitmapKey != null)
                {
                    if (bitmapKey.length() > 0)
                    {
                        BITMAP bmp = mBitmapCache.getBitmap(bitmapKey);
                        String uri = item.getBitmapUri();
                        if (bmp == null && uri != null && uri.length() > 0)
                        {
                            Log.v(TAG, "getBitmapFetcherSync createBitmapFetcher uri: " + uri);
                            bitmapFetcher = mBitmapCache.createBitmapFetcher(bitmapKey, uri, index);
                            Log.v(TAG, "getBitmapFetcherSync bitmapfetcher : " + bitmapFetcher);
                        }
                    }
                }
                else
                {
                    Log.v(TAG, "getBitmapFetcherSync bitmapkey is null for given item...");
                    item.setBitmapKey("");
                    String uri = getBitmapUri(item.getItem(), mBitmapCache.getBitmapWidth(), mBitmapCache.getBitmapHeight());
                    String newBitmapKey = getBitmapKey(item.getItem());
                    Log.v(TAG, "getBitmapFetcherSync new uri: " + uri + " new bitmapKey: " + newBitmapKey);
                    if (uri != null && newBitmapKey != null)
                    {
                        mItems.get(index).setBitmapKey(newBitmapKey);
                        mItems.get(index).setBitmapUri(uri);
                        // A bitmap already cached under the newly resolved key is announced
                        // through onBitmapLoaded, and null is returned.
                        if (mBitmapCache.getBitmap(newBitmapKey) != null)
                        {
                            notifyBitmapLoaded(index);
                        }
                        else
                        {
                            bitmapFetcher = mBitmapCache.createBitmapFetcher(newBitmapKey, uri, index);
                            Log.v(TAG, "getBitmapFetcherSync bitmapfetcher : " + bitmapFetcher);
                        }
                    }
                }
            }
            else
            {
                Log.v(TAG, "getBitmapFetcherSync bitmap cache is not ready...");
            }
        }
        else
        {
            Log.v(TAG, "getBitmapFetcherSync item info is not cached...");
        }

        return bitmapFetcher;
    }

    /**
     * Together with isItemFetching this gives three states: cached (non-null entry), fetching (key
     * mapped to null) and absent (no key).
     */
    public boolean isItemCached(int index)
    {
        return (mItems.containsKey(index) && mItems.get(index) != null);
    }

    public boolean isItemFetching(int index)
    {
        return (mItems.containsKey(index) && mItems.get(index) == null);
    }

    /**
     * Besides recording the visible range, this sets bitmap concurrency to the range's item count.
     * Example: setFetchPriority(20, 8) allows eight bitmap fetchers to run at once; a count of
     * zero or less allows one.
     */
    public void setFetchPriority(int startIndex, int itemCount)
    {
        mPriorityFetchRange.setFetchRange(startIndex, itemCount);
        if (itemCount > 0)
        {
            mMaxActiveBitmapFetchers = itemCount;
        }
        else
        {
            mMaxActiveBitmapFetchers = 1;
        }
    }

    public void setBitmapThreadPriority(int priority)
    {
        mBitmapThreadPriority = priority;
    }

    /**
     * Reorders and trims the queues around the priority range, widened on both sides by the
     * range's row count. Unstarted data fetchers that overlap it move to the front, and data
     * fetchers that do not overlap it are canceled. Bitmap fetchers whose index falls outside it
     * are canceled. Does nothing while no valid range is set.
     */
    protected void adjustFetchPriority()
    {
        if (mPriorityFetchRange.isValid())
        {
            int tolerance = mPriorityFetchRange.getMaxRows();
            if (mDataFetchers.size() > 0)
            {
                synchronized (mDataFetchers)
                {
                    int itemsMoved = 0;
                    // Walks from the tail toward the front. Positions 0..itemsMoved are not
                    // examined, so the head and the fetchers already moved forward are left alone.
                    for (int i = mDataFetchers.size() - 1; i > itemsMoved; i--)
                    {
                        DataFetcher<CACHEITEM> fetcher = mDataFetchers.get(i);
                        if (fetcher.getFetchRange().overlapsRange(mPriorityFetchRange, tolerance)
                                && !fetcher.isStarted())
                        {
                            Log.i(TAG, "Moving DataFetcher " + fetcher.hashCode() + ": range " +
                                    fetcher.getFetchRange().getStartIndex() + "-" +
                                    fetcher.getFetchRange().getEndIndex() + " to front of queue.");
                            mDataFetchers.addFirst(mDataFetchers.remove(i));
                            itemsMoved++;
                            // Moving entry i to the front shifts the entry that was at i-1 up to
                            // i. Increasing i here cancels the loop's decrement, so that entry is
                            // examined next rather than skipped.
                            if (i > itemsMoved)
                            {
                                i++;
                            }
                        }
                        else
                        {
                            // Any fetcher that does not overlap the range is cancelled.
                            // Cancellation reaches onFetcherCanceled, which releases the unfetched
                            // indices.
                            if (!fetcher.isCanceled()
                                    && !fetcher.getFetchRange().overlapsRange(mPriorityFetchRange, tolerance))
                            {
                                Log.w(TAG, "Canceling DataFetcher " + fetcher.hashCode() + ": range " +
                                        fetcher.getFetchRange().getStartIndex() + "-" +
                                        fetcher.getFetchRange().getEndIndex() + " outside priority range " +
                                        mPriorityFetchRange.getStartIndex() + "-" +
                                        mPriorityFetchRange.getEndIndex() + ".");
                                fetcher.cancel();
                            }
                        }
                    }
                }
            }
            if (mBitmapFetchers.size() > 0)
            {
                synchronized (mBitmapFetchers)
                {
                    for (int i = mBitmapFetchers.size() - 1; i >= 0; i--)
                    {
                        BitmapFetcher<BITMAP> fetcher = mBitmapFetchers.get(i);
                        // The tolerance lets bitmaps just outside the visible rows keep loading.
                        // Example: for range 20..29 with 10 rows, indices 10..39 stay.
                        if (!mPriorityFetchRange.isInRange(fetcher.getIndex(), tolerance))
                        {
                            Log.w(TAG, "Canceling BitmapFetcher " + fetcher.hashCode() + ": index " +
                                    fetcher.getIndex() + " outside priority range " +
                                    mPriorityFetchRange.getStartIndex() + "-" +
                                    mPriorityFetchRange.getEndIndex() + ".");
                            fetcher.cancel();
                        }
                    }
                }
            }
        }
    }

    /**
     * Enabling re-prioritizes the queues, resumes fetching and reports the priority range as
     * updated so observers request bitmaps again. Disabling cancels every bitmap fetcher with
     * notification.
     */
    public void setBitmapLoadEnabled(boolean enabled)
    {
        if (enabled != mBitmapLoadEnabled)
        {
            if (enabled)
            {
                Log.v(TAG, "Bitmap load enabled.");
            }
            else
            {
                Log.v(TAG, "Bitmap load disabled.");
            }
            mBitmapLoadEnabled = enabled;
            if (mBitmapLoadEnabled)
            {
                adjustFetchPriority();
                continueFetching();
                notifyItemsUpdated(mPriorityFetchRange.getStartIndex(), mPriorityFetchRange.getMaxRows());
            }
            else
            {
                cancelBitmapFetchers(true);
            }
        }
    }

    /**
     * Mirrors setBitmapLoadEnabled for data fetchers. While data loading is disabled, getItem
     * queues nothing, and continueFetching starts no data fetcher.
     */
    public void setDataLoadEnabled(boolean enabled)
    {
        if (enabled != mDataLoadEnabled)
        {
            if (enabled)
            {
                Log.v(TAG, "Data load enabled.");
            }
            else
            {
                Log.v(TAG, "Data load disabled.");
            }
            mDataLoadEnabled = enabled;
            if (mDataLoadEnabled)
            {
                adjustFetchPriority();
                continueFetching();
                notifyItemsUpdated(mPriorityFetchRange.getStartIndex(), mPriorityFetchRange.getMaxRows());
            }
            else
            {
                cancelDataFetchers(true);
            }
        }
    }

    /**
     * Marks the cache unready and queues the subclass initializer. When it finishes, onFetcherDone
     * passes its size to setSize, which can make the cache ready.
     */
    public void init()
    {
        Initializer initializer;
        setReady(false);
        initializer = createInitializer();
        // Without an initializer the cache is cleared and readied on the UI thread. ready() fires
        // onReady only if the wait-until-not-empty rule allows it.
        if (initializer != null)
        {
            addFetcher(initializer);
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    clear();
                    ready();
                }
            });
        }
    }

    /**
     * Replaces all contents with the accepted items, numbered contiguously from 0. The runnable is
     * forced onto the UI thread even before the cache is ready. Example: five items with two
     * rejected by canAddItem yield indices 0..2 and size 3.
     */
    public void init(final Collection<CACHEITEM> itemData)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                int index = 0;

                Log.v(TAG, "Runnable " + this.hashCode() + " initializing cache " + AsyncCache.this.hashCode() + " from Collection.");

                Boolean wasReady = setReady(false);
                int origSize = getSize();
                if (origSize > 0)
                {
                    mItems.clear();
                    mLastItemAccessed.clear();
                }

                synchronized (mItems)
                {
                    mItems.clear();
                    // Indices advance only for accepted items, so rejected items leave no gaps.
                    for (CACHEITEM item : itemData)
                    {
                        if (canAddItem(item))
                        {
                            mItems.put(index++, new ItemInfo<>(item));
                        }
                    }
                }
                mSize = index;

                // A cache that was not ready announces readiness. One that was ready instead
                // reports the size change and an update of every item.
                if (!wasReady)
                {
                    ready();
                }
                else
                {
                    setReady(true);
                    if (origSize != mSize)
                    {
                        notifySizeChanged(origSize, mSize);
                    }
                    if (mSize > 0)
                    {
                        notifyItemsUpdated(0, mSize);
                    }
                }
            }
        };

        runOnUiThread(runnable, true);
    }

    public Set<CacheObserver<CACHEITEM, BITMAP>> getObservers()
    {
        return mObservers;
    }

    /**
     * Stores the item at a fixed index and grows the size when the index is past the end. Example:
     * at size 10, setItem(12, x, ...) sets size 13 and sends onSizeChanged(10, 13). Any entry
     * already at the index is replaced.
     */
    public void setItem(final int index, final CACHEITEM item, final boolean notifyUpdated)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                Log.v(TAG, "Runnable " + this.hashCode() + " setting item data at cache " + AsyncCache.this.hashCode() + ", index " + index + ".");

                int oldSize = mSize;
                mItems.put(index, new ItemInfo<>(item));
                if (index >= mSize)
                {
                    mSize = index + 1;
                    notifySizeChanged(oldSize, mSize);
                }

                if (notifyUpdated)
                {
                    notifyItemsUpdated(index, 1);
                }
            }
        };

        runOnUiThread(runnable);
    }

    public void setSortOrder(Comparator<CACHEITEM> sortOrder)
    {
        mSortComparator = sortOrder;
    }

    /**
     * Returns whether the item passed canAddItem on the calling thread; the insertion itself
     * happens later in a runnable. Before the cache is ready the runnable is forced onto the UI
     * thread.
     */
    public boolean addItem(final CACHEITEM item)
    {
        boolean ret = false;
        if (item == null)
        {
            Log.w(TAG, "Can't add a null item to the cache.");
        }
        else if (canAddItem(item))
        {
            ret = true;
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Rechecked because conditions may change between queueing and running.
                    if (canAddItem(item))
                    {
                        int index = getSize();
                        // Without a comparator the item goes at the end, at the current size.
                        if (mSortComparator != null)
                        {
                            synchronized (mItems)
                            {
                                for (Map.Entry<Integer, ItemInfo<CACHEITEM>> entry : mItems.entrySet())
                                {
                                    if (entry.getValue() != null)
                                    {
                                        // Takes the first entry, in the map's iteration order,
                                        // whose item sorts after the new one as the insertion
                                        // point. Example: with 0:"b" and 1:"d" and an alphabetical
                                        // comparator, adding "c" picks index 1.
                                        if (mSortComparator.compare(item, entry.getValue().getItem()) < 0)
                                        {
                                            index = entry.getKey();
                                            Log.v(TAG, "Runnable " + this.hashCode() + " inserting item into cache " + AsyncCache.this.hashCode() + " at index " + index + ".");
                                            // Entries are shifted up one slot from the top down so
                                            // none is overwritten before it moves. In the example,
                                            // entry 1 moves to 2, then "c" is stored at 1 and the
                                            // size becomes 3. Missing keys and placeholders are
                                            // not moved.
                                            for (int i = mSize; i > index; i--)
                                            {
                                                if (mItems.containsKey(i - 1))
                                                {
                                                    ItemInfo<CACHEITEM> moveItem = mItems.get(i - 1);
                                                    if (moveItem != null)
                                                    {
                                                        mItems.put(i, moveItem);
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            Log.v(TAG, "Runnable " + this.hashCode() + " adding item to cache " + AsyncCache.this.hashCode() + ".");
                        }
                        synchronized (mItems)
                        {
                            mItems.put(index, new ItemInfo<>(item));
                            mSize++;
                        }
                        // Only onItemsAdded is sent; there is no separate size-change notification
                        // here.
                        notifyItemsAdded(index, 1);
                    }
                }
            };

            runOnUiThread(runnable, !isReady());
        }
        else {
            Log.i(TAG, "Metadata record filtered from addItem(), ignored.");
        }
        return ret;
    }

    /**
     * Drops the entry without shifting others or changing the size, so the next getItem for the
     * index fetches it again.
     */
    public void purgeItem(final int index)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                Log.v(TAG, "Runnable " + this.hashCode() + " purging item in cache " + AsyncCache.this.hashCode() + ", index " + index + ".");
                if (mItems.containsKey(index))
                {
                    mItems.remove(index);
                    notifyItemsPurged(index, 1);
                }
            }
        };

        runOnUiThread(runnable);
    }

    /**
     * Removes the item and shifts every later entry down by one, shrinking the size. Example: at
     * size 5, deleting index 2 moves 3→2 and 4→3, sets size 4, then sends onSizeChanged(5, 4) and
     * onItemDeleted(2, item).
     */
    public void deleteItem(final int index)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                Log.v(TAG, "Runnable " + this.hashCode() + " deleting item in cache " + AsyncCache.this.hashCode() + ", index " + index + ".");
                if (mItems.containsKey(index))
                {
                    ItemInfo<CACHEITEM> deletedItem = mItems.remove(index);
                    // Only keys present in the map are moved down.
                    for (int i = index + 1; i < mSize; i++)
                    {
                        if (mItems.containsKey(i))
                        {
                            ItemInfo<CACHEITEM> item = mItems.get(i);
                            mItems.put(i - 1, item);
                            mItems.remove(i);
                        }
                    }
                    mSize--;
                    notifySizeChanged(mSize + 1, mSize);
                    notifyItemDeleted(index, deletedItem.getItem());
                }
            }
        };

        runOnUiThread(runnable);
    }

    /**
     * Sets the logical size, typically from an initializer. When no priority range exists, the
     * first page becomes the priority range. Example: unready, waiting until not empty, size 40,
     * page 10: the range becomes 0..9, bitmap concurrency becomes 10, and onReady fires.
     */
    public void setSize(final int size)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                Log.v(TAG, "Runnable " + this.hashCode() + " setting cache " + AsyncCache.this.hashCode() + " size to " + size + ".");

                // Also runs at an unchanged size while unready, so a size that arrives during
                // start-up can still make the cache ready.
                if (size != mSize || !isReady())
                {
                    if (!mPriorityFetchRange.isValid())
                    {
                        setFetchPriority(0, Math.min(getPageSize(), size));
                    }
                    int oldSize = mSize;
                    mSize = size;
                    // A ready cache reports the change. An empty size while waiting goes through
                    // notifySizeChanged, which sends nothing because the cache stays unready. Any
                    // other case tries to become ready.
                    if (isReady() || (size == 0 && mWaitUntilNotEmpty))
                    {
                        notifySizeChanged(oldSize, size);
                    }
                    else
                    {
                        notifyReady();
                    }
                }
            }
        };

        runOnUiThread(runnable, true);
    }

    public void ready()
    {
        notifyReady();
    }

    /**
     * Returns the previous value so init(Collection) can choose between announcing readiness and
     * reporting changes.
     */
    protected Boolean setReady(boolean ready)
    {
        Boolean wasReady = mIsReady;
        mIsReady = ready;
        return wasReady;
    }

    /**
     * Registers this cache as the fetcher's observer and files the fetcher by type into the
     * bitmap, data or command queue, then tries to start work. Fetchers added while fetching is
     * suspended, or null ones, are ignored.
     */
    public void addFetcher(Fetcher fetcher)
    {
        if (!mFetchingSuspended && fetcher != null)
        {
            fetcher.getObservers().add(this);
            if (fetcher instanceof BitmapFetcher)
            {
                synchronized (mBitmapFetchers)
                {
                    @SuppressWarnings("unchecked")
                    BitmapFetcher<BITMAP> bitmapFetcher = (BitmapFetcher<BITMAP>) fetcher;
                    mBitmapFetchers.add(bitmapFetcher);
                    Log.v(TAG, "BitmapFetcher " + fetcher.hashCode() + " queued for cache " + hashCode() + " index " + bitmapFetcher.getIndex() + ".");
                }
            }
            else
            {
                if (fetcher instanceof DataFetcher)
                {
                    synchronized (mDataFetchers)
                    {
                        @SuppressWarnings("unchecked")
                        DataFetcher<CACHEITEM> dataFetcher = (DataFetcher) fetcher;
                        // Placeholders cover the whole range, even past the size, as long as it
                        // starts inside the size. This keeps findFetchRange from queueing a second
                        // fetch for the same indices.
                        if (dataFetcher.getFetchRange().getStartIndex() < mSize)
                        {
                            // Null entries mark the range as being fetched
                            for (int i = dataFetcher.getFetchRange().getStartIndex(); i <= dataFetcher.getFetchRange().getEndIndex(); i++)
                            {
                                mItems.put(i, null);
                            }
                        }
                        mDataFetchers.add(dataFetcher);
                        Log.v(TAG, "DataFetcher " + fetcher.hashCode() + " queued for cache " + hashCode() + ", indices " + dataFetcher.getFetchRange().getStartIndex() + "-" + dataFetcher.getFetchRange().getEndIndex() + ".");
                    }
                }
                else
                {
                    synchronized (mCommandFetchers)
                    {
                        mCommandFetchers.add(fetcher);
                        Log.v(TAG, "Fetcher " + fetcher.hashCode() + " queued for cache " + hashCode() + ".");
                    }
                }
            }
            Log.v(TAG, "Cache " + hashCode() + " fetcher queues: commands=" + mCommandFetchers.size() + ", data=" + mDataFetchers.size() + ", bitmaps=" + mBitmapFetchers.size() + ".");
            Log.v(TAG, "Cache " + hashCode() + " active fetchers: commands=" + mActiveCommandFetchers + ", data=" + mActiveDataFetchers + ", bitmaps=" + mActiveBitmapFetchers + ".");

            continueFetching();
        }
    }

    /**
     * Unregisters from the fetcher and removes it from its queue. Only started fetchers held an
     * active slot, so only they decrement the counter, which never drops below zero.
     */
    private boolean removeFetcher(Fetcher fetcher)
    {
        boolean removed = false;
        if (fetcher != null)
        {
            fetcher.getObservers().remove(this);
            if (fetcher instanceof DataFetcher)
            {
                synchronized (mDataFetchers)
                {
                    removed = mDataFetchers.remove(fetcher);
                    if (fetcher.isStarted())
                    {
                        if (mActiveDataFetchers > 0)
                        {
                            mActiveDataFetchers--;
                        }
                    }
                    Log.i(TAG, "DataFetcher " + fetcher.hashCode() + " removed, " + mDataFetchers.size() + " DataFetchers remaining.");
                }
            }
            else
            {
                if (fetcher instanceof BitmapFetcher<?>)
                {
                    synchronized (mBitmapFetchers)
                    {
                        removed = mBitmapFetchers.remove(fetcher);
                        if (fetcher.isStarted())
                        {
                            if (mActiveBitmapFetchers > 0)
                            {
                                mActiveBitmapFetchers--;
                            }
                        }
                        Log.i(TAG, "BitmapFetcher " + fetcher.hashCode() + " removed, " + mBitmapFetchers.size() + " BitmapFetchers remaining.");
                    }
                }
                else
                {
                    synchronized (mCommandFetchers)
                    {
                        removed = mCommandFetchers.remove(fetcher);
                        if (fetcher.isStarted())
                        {
                            if (mActiveCommandFetchers > 0)
                            {
                                mActiveCommandFetchers--;
                            }
                        }
                        Log.i(TAG, "Fetcher " + fetcher.hashCode() + " removed, " + mCommandFetchers.size() + " Fetchers remaining.");
                    }
                }
            }
        }
        return removed;
    }

    /**
     * Cancels command, data and bitmap fetchers in that order. notify is passed to each fetcher's
     * cancel.
     */
    public void cancelFetchers(boolean notify)
    {
        cancelCommandFetchers(notify);
        cancelDataFetchers(notify);
        cancelBitmapFetchers(notify);
    }

    /**
     * The queue is cleared and its active count reset after canceling, so no slot stays held by a
     * canceled fetcher.
     */
    protected void cancelCommandFetchers(boolean notify)
    {
        synchronized (mCommandFetchers)
        {
            Iterator<Fetcher> i = mCommandFetchers.iterator();
            while (i.hasNext())
            {
                Fetcher fetcher = i.next();
                Log.w(TAG, "Fetcher " + fetcher.hashCode() + " canceling.");
                fetcher.cancel(notify);
            }
            mCommandFetchers.clear();
            mActiveCommandFetchers = 0;
        }
    }

    protected void cancelDataFetchers(boolean notify)
    {
        synchronized (mDataFetchers)
        {
            Iterator<DataFetcher<CACHEITEM>> j = mDataFetchers.iterator();
            while (j.hasNext())
            {
                DataFetcher<CACHEITEM> fetcher = j.next();
                Log.w(TAG, "DataFetcher " + fetcher.hashCode() + " canceling.");
                fetcher.cancel(notify);
            }
            mDataFetchers.clear();
            mActiveDataFetchers = 0;
        }
    }

    protected void cancelBitmapFetchers(boolean notify)
    {
        synchronized (mBitmapFetchers)
        {
            Iterator<BitmapFetcher<BITMAP>> k = mBitmapFetchers.iterator();
            while (k.hasNext())
            {
                BitmapFetcher<BITMAP> fetcher = k.next();
                Log.w(TAG, "BitmapFetcher " + fetcher.hashCode() + " canceling.");
                fetcher.cancel(notify);
            }
            mBitmapFetchers.clear();
            mActiveBitmapFetchers = 0;
        }
    }

    /**
     * Frees the fetcher's slot, applies its result, then starts more work. Bitmap results become
     * onBitmapLoaded. Data results are stored on the UI thread. Initializer sizes go to setSize.
     */
    @Override
    public void onFetcherDone(Fetcher fetcher)
    {
        Log.i(TAG, "onFetcherDone " + fetcher.hashCode() + " done.");
        removeFetcher(fetcher);
        if (fetcher instanceof BitmapFetcher)
        {
            BitmapFetcher<BITMAP> bitmapFetcher = (BitmapFetcher<BITMAP>) fetcher;
            notifyBitmapLoaded(bitmapFetcher.getIndex());
        }
        else
        {
            if (fetcher instanceof DataFetcher)
            {
                final DataFetcher<CACHEITEM> dataFetcher = (DataFetcher<CACHEITEM>) fetcher;
                final FetchRange range = dataFetcher.getFetchRange();
                if (range != null)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Log.v(TAG, "onFetcherDone Runnable " + this.hashCode() + " setting item data for " + range.getRowsFetched() + " items at cache " + AsyncCache.this.hashCode() + ", index " + range.getStartIndex() + ".");
                            // Only the rows actually fetched replace placeholders, from the range
                            // start onward.
                            for (int i = range.getStartIndex(); i < range.getStartIndex() + range.getRowsFetched(); i++)
                            {
                                mItems.put(i, new ItemInfo<>(dataFetcher.getItem(i)));
                            }

                            notifyItemsUpdated(range.getStartIndex(), range.getRowsFetched());

                            // A new size of zero or less is ignored, so a data fetcher cannot
                            // empty the cache this way.
                            int newSize = dataFetcher.getNewCacheSize();
                            if (newSize > 0 && newSize != mSize)
                            {
                                int oldSize = mSize;
                                mSize = newSize;
                                notifySizeChanged(oldSize, newSize);
                            }
                        }
                    });
                }
            }
            else
            {
                if (fetcher instanceof Initializer)
                {
                    Initializer cachefeeder = (Initializer) fetcher;
                    // An empty initial size is ignored while waiting until not empty, so the cache
                    // stays unready until items arrive.
                    int size = cachefeeder.getSize();
                    if (size > 0 || !mWaitUntilNotEmpty)
                    {
                        setSize(size);
                    }
                }
            }
        }
        continueFetching();
    }

    /**
     * Releases the placeholders the canceled data fetcher did not fill, so those indices can be
     * fetched again later. Example: range 20..29 with 4 rows fetched clears 24..29.
     */
    @Override
    public void onFetcherCanceled(Fetcher fetcher)
    {
        Log.w(TAG, "Cache " + hashCode() + " received Fetcher " + fetcher.hashCode() + " canceled.");
        removeFetcher(fetcher);
        if (fetcher instanceof DataFetcher<?>)
        {
            DataFetcher<?> dataFetcher = (DataFetcher<?>) fetcher;
            FetchRange range = dataFetcher.getFetchRange();
            int start = range.getStartIndex() + range.getRowsFetched();
            int end = range.getEndIndex();
            Log.w(TAG, "Cache " + hashCode() + " clearing indices " + start + "-" + end + ".");
            for (int i = start; i <= end; i++)
            {
                mItems.remove(i);
            }
        }
        continueFetching();
    }

    /**
     * Bitmap errors are not reported to observers. Any other error is reported through onError
     * after releasing the data fetcher's remaining placeholders.
     */
    @Override
    public void onFetcherError(Fetcher fetcher, Throwable e)
    {
        removeFetcher(fetcher);
        if (fetcher instanceof BitmapFetcher)
        {
            // An out-of-memory error in a bitmap fetch purges the bitmap cache instead of
            // notifying observers. Other bitmap errors are ignored.
            if (e instanceof OutOfMemoryError)
            {
                if (mBitmapCache != null)
                {
                    mBitmapCache.purgeBitmaps();
                }
            }
        }
        else
        {
            // Only placeholders are removed; indices in the range that already hold data keep it.
            if (fetcher instanceof DataFetcher<?>)
            {
                FetchRange range = ((DataFetcher<?>) fetcher).getFetchRange();
                for (int i = range.getStartIndex(); i <= range.getEndIndex(); i++)
                {
                    if (isItemFetching(i))
                    {
                        mItems.remove(i);
                    }
                }
            }
            notifyError(e);
        }
        continueFetching();
    }

    /**
     * Starts queued fetchers in strict tiers. Command fetchers run first. Data fetchers start only
     * when the command queue is empty. Bitmap fetchers start only when the data queue is empty and
     * bitmap loading is enabled. Each tier stops at its maximum active count.
     */
    protected void continueFetching()
    {
        if (!mFetchingSuspended)
        {
            // More queued than active means some command fetcher has not started yet.
            if (mCommandFetchers.size() > mActiveCommandFetchers)
            {
                synchronized (mCommandFetchers)
                {
                    for (int i = 0; i < mCommandFetchers.size() && mActiveCommandFetchers < mMaxActiveCommandFetchers; i++)
                    {
                        Fetcher fetcher = mCommandFetchers.get(i);
                        if (!fetcher.isStarted())
                        {
                            Log.v(TAG, "Cache " + hashCode() + " starting Fetcher " + fetcher.hashCode() + ".");
                            fetcher.setPriority(Thread.MAX_PRIORITY);
                            fetcher.start();
                            mActiveCommandFetchers++;
                        }
                    }
                }
            }
            else if (mActiveCommandFetchers == 0)
            {
                // Re-prioritizes before starting data or bitmap work, so the fetchers started next
                // are the ones nearest the visible range.
                adjustFetchPriority();
                if (mDataFetchers.size() > mActiveDataFetchers)
                {
                    if (mDataLoadEnabled)
                    {
                        synchronized (mDataFetchers)
                        {
                            for (int i = 0; i < mDataFetchers.size() && mActiveDataFetchers < mMaxActiveDataFetchers; i++)
                            {
                                DataFetcher<CACHEITEM> fetcher = mDataFetchers.get(i);
                                if (!fetcher.isStarted())
                                {
                                    Log.v(TAG, "Cache " + hashCode() + " starting DataFetcher " + fetcher.hashCode() +
                                            ", range " + fetcher.getFetchRange().getStartIndex() + "-" +
                                            fetcher.getFetchRange().getEndIndex() + ".");
                                    fetcher.setPriority(mDataThreadPriority);
                                    fetcher.start();
                                    mActiveDataFetchers++;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Reached only when every queued data fetcher has started; requiring none
                    // active means the data queue is empty.
                    if (mActiveDataFetchers == 0)
                    {
                        if (mBitmapFetchers.size() > mActiveBitmapFetchers && mBitmapLoadEnabled)
                        {
                            synchronized (mBitmapFetchers)
                            {
                                for (int i = 0; i < mBitmapFetchers.size() && mActiveBitmapFetchers < mMaxActiveBitmapFetchers; i++)
                                {
                                    BitmapFetcher<BITMAP> fetcher = mBitmapFetchers.get(i);
                                    if (!fetcher.isStarted())
                                    {
                                        Log.v(TAG, "Cache " + hashCode() + " starting BitmapFetcher " + fetcher.hashCode() +
                                                ", index " + fetcher.getIndex() + ".");
                                        fetcher.setPriority(mBitmapThreadPriority);
                                        fetcher.start();
                                        mActiveBitmapFetchers++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tries to become ready first, so the first arriving data can make the cache ready. Then it
     * notifies observers and trims the cache.
     */
    protected void notifyItemsUpdated(final int startIndex, final int itemCount)
    {
        notifyReady();
        if (isReady())
        {
            Log.v(TAG, "Notifying " + itemCount + " items updated at index " + startIndex + ".");
            // The proxy call is repeated once for each registered observer.
            for (int i = 0; i < mObservers.size(); i++)
            {
                mObservers.proxy().onItemsUpdated(this, startIndex, itemCount);
            }
            purgeItems();
        }
    }

    /**
     * Sent only after readiness, like the other change notifications.
     */
    protected void notifyBitmapLoaded(int index)
    {
        if (isReady())
        {
            Log.v(TAG, "Notifying bitmap loaded at index " + index + ".");
            mObservers.proxy().onBitmapLoaded(this, index);
        }
    }

    protected void notifyItemsAdded(final int startIndex, final int itemCount)
    {
        notifyReady();
        if (isReady())
        {
            Log.v(TAG, "Notifying " + itemCount + " items added at index " + startIndex + ".");
            mObservers.proxy().onItemsAdded(this, startIndex, itemCount);
            purgeItems();
        }
    }

    protected void notifyItemsPurged(final int startIndex, final int itemCount)
    {
        if (isReady())
        {
            Log.v(TAG, "Notifying " + itemCount + " items purged at index " + startIndex + ".");
            mObservers.proxy().onItemsPurged(this, startIndex, itemCount);
        }
    }

    protected void notifyItemDeleted(int index, CACHEITEM item)
    {
        if (isReady())
        {
            Log.v(TAG, "Notifying item deleted at index " + index + ".");
            mObservers.proxy().onItemDeleted(this, index, item);
        }
    }

    protected void notifyCleared()
    {
        if (isReady())
        {
            Log.v(TAG, "Notifying cleared.");
            mObservers.proxy().onCleared(this);
        }
    }

    protected void notifySizeChanged(int oldSize, int newSize)
    {
        notifyReady();
        if (isReady())
        {
            Log.v(TAG, "Notifying size changed to " + newSize + ".");

            mObservers.proxy().onSizeChanged(this, oldSize, newSize);
        }
    }

    /**
     * Readiness requires items unless the cache was built not to wait for them. It is set before
     * notifying so onReady fires only once per transition.
     */
    protected void notifyReady()
    {
        if (!mIsReady && (!mWaitUntilNotEmpty || mSize > 0))
        {
            mIsReady = true;
            Log.v(TAG, "Notifying ready. Initial size=" + mSize + ".");
            mObservers.proxy().onReady(this);
        }
    }

    protected void notifyError(Throwable err)
    {
        Log.e(TAG, err.toString());
        mObservers.proxy().onError(this, err);
    }

    /**
     * Position 0 already holds the most recent index, so nothing moves then; an absent index is
     * added at the front.
     */
    protected void itemAccessed(int index)
    {
        synchronized (mLastItemAccessed)
        {
            int i = mLastItemAccessed.indexOf(index);
            if (i > 0)
            {
                mLastItemAccessed.addFirst(mLastItemAccessed.remove(i));
            }
            else {
                if (i < 0)
                {
                    mLastItemAccessed.addFirst(index);
                }
            }
        }
    }

    /**
     * Removes the least recently accessed items until the map is no larger than the limit, sparing
     * indices inside the priority range. Example: limit 50 with 53 entries evicts the three least
     * recent indices outside the visible range.
     */
    protected void purgeItems()
    {
        if (mMaxCachedItems > 0 && mMaxCachedItems < Integer.MAX_VALUE)
        {
            int curSize = mLastItemAccessed.size();
            if (curSize > mMaxCachedItems)
            {
                synchronized (mLastItemAccessed)
                {
                    Log.w(TAG, "Cache is storing " + curSize + " items. Need to purge down to " + mMaxCachedItems + ".");

                    int itemsPurged = 0;
                    // Walk from the least recently accessed end, sparing the priority range
                    ListIterator<Integer> iterator = mLastItemAccessed.listIterator(curSize - 1);
                    // Positioning at the last element and stepping past it lets previous() begin
                    // from the least recently used index.
                    iterator.next();
                    int sz = mItems.size();
                    // The stop condition counts all map entries, placeholders included, while the
                    // walk covers only indices in the recency list.
                    while (iterator.hasPrevious() && sz - itemsPurged > mMaxCachedItems)
                    {
                        Integer i = iterator.previous();
                        if (mPriorityFetchRange != null && !mPriorityFetchRange.isInRange(i))
                        {
                            iterator.remove();
                            mItems.remove(i);
                            itemsPurged++;
                        }
                    }
                    Log.v(TAG, String.valueOf(itemsPurged) + " items purged.");
                }
            }
        }
    }

    /**
     * Unlike itemAccessed, any index already in the list, including the head, is removed and
     * re-added at the front.
     */
    protected void bitmapAccessed(int index)
    {
        synchronized (mLastBitmapAccessed)
        {
            int i = mLastBitmapAccessed.indexOf(index);
            if (i >= 0)
            {
                mLastBitmapAccessed.addFirst(mLastBitmapAccessed.remove(i));
            }
            else
            {
                mLastBitmapAccessed.addFirst(index);
            }
        }
    }

    /**
     * Grows a run of unloaded, unreserved indices around index, forward first and then backward.
     * Example: page 10, size 100, nothing cached: index 5 gives 5..14. With 10 onward cached,
     * index 5 gives 0..9. Returns null if index is past the size or is already cached or reserved.
     */
    protected FetchRange findFetchRange(int index, int maxSize)
    {
        FetchRange range = null;
        if (index < mSize && !isItemCached(index) && !isItemFetching(index))
        {
            int start = index;
            int end = index;
            // The forward pass stops at the size, at a cached or reserved index, or once the run
            // reaches maxSize items.
            for (int i = end + 1; !isItemCached(i) && !isItemFetching(i) && i - start < maxSize && i < mSize; i++)
            {
                end = i;
            }
            // The backward pass uses the space the forward pass left, measured from the chosen
            // end, and stops at index 0.
            for (int i = start; !isItemCached(i) && !isItemFetching(i) && end - i < maxSize && i >= 0; i--)
            {
                start = i;
            }
            range = new FetchRange(start, end - start + 1);
        }
        return range;
    }

    /**
     * Scans from the priority range's start, or 0, for the first index whose entry is absent or a
     * placeholder, and returns the page around it. For a placeholder index, findFetchRange yields
     * null.
     */
    protected FetchRange findUnfetchedRange()
    {
        FetchRange range = null;
        int start = 0;
        if (mPriorityFetchRange.isValid())
        {
            start = mPriorityFetchRange.getStartIndex();
        }
        for (int i = start ; i < getSize(); i++)
        {
            if (mItems.get(i) == null)
            {
                range = findFetchRange(i, getPageSize());
                break;
            }
        }
        return range;
    }

    /**
     * On the UI thread the runnable runs at once. Otherwise it is queued, and a drain is posted if
     * it is the first queued runnable and the cache is ready, or if the caller forces it. A
     * runnable queued before readiness waits until a later post drains the queue.
     */
    protected void runOnUiThread(final Runnable runnable, boolean ready)
    {
        if (!ThreadUtils.isOnUiThread())
        {
            Log.v(TAG, "Queueing Runnable " + runnable.hashCode() + " to run on UI thread.");
            boolean first;
            synchronized (mUiThreadRunnables)
            {
                mUiThreadRunnables.add(runnable);
                first = mUiThreadRunnables.size() == 1;
            }
            if (first && isReady() || ready)
            {
                ThreadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The drain holds the queue lock while running each runnable and removes
                        // it before running it, so runnables queued before the drain runs are
                        // executed in order.
                        synchronized (mUiThreadRunnables)
                        {
                            Iterator<Runnable> i = mUiThreadRunnables.iterator();
                            while (i.hasNext())
                            {
                                Runnable r = i.next();
                                i.remove();
                                Log.v(TAG, "Executing Runnable " + r.hashCode() + " on UI thread.");
                                r.run();
                            }
                        }
                    }
                });
            }
        }
        else
        {
            Log.v(TAG, "Executing Runnable " + runnable.hashCode() + " directly, not on UI thread.");
            runnable.run();
        }
    }

    /**
     * The unforced form: before the cache is ready, queued runnables wait for a later forced post.
     */
    protected void runOnUiThread(final Runnable runnable)
    {
        runOnUiThread(runnable, false);
    }
}
