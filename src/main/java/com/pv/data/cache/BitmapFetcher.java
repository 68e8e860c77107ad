/*
 * A Fetcher that loads one bitmap for a key: fetch() runs the subclass's fetchBitmap with the
 * stored uri and requested size, and keeps the result for getBitmap(), which is null until the
 * fetch finishes. The index is a position set by the caller, and is -1 unless set.
 */
package com.pv.data.cache;

public abstract class BitmapFetcher<BITMAP> extends Fetcher {
    public static final String TAG = "BitmapFetcher";

    private String mKey;

    protected String mUri;

    private int mIndex = -1;

    private int mRequestedWidth = 0;

    private int mRequestedHeight = 0;

    protected BITMAP mBitmap = null;

    public BitmapFetcher(String key, String uri, int index, int requestedWidth, int requestedHeight) {
        mKey = key;
        mUri = uri;
        mIndex = index;
        mRequestedWidth = requestedWidth;
        mRequestedHeight = requestedHeight;
    }

    @Override
    protected void fetch() {
        mBitmap = fetchBitmap(mUri, mRequestedWidth, mRequestedHeight);
    }

    protected abstract BITMAP fetchBitmap(String uri, int requestedWidth, int requestedHeight);

    public String getBitmapKey() {
        return mKey;
    }

    public BITMAP getBitmap() {
        return mBitmap;
    }

    public int getRequestedWidth() {
        return mRequestedWidth;
    }

    public int getRequestedHeight() {
        return mRequestedHeight;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    /**
     * Truncates toward zero: scale(99, 0.5f) gives 49.
     */
    protected static int scale(int dim, float scale) {
        return (int) (dim * scale);
    }

}
