package com.selrovik.wdremote.localmedia.util;

import com.selrovik.wdremote.ui.thumbs.LruCache;

/**
 * The images last downloaded, keyed by URL, at most maxSize of them.
 */
public class BitmapLRUCache<K, V> extends LruCache<K, V> {

    /**
     * maxSize counts entries, not bytes; eviction follows LruCache.
     */
    public BitmapLRUCache(int maxSize) {
        super(maxSize);
    }
}
