/*
 * Exercises AudioService playback, its use of files cached by AudioCacheService, loading a
 * playlist through a playlist manager, and SetRingtoneService. Most tests bind AudioService with
 * the START action and give it a Playlist built from the Audio602430 resource arrays. They then
 * send action intents whose effects show in STATE_CHANGED broadcasts and in the service's getters.
 * A ShadowMediaPlayer create listener gathers every player the service makes, so tests can fire a
 * completion or read a data source. One ServiceConnection serves both services and sorts the bound
 * object by its type.
 */
package com.prineRo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import com.prineRo.stubs.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AndroidSystem system = new AndroidSystem();
    private final LocalBroadcasts broadcasts = new LocalBroadcasts("com.prineRo.broadcast.STATE_CHANGED",
            "com.prineRo.SetRingtoneService.RINGTONE_SET", "com.prineRo.SetRingtoneService.ERROR");
    /**
     * Filled in creation order by the listener set in bindWithPlaylist, so the last entry is the
     * player most recently made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService audio;
    private AudioCacheService cache;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Shared by both bindings: an AudioService goes to audio and anything else is taken as
            // the AudioCacheService.
            Object bound = ((LocalServiceBinder<?>) service).serviceReference.get();
            if (bound instanceof AudioService)
                audio = (AudioService) bound;
            else
                cache = (AudioCacheService) bound;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /** Binds the player as the screens do and hands it Audio602430's tracks. */
    private Playlist bindWithPlaylist(Playlist.RepeatMode repeat) {
        // Registered before binding so that even the first player the service creates is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Intent intent = new Intent("com.prineRo.audio.action.START", null, context, AudioService.class);
        intent.putExtra("com.prineRo.extra.PLAYER_TYPE", 0);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        assertTrue(system.runUntil(5000, () -> audio != null));
        // The key names the playlist, and addTracks reads the file, title, description and type
        // arrays before build() makes the Playlist the service plays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio602430/playlist_1";
        expander.repeatMode = repeat;
        Playlist playlist = expander.addTracks(context, R.array.Audio602430_track_files, R.array.Audio602430_track_titles,
                R.array.Audio602430_track_descriptions, R.array.Audio602430_track_types).build();
        audio.setPlaylist(playlist);
        return playlist;
    }

    /**
     * Callers pass -1 where no track is chosen; the runFor afterwards gives the service time to
     * handle the intent before any assertion.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        intent.putExtra("com.prineRo.extra.TRACK_INDEX", index);
        context.startService(intent);
        system.runFor(50);
    }

    private String lastState() {
        // Returns the STATE extra of the newest STATE_CHANGED broadcast, such as "Playing" or
        // "Paused".
        return broadcasts.last("com.prineRo.broadcast.STATE_CHANGED").getStringExtra("com.prineRo.extra.STATE");
    }

    @Test
    public void playsPausesSkipsAndStops() {
        // Track 0 is titled "Rise" with a duration of 3000, and the playlist's own state mirrors
        // the service's.
        Playlist playlist = bindWithPlaylist(Playlist.RepeatMode.OFF);
        send(audio.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals("Rise", audio.getNowPlayingText());
        assertEquals(3000, audio.getDuration());
        assertEquals(AudioService.State.Playing, playlist.state);

        send(audio.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        // Next after a pause resumes playing on row 1 ("Fall"), so the pause does not carry over
        // to the next track.
        send(audio.getNextAction(), -1);
        assertEquals("Playing", lastState());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Fall", audio.getNowPlayingText());

        send(audio.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        // After stop the position reads -1 and the now-playing text is empty.
        assertEquals(-1, audio.getCurrentPosition());
        assertEquals("", audio.getNowPlayingText());
    }

    @Test
    public void allTracksWrapsAfterTheLast() {
        Playlist playlist = bindWithPlaylist(Playlist.RepeatMode.ALL_TRACKS);
        // Starting on the last row and firing that player's completion must, under ALL_TRACKS,
        // create a second player and wrap the index to 0.
        send(audio.getPlayAction(), playlist.size() - 1);
        players.get(players.size() - 1).getOnCompletionListener().onCompletion(null);
        system.runFor(50);
        assertTrue(audio.isPlaying());
        assertEquals(2, players.size());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aFileThatEndsPlaysTheNextRow() {
        Playlist playlist = bindWithPlaylist(Playlist.RepeatMode.OFF);
        send(audio.getPlayAction(), 1);
        // Idling the main looper for 3100 runs past the end of row 1, and its completion must move
        // on to row 2, which is streamed because nothing is cached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(audio.isStreaming());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCachedFile() throws Exception {
        // MediaServer serves stubs/media on port 8090 only inside this block, so when row 2 is
        // played afterwards it can only come from the cached copy.
        try (MediaServer server = new MediaServer(8090, new File("stubs/media"))) {
            context.bindService(new Intent(context, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
            assertTrue(system.runUntil(5000, () -> cache != null));
            cache.selectCache("audio_cache.dat");
            cache.requestDownload("http://localhost:8090/remote.ogg");
            assertTrue(system.runUntil(10000, () -> cache.isFileCached("http://localhost:8090/remote.ogg")));
        }
        bindWithPlaylist(Playlist.RepeatMode.OFF);
        send(audio.getPlayAction(), 2);

        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        // The last player's data source must be the cache's file path, not the remote URL.
        assertEquals(DataSource.toDataSource(cache.getItemPath("http://localhost:8090/remote.ogg")),
                players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void downloadAndPlayLoadsThePlaylistThroughItsManager() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio602435/playlist_3";
        // Writes the Audio602435 playlist to a JSON file, which the manager's load intent later
        // reads back.
        new Playlist.PlaylistLoader(expander.addTracks(context, R.array.Audio602435_track_files, R.array.Audio602435_track_titles,
                R.array.Audio602435_track_descriptions, R.array.Audio602435_track_types).build()).save(context, "Audio602435_playlist.json");
        bindWithPlaylist(Playlist.RepeatMode.OFF);

        // PLAY names a playlist other than the bound one, so the service has to send
        // PLAYLIST_LOAD_INTENT to the manager and play row 1 with the given title only once that
        // playlist arrives.
        Intent play = new Intent("com.prineRo.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("com.prineRo.extra.TRACK_INDEX", 1);
        play.putExtra("com.prineRo.extra.PLAYLIST_ID", "Audio602435/playlist_3");
        play.putExtra("com.prineRo.extra.PLAYLIST_MANAGER_PREFIX", Audio602435_PlaylistManager.getActionPrefix());
        play.putExtra("com.prineRo.extra.TITLE", "Evening tone");
        play.putExtra("com.prineRo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Audio602435_PlaylistManager.createLoadIntent(context, "Audio602435_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        // Sent through PendingIntent.send rather than startService.
        PendingIntent.getService(context, 2, play, PendingIntent.FLAG_IMMUTABLE).send();

        assertTrue(system.runUntil(5000, () -> audio.isPlaying() && audio.getPlaylist().id.equals("Audio602435/playlist_3")));
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals("Evening tone", audio.getNowPlayingText());
    }

    /**
     * Copies the stream to the end, stopping when read returns -1, so two streams' whole contents
     * can be compared.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; )
            bytes.write(buffer, 0, count);
        return bytes.toByteArray();
    }

    /**
     * The AUDIO_FOLDER extra is joined with the item's name when the asset is opened, matching the
     * Audio602430/playlist_1/rise.ogg path the test reads back.
     */
    private Intent ringtone(String url, AudioItem.TrackType type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.prineRo.SetRingtoneService.AUDIO_ITEM", new AudioItem(url, "Rise", "", type));
        intent.putExtra("com.prineRo.SetRingtoneService.AUDIO_FOLDER", "Audio602430/playlist_1");
        intent.putExtra("com.prineRo.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        return intent;
    }

    @Test
    public void setsAnAssetAsTheRingtoneAndRefusesAMissingOne() throws Exception {
        // The asset must be copied into MediaStore and made the default ringtone; the RINGTONE_URI
        // in the broadcast must equal that default.
        context.startService(ringtone("rise.ogg", AudioItem.TrackType.ASSET));
        assertTrue(system.runUntil(5000, () -> broadcasts.has("com.prineRo.SetRingtoneService.RINGTONE_SET")));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertEquals(uri.toString(), broadcasts.last("com.prineRo.SetRingtoneService.RINGTONE_SET")
                .getStringExtra("com.prineRo.SetRingtoneService.RINGTONE_URI"));
        // The row must be named rise.ogg with IS_RINGTONE 1, and its stored bytes must equal the
        // asset's.
        try (Cursor row = context.getContentResolver().query(uri, null, null, null, null);
             InputStream copy = context.getContentResolver().openInputStream(uri);
             InputStream asset = context.getAssets().open("Audio602430/playlist_1/rise.ogg")) {
            assertTrue(row.moveToFirst());
            assertEquals("rise.ogg", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            assertArrayEquals(readAll(asset), readAll(copy));
        }

        // An asset that does not exist must end in the ERROR broadcast.
        context.startService(ringtone("missing.ogg", AudioItem.TrackType.ASSET));
        assertTrue(system.runUntil(5000, () -> broadcasts.has("com.prineRo.SetRingtoneService.ERROR")));
    }
}
