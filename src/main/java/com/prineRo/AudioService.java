/*
 * Runs playback as a service that screens both bind to and start with intents. Every command ends
 * in play, pause, resume or stop, and each of these goes through setState. setState changes the
 * state, the playlist's copy of it, the STATE_CHANGED broadcast and the foreground notification
 * together. play builds a new MediaPlayer for each track and prepares it asynchronously;
 * onPrepared, onCompletion and onError carry on from the player's side. A downloaded track's
 * position is saved to its AudioCacheMap entry on each switch, pause and stop, and is read back
 * when the track is prepared again.
 */
package com.prineRo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist through MediaPlayer: an ASSET from the playlist's folder, a remote
 * track from its file in the audio cache when it was downloaded, otherwise from its URL. The
 * screens bind it (action START), hand it their playlist and start it with the play, pause, stop,
 * next and previous actions; it tells them what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Kept in step with the playlist's own state field by setState and setPlaylist; Preparing
     * lasts from play until onPrepared or an error.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Prefixes joined with a name to build the start actions, the extra keys and the local
     * broadcast actions, for example ACTION plus PLAY.
     */
    private static final String ACTION = "com.prineRo.audio.action.";
    private static final String EXTRA = "com.prineRo.extra.";
    private static final String BROADCAST = "com.prineRo.broadcast.";
    /**
     * A failed remote track is prepared again this many times before the error is reported.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * The running service, for the playlist managers' hooks, which have no binding.
     */
    private static volatile AudioService instance;

    /**
     * How often the current track failed in a row; the screens reset it when the listener acts.
     */
    public int retryCount;
    private boolean resumePending;
    private volatile Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer, so player is non-null whenever it
     * holds; the position, duration and seek methods check it first.
     */
    private boolean prepared;
    /**
     * Set by play when the track is read from its URL and not cleared on stop, which is why
     * isStreaming also checks the state.
     */
    private boolean streaming;
    /**
     * Taken from the binding or start intent and sent in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    /**
     * A download-and-play request waiting for its playlist manager to load the playlist.
     */
    private volatile String pendingPlaylistId;
    /**
     * Filled by onPlaylistLoaded when a loaded copy's id matches pendingPlaylistId; the waiting
     * receiver plays only from this.
     */
    private volatile Playlist pendingPlaylist;
    private int pendingIndex;
    private String pendingTitle;
    /**
     * At most one is registered, because waitForPlaylist first removes any earlier one.
     */
    private BroadcastReceiver loadedReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static onPlaylistLoaded hook, which returns early while this is null.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // From Android O a notification must name an existing channel; buildNotification uses this
        // same channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Stopping first saves the position and releases the player and the audio focus; the
        // instance is cleared last, so the hooks find the service until then.
        stop();
        stopWaitingForPlaylist();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // An intent without the extra keeps the current player type.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new LocalServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) return START_NOT_STICKY;
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Three cases: a request naming a playlist other than the current one (or arriving
            // when none is set) waits for that playlist to load; a paused service asked for no
            // track (-1) or for the current one resumes in place; anything else plays the given
            // track, with -1 becoming track 0.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
                waitForPlaylist(playlistId, index, intent);
            else if (state == State.Paused && playlist != null && (index == -1 || playlist.isCurrentIndex(index)))
                resume();
            else
                play(Math.max(index, 0));
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getNextAction())) {
            // When next or previous returns false, nothing plays.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                play(playlist.getCurrentIndex());
        } else if (action.equals(getPreviousAction())) {
            if (playlist != null && playlist.previous())
                play(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: once the process is killed, the system does not recreate the service
        // on its own.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // The new playlist takes the service's current state, so it reads the same as getState.
        if (newPlaylist != null)
            newPlaylist.state = state;
        playlist = newPlaylist;
    }

    public AudioItem getCurrentItem() {
        // Read once into a local because playlist is volatile and may be swapped between the check
        // and the call.
        Playlist current = playlist;
        return current != null ? current.getCurrentItem() : null;
    }

    /**
     * The service pauses by itself when another app takes the audio focus for a while; it resumes
     * when the focus comes back unless the listener acted in between and cleared this.
     */
    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * A track is loaded: it plays or is paused.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * The track comes over the network rather than from the app or the audio cache.
     */
    public boolean isStreaming() {
        return streaming && state != State.Stopped;
    }

    /**
     * Milliseconds into the track, or -1 when none is loaded.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, or -1 when none is loaded or it is a live stream.
     */
    public int getDuration() {
        if (!prepared) return -1;
        AudioItem item = getCurrentItem();
        // Live streams and players that report 0 or a negative length both give -1; this also
        // keeps onPrepared from seeking in them.
        int duration = player.getDuration();
        return item == null || item.type.isLiveStream() || duration <= 0 ? -1 : duration;
    }

    public void seekTo(int position) {
        if (!prepared) return;
        player.seekTo(position);
        // The requested position is broadcast at once, before MediaPlayer has finished the seek.
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current track's title, or "" when nothing is playing.
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null && state != State.Stopped ? item.title : "";
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        // The outgoing track's position has to be read before releasePlayer discards the player
        // and clears prepared.
        rememberPosition();
        releasePlayer();
        // The index is set first, so getCurrentItem and the broadcasts below refer to the new
        // track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // A new player for each track; onPrepared tells an older player's callback apart by
        // identity.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // With no cache entry the path stays empty and the cache branch is skipped; an entry
            // whose file is gone from disk also falls back to the URL.
            String cachedPath = AudioCacheMap.shared().isCached(item.url) ? AudioCacheMap.shared().getPath(item.url) : "";
            streaming = false;
            // Order of sources: an asset, then a complete cached file, then the URL. Assets open
            // under the playlist's folder, so folder music and url a.mp3 open music/a.mp3; with an
            // empty folder the bare url is used.
            if (item.isAsset()) {
                AssetFileDescriptor asset = getAssets().openFd(playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else if (cachedPath.length() > 0 && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.url);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(e.getMessage());
            return;
        }
        // Preparing, the new track and its title are broadcast before prepareAsync, so screens
        // show the track while it loads.
        setState(State.Preparing);
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores a prepare callback from a player that play has since replaced.
        if (mediaPlayer != player) return;
        prepared = true;
        AudioItem item = getCurrentItem();
        // The cache entry's size holds the last position reached; onCompletion sets it back to 0.
        int start = item != null ? AudioCacheMap.shared().getItem(item.url).size : 0;
        // Only a position inside the track is used: a stored 90000 with a 240000 ms track seeks to
        // 90000, while a live stream's duration of -1 never passes.
        if (start > 0 && start < getDuration())
            player.seekTo(start);
        // Focus is asked for each time playback starts, so onAudioFocusChange hears when other
        // apps take it.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(State.Playing);
    }

    private void resume() {
        if (!prepared) return;
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(State.Playing);
    }

    private void pause() {
        // Only a prepared, playing player pauses; the position is saved after pausing, so it
        // matches where the sound stopped.
        if (state != State.Playing || !prepared) return;
        player.pause();
        rememberPosition();
        setState(State.Paused);
    }

    private void stop() {
        if (state == State.Stopped) return;
        // The position is saved while the player still exists, since releasePlayer drops it next.
        rememberPosition();
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        setState(State.Stopped);
    }

    /**
     * At a track's end the repeat and shuffle modes decide what follows; nothing does after the
     * last track unless ALL_TRACKS.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A finished downloaded track goes back to position 0, so it starts from the beginning
        // next time.
        AudioItem item = getCurrentItem();
        if (item != null && !item.isAsset())
            AudioCacheMap.shared().setSize(item.url, 0);
        // A track that played to its end resets the retry count for the one that follows.
        retryCount = 0;
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
            play(playlist.getCurrentIndex());
        else {
            // Clearing prepared first keeps stop's rememberPosition from writing the end position
            // over the 0 just stored.
            prepared = false;
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem item = getCurrentItem();
        // A remote track is prepared again up to MAX_RETRIES times. The first three errors in a
        // row retry (retryCount 0, 1, 2), and the fourth reports the failure.
        if (item != null && item.isRemote() && retryCount < MAX_RETRIES) {
            retryCount++;
            // Cleared so that play's rememberPosition does not read from the failed player.
            prepared = false;
            play(playlist.getCurrentIndex());
        } else {
            fail(getString(R.string.error_playing_track, item != null ? item.title : ""));
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // The release here clears prepared, so stop does not ask the failed player for its
        // position. stop returns early when already stopped, so the player could not be left for
        // stop to release.
        releasePlayer();
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A short loss pauses and marks the pause to be resumed. A gain resumes only if that mark
        // is still set and the service is still paused. A lasting loss pauses and drops the mark,
        // so playback waits for the listener.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && state == State.Playing) {
            pause();
            resumePending = true;
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && resumePending && state == State.Paused) {
            resumePending = false;
            resume();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            resumePending = false;
            pause();
        }
    }

    /**
     * A downloaded track's position is kept in its cache entry, so that it plays on from there.
     */
    private void rememberPosition() {
        AudioItem item = getCurrentItem();
        // Assets and live streams keep no position, and an unprepared player has none to read.
        if (prepared && item != null && !item.isAsset() && !item.type.isLiveStream())
            AudioCacheMap.shared().setSize(item.url, player.getCurrentPosition());
    }

    private void releasePlayer() {
        // Cleared even when there is no player, so the getters never reach a null player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // Keeps the playlist's copy in step, as setPlaylist does when a playlist is handed over.
        if (playlist != null)
            playlist.state = newState;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
        // Stopped removes the notification along with the foreground. Any other state posts or
        // updates it, and Paused then leaves the foreground while the notification stays shown.
        if (newState == State.Stopped) {
            stopForeground(true);
        } else {
            startForeground(R.id.audio_player_notification, buildNotification());
            if (newState == State.Paused)
                stopForeground(false);
        }
    }

    /**
     * Opens the screen that owns the playlist (its name), telling it that it came from here.
     */
    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // Without a screen name the notification has no tap action.
        if (playlist != null && playlist.name.length() > 0) {
            // The playlist's name serves as the screen's class name, and SINGLE_TOP reuses that
            // screen when it is already on top. Request code 0 with UPDATE_CURRENT makes each new
            // notification replace the extras of the last one.
            Intent screen = new Intent().setClassName(this, playlist.name).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // Every broadcast carries the default category, so a receiver's filter must add
        // CATEGORY_DEFAULT to match, as waitForPlaylist's filter does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Download and play: the playlist is not the one here, so its manager loads it (the request's
     * PLAYLIST_LOAD_INTENT) and the track plays once that manager broadcasts PLAYLIST_LOADED for
     * the same id; a row that moved is found again by its TITLE.
     */
    private void waitForPlaylist(String playlistId, int index, Intent request) {
        // Only one request waits at a time; a newer one replaces the older one's receiver.
        stopWaitingForPlaylist();
        pendingPlaylistId = playlistId;
        pendingPlaylist = null;
        pendingIndex = index;
        pendingTitle = request.getStringExtra(EXTRA + "TITLE");
        loadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Two signals are needed: onPlaylistLoaded must store the copy for this id before
                // the manager's PLAYLIST_LOADED broadcast arrives. A broadcast for another id, or
                // one that comes before any copy is stored, is ignored.
                Playlist loaded = pendingPlaylist;
                if (loaded == null || !loaded.id.equals(intent.getStringExtra("com.prineRo.PlaylistManager.extra.PLAYLIST_ID")))
                    return;
                int index = pendingIndex;
                AudioItem item = loaded.getItem(index);
                // When the row at the index is missing or holds another title, the rows are
                // searched by title and the last match wins. If the title has moved from index 3
                // to row 5, row 5 plays; a title found nowhere keeps index 3, and play skips it if
                // invalid.
                if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title)))
                    for (int i = 0; i < loaded.size(); i++)
                        if (pendingTitle.equals(loaded.getItem(i).title))
                            index = i;
                // The receiver is removed before playing, so a second broadcast cannot start the
                // track again.
                stopWaitingForPlaylist();
                setPlaylist(loaded);
                // A newly handed-over playlist starts with a fresh retry count.
                retryCount = 0;
                play(index);
            }
        };
        // The action is the request's manager prefix plus broadcast.PLAYLIST_LOADED.
        IntentFilter filter = new IntentFilter(request.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadedReceiver, filter);
        // Without a load intent the receiver still waits; a cancelled one ends the wait at once.
        PendingIntent loadIntent = request.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        try {
            if (loadIntent != null)
                loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            stopWaitingForPlaylist();
        }
    }

    private void stopWaitingForPlaylist() {
        if (loadedReceiver != null)
            broadcastManager.unregisterReceiver(loadedReceiver);
        loadedReceiver = null;
        pendingPlaylistId = null;
    }

    /**
     * A manager loaded a new copy of a playlist: when it is the one playing, its current track
     * becomes the one playing, so that handing the copy over keeps the track; when a download and
     * play waits for it, it is kept for that.
     */
    static void onPlaylistLoaded(Playlist newPlaylist) {
        // Read once because onDestroy may clear instance at any time.
        AudioService service = instance;
        if (service == null || newPlaylist == null) return;
        // A copy for the awaited id is stored for the receiver whether or not it is the playlist
        // now playing.
        if (newPlaylist.id.equals(service.pendingPlaylistId))
            service.pendingPlaylist = newPlaylist;
        AudioItem current = service.getCurrentItem();
        // Only a copy of the playing playlist is touched, and only when a track is current.
        if (current == null || !newPlaylist.isSameAs(service.getPlaylist())) return;
        // The track is found by item first, then by URL; if neither finds it, the copy's current
        // index is left as it was.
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
