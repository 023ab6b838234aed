/*
 * Plain holder that TrackInfoTask.readTags fills; every field starts as an empty string.
 */
package com.prineRo;

/**
 * A file's tags as MediaMetadataRetriever reads them; absent tags are "".
 */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
