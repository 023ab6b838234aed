/*
 * Runs readTags in the background on the first URL passed to execute, then hands the result, which
 * may be null, to the DialogCallback on the main thread.
 */
package com.prineRo;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags from its URL.
 */
class UrlTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final DialogCallback callback;

    UrlTrackInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... urls) {
        return readTags(new Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // The empty map adds no request headers.
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
