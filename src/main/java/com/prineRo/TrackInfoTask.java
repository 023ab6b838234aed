package com.prineRo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The track info dialog's lookups, which the screen cancels when the wait dialog is cancelled.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * The tags the retriever's data source holds, or null when it holds none.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.year.length() == 0)
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
        boolean none = (info.title + info.artist + info.album + info.year).length() == 0;
        return none ? null : info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
