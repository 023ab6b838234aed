/*
 * Callback for track-info lookups, given the tags or null.
 */
package com.prineRo;

/**
 * Receives a file's tags for the track info dialog, or null when the file has none that can be
 * read.
 */
interface DialogCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
