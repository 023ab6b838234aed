/*
 * AudioCacheMap calls the StatusListener, outside its lock, after each status, size or download
 * change, passing the item's key and its current status.
 */
package com.prineRo;

/**
 * The audio cache as its users see it: AudioCacheService implements it and reports every item's
 * status change through a StatusListener.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
