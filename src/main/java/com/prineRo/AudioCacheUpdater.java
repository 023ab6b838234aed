/*
 * When the map for AUDIO_CACHE_FILENAME is in memory it is updated there, so its status listener
 * hears each change. Otherwise the index file is read, or a fresh map made, just for this update.
 * Either way the file is rewritten at once. Requests with any other action are dropped without a
 * broadcast.
 */
package com.prineRo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the index file that was current when
 * it started (AUDIO_CACHE_FILENAME) rather than in the service's current one, then broadcasts
 * SAVED or ERROR with the request's extras, which carry AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.prineRo.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.prineRo.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.prineRo.extra.KEY");
        String path = intent.getStringExtra("com.prineRo.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
            if (cache == null)
                cache = file.exists() ? AudioCacheMap.read(file, AudioCacheService.getDefaultCapacity())
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            // Only the file's name is stored. getPath later joins it with the cache directory.
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            // The status is set last, so the final listener call already sees the file name and
            // the cached flag in place.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent("com.prineRo.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras go back, so the receiver finds KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT in the
        // result.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
