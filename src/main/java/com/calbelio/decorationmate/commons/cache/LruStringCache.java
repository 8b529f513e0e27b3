/*
 * Gives one lazily created, shared LRU cache with String keys that holds up to 100 entries.
 * getInstance is synchronized, so concurrent first calls still create only one instance.
 */
package com.calbelio.decorationmate.commons.cache;

import android.support.v4.util.LruCache;

public class LruStringCache<K, V> extends LruCache<K, Object> {

    private static LruStringCache<String, Object> instance;

    public synchronized static LruStringCache<String, Object> getInstance() {
        if (instance == null) {
            instance = new LruStringCache<String, Object>(100); // 100个
        }
        return instance;
    }

    public LruStringCache(int maxSize) {
        super(maxSize);
    }

}
