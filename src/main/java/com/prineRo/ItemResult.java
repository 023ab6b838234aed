/*
 * Holds the values read from a live stream's status page. One shared instance stands for "no
 * status", and callers test for it by reference against empty().
 */
package com.prineRo;

/**
 * A live stream's status as its Shoutcast status page gives it. The empty result, compared by
 * reference, stands for "no status".
 */
public class ItemResult {
    /**
     * This single instance is shared by every caller of empty(), so code that fills in a result
     * needs its own new ItemResult.
     */
    private static final ItemResult EMPTY = new ItemResult();

    /**
     * Non-zero while the stream has a source.
     */
    public int serverStatus;
    public int currentListeners;
    /**
     * The distinct listeners the server counted.
     */
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;
    String songTitle = "";

    public static ItemResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
