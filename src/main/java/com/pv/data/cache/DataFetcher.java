/*
 * A Fetcher that loads rows for a FetchRange. The subclass's fetchData stores items by position
 * through setItem, and once it returns, fetch() writes the number of stored positions back into
 * the range. A requested new cache size is carried along, and is 0 unless given.
 */
package com.pv.data.cache;

import java.util.HashMap;

public abstract class DataFetcher<CACHEITEM> extends Fetcher {

    private FetchRange mRange;
    private int mNewSize = 0;
    private HashMap<Integer, CACHEITEM> mData = new HashMap<Integer, CACHEITEM>();

    public DataFetcher(FetchRange range) {
        mRange = range;
    }

    public DataFetcher(FetchRange range, int newSize) {
        mRange = range;
        mNewSize = newSize;
    }

    public final FetchRange getFetchRange() {
        return mRange;
    }

    @Override
    public void fetch() throws Throwable {
        fetchData(mRange);
        // Counts distinct positions, so setting the same position twice counts once.
        mRange.fetchComplete(getRowsFetched());
    }

    public abstract void fetchData(FetchRange range) throws Throwable;

    public int getNewCacheSize() {
        return mNewSize;
    }

    public void setNewCacheSize(int newSize) {
        mNewSize = newSize;
    }

    /**
     * Null for any position the fetch didn't set.
     */
    public CACHEITEM getItem(int position) {
        return mData.get(new Integer(position));
    }

    protected void setItem(CACHEITEM item, int position) {
        mData.put(new Integer(position), item);
    }

    protected int getRowsFetched() {
        return mData.size();
    }

}
