/*
 * Keeps a size-bounded LRU cache of VOD assets keyed by string, closing each asset when it leaves
 * the cache through eviction, replacement or removal.
 */
package com.brivivik.whs.model.vod.model;

import android.util.LruCache;

public class VODAssetCache extends LruCache<String, VODAsset> {

    public VODAssetCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected void entryRemoved(boolean evicted, String key,
        VODAsset oldValue, VODAsset newValue) {
        if (oldValue != null) {
            oldValue.close();
        }
        super.entryRemoved(evicted, key, oldValue, newValue);
    }
}
