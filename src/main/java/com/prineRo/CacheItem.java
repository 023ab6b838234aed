/*
 * Holds the record kept for one URL in the audio cache, with the download and player statuses it
 * may take.
 */
package com.prineRo;

/**
 * One cached audio file: the key is the URI it was downloaded from, fileName its name in the cache
 * directory, cached whether that file is complete, state the last download or playback status,
 * and size the position the player last reached in it.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One instance shared by every miss; it reads as uncached, status NONE and size 0.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public String fileName = "";
    public Status state = Status.NONE;
    public int size;

    /**
     * The shared item returned for keys that are not in a cache; it is never stored.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
