package com.selrovik.wdremote.ui.thumbs;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache that holds at most maxSize entries and drops the least recently used one when a new key
 * would go past that. Values may be null (a null value marks a key as known but empty). Safe to
 * use from several threads.
 */
public class LruCache<K, V> {

    private final LinkedHashMap<K, V> map;

    public LruCache(final int maxSize) {
        // Access order: a get moves the entry to the end, so the eldest is the least recently used.
        map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Checked after each put, so the new entry counts; with maxSize 0 or less each new
                // entry is dropped at once.
                return size() > maxSize;
            }
        };
    }

    /**
     * A get reorders the map too, so it needs the lock like the writes.
     */
    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    public synchronized V remove(K key) {
        return map.remove(key);
    }

    public synchronized boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public synchronized void clear() {
        map.clear();
    }
}
