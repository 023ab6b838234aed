/*
 * Base for background lookups that read a file's tags through MediaMetadataRetriever. A subclass
 * hands readTags a Source that points the retriever at its media, calls it from doInBackground and
 * delivers the TrackInfo or null. Each call creates its own retriever and releases it before
 * returning.
 */
package com.prineRo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The track info dialog's lookups, which the screen cancels when the wait dialog is cancelled.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Sets the retriever's data source; a RuntimeException thrown here makes readTags return null.
     */
    interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    /**
     * The tags of the media that source hands the retriever, or null when it holds none or cannot
     * be read.
     */
    static TrackInfo readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            TrackInfo info = new TrackInfo();
            info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A file with only a date tag still fills the year field.
            if (info.year.length() == 0)
                info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            // Joining the four fields tests in one step that every one of them is empty.
            boolean none = (info.title + info.artist + info.album + info.year).length() == 0;
            return none ? null : info;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Release runs on every path, and a failure here is only logged, so the value already
            // chosen is still returned.
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
