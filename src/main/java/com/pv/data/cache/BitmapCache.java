/*
 * Keyed bitmap cache contract: look up images, create fetchers for missing ones, track bytes used,
 * and purge or clear.
 */
package com.pv.data.cache;

public interface BitmapCache<BITMAP> {

    BITMAP getBitmap(String key);

    int getBitmapWidth();

    int getBitmapHeight();

    BitmapFetcher<BITMAP> createBitmapFetcher(String key, String uri, int index);

    boolean isBitmapFetching(String uri);
    
    long getBytesUsed();

    long clear();

    void purgeBitmaps();

    void close();

}
