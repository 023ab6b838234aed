/*
 * Handles requests one at a time on the IntentService worker thread. FILENAME names one of the
 * app's private files. The broadcast goes through LocalBroadcastManager, so only receivers in this
 * app get it.
 */
package com.prineRo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache index file (FILENAME, in the app's files) into a map, publishes it through
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService can be handed a null Intent, and in that case nothing is broadcast.
        if (intent == null) return;
        String filename = intent.getStringExtra("com.prineRo.extra.FILENAME");
        // ERROR stays the result for a missing or empty name and for any read or parse failure,
        // since read reports bad lines as IOException.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file, AudioCacheService.getDefaultCapacity()));
                    result = "LOADED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent broadcastIntent = new Intent("com.prineRo.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras are copied so the receiver can tell which file the result is for. Example:
        // loading "audio_cache.dat" broadcasts "com.prineRo.AudioCacheLoader.broadcast.LOADED"
        // with that FILENAME.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
