package com.selrovik.wdremote.localmedia.cache;

import com.selrovik.wdremote.ui.thumbs.LruCache;

/**
 * The folder listings last browsed, keyed by "deviceID-path-title", at most maxSize folders.
 */
public class FolderLRUCache<K, V> extends LruCache<K, V> {

    public FolderLRUCache(int maxSize) {
        // The limit goes to LruCache unchanged.
        super(maxSize);
    }
}
