/*
 * Reads the tags of one asset in doInBackground and hands the result to a DialogCallback in
 * onPostExecute. The retriever reads the asset through readTags. The descriptor is closed
 * afterwards whether reading succeeds or throws.
 */
package com.prineRo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final DialogCallback callback;

    AssetTrackInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... assets) {
        try {
            return readTags(new Source() {
                @Override
                public void setOn(MediaMetadataRetriever retriever) {
                    // The offset and length select only this asset's bytes within the file behind
                    // the descriptor. Only assets[0] is ever read.
                    retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
                }
            });
        } finally {
            try {
                assets[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
