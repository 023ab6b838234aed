/*
 * Handles requests one at a time on the IntentService worker thread. Only a map held in memory
 * under FILENAME is written; with none, the result is ERROR and no file is touched. Unlike the
 * loader, the broadcast carries only FILENAME, not the rest of the request's extras.
 */
package com.prineRo;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map published under FILENAME (AudioCacheService.putCacheMap) to that index file and
 * broadcasts SAVED or ERROR. It is started as a foreground service, so it shows the cache's
 * notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Also used by AudioCacheUpdater, which is started the same way.
     */
    static void startForeground(Service service) {
        // AudioCacheUpdater uses the same notification id, so either service shows the same
        // notification, posted on channel "audio_cache".
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground is called for every start request, before super queues the request for
        // the worker thread.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.prineRo.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.prineRo.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.prineRo.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // Passing true removes the notification. The IntentService is destroyed once its queue is
        // empty.
        stopForeground(true);
        super.onDestroy();
    }
}
