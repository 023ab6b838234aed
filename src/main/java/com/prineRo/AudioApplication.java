/*
 * Application.onCreate runs before any of the app's activities, services or receivers is created,
 * so these statics are set before the cache and network code reads them.
 */
package com.prineRo;

import android.app.Application;

import java.io.File;

/**
 * Hands the application's context to the parts that have none: the network checks and the audio
 * cache's directory.
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.context = getApplicationContext();
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
    }
}
