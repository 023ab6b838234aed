package com.prineRo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist.
 */
public class AudioService extends Service {

    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * The running service, for the playlist managers' hooks, which have no binding.
     */
    private static volatile AudioService instance;

    private volatile Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        Playlist current = playlist;
        return current != null ? current.getCurrentItem() : null;
    }

    /**
     * A manager loaded a new copy of a playlist: when it is the one playing, its current track
     * becomes the one playing, so that handing the copy over keeps the track.
     */
    static void onPlaylistLoaded(Playlist newPlaylist) {
        AudioService service = instance;
        if (service == null || newPlaylist == null || !newPlaylist.isSameAs(service.getPlaylist())) return;
        AudioItem current = service.getCurrentItem();
        if (current == null) return;
        int index = newPlaylist.indexOf(current);
        if (index == -1)
            index = newPlaylist.indexOfUrl(current.url);
        if (index != -1)
            newPlaylist.setCurrentIndex(index);
    }

    static void onPlaylistExpanded(Playlist newPlaylist) {
        onPlaylistLoaded(newPlaylist);
    }
}
