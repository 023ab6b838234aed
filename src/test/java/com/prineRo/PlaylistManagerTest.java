/*
 * Runs the same playlist-manager tests once per screen named by screens(), reaching each screen's
 * manager class through reflection because the class name and one getter name differ per screen.
 * Each test starts the manager with action intents whose names carry the screen's prefix, lets
 * AndroidSystem run until an expected local broadcast appears in LocalBroadcasts, then checks the
 * manager's static current playlist and its stored status. Tests that need the network start a
 * server on port 8090, and stopServer closes it after each test.
 */
package com.prineRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.prineRo.stubs.MediaServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * Each screen's playlist manager, started with the intents its screen sends; the arrays' URLs
 * name the media server on localhost:8090.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The {0} pattern labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each name builds the manager class, its actions and broadcasts, and its track arrays;
        // for example, Audio602435 gives com.prineRo.Audio602435_PlaylistManager.
        return Arrays.asList(new Object[][] {{"Audio602435"}, {"Audio602432"}, {"Audio602430"}, {"Audio600274"}});
    }

    private final String screen;
    private final String prefix;
    private final Class<?> manager;
    private final Context context = RuntimeEnvironment.getApplication();
    private final AndroidSystem system = new AndroidSystem();
    private final LocalBroadcasts broadcasts;
    private AutoCloseable server;

    public PlaylistManagerTest(String screen) throws Exception {
        this.screen = screen;
        prefix = "com.prineRo." + screen + ".PlaylistManager.";
        manager = Class.forName("com.prineRo." + screen + "_PlaylistManager");
        // Built in the constructor, so the receiver is registered before a test starts a service;
        // JUnit makes a new instance, and so a new empty list, for every test.
        broadcasts = new LocalBroadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @After
    public void stopServer() throws Exception {
        if (server != null)
            server.close();
    }

    private int array(String kind) {
        // Looks the resource up by name, so Audio602430 with files gives the array
        // Audio602430_track_files; the result is 0 if the screen has no such array.
        return context.getResources().getIdentifier(screen + "_track_" + kind, "array", context.getPackageName());
    }

    private Playlist current() throws Exception {
        // The getter is static, so it is invoked with a null receiver.
        return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private PlaylistStatus status() throws Exception {
        // Audio602430's manager names its status getter getStatus, while the others name it
        // readStatus; each is static and takes a ContextWrapper.
        return (PlaylistStatus) manager.getDeclaredMethod(screen.equals("Audio602430") ? "getStatus" : "readStatus",
                ContextWrapper.class).invoke(null, context);
    }

    /** As the screen's expandPlaylist: a base playlist, then EXPAND with the four arrays. */
    private Intent expand() throws Exception {
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(context);
        base.key = screen + "/playlist";
        base.subgroupId = "com.prineRo." + screen;
        // The base playlist is made current before EXPAND is sent, which is the same order the
        // screen uses.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, base.build());
        Intent intent = new Intent(prefix + "action.EXPAND", null, context, manager);
        intent.putExtra("com.prineRo.PlaylistManager.extra.FILES_RES_ID", array("files"));
        intent.putExtra("com.prineRo.PlaylistManager.extra.TITLES_RES_ID", array("titles"));
        intent.putExtra("com.prineRo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", array("descriptions"));
        intent.putExtra("com.prineRo.PlaylistManager.extra.TRACK_TYPES_RES_ID", array("types"));
        intent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", screen + "_playlist.json");
        // Saving after the expansion produces the PLAYLIST_SAVED broadcast that the first test
        // waits for.
        intent.putExtra("com.prineRo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private void load(long maxAge) {
        Intent intent = new Intent(prefix + "action.LOAD", null, context, manager);
        intent.putExtra("com.prineRo.PlaylistManager.extra.FILENAME", screen + "_playlist.json");
        // The age limit is in milliseconds: 86400000 is one day, and the stale test passes 50.
        intent.putExtra("com.prineRo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        context.startService(intent);
    }

    @Test
    public void expandSavesAndLoadGivesTheSameTracks() throws Exception {
        server = new MediaServer(8090, new File("stubs/media"));
        context.startService(expand());
        // SAVED comes after the expansion, so once it arrives the current playlist holds the
        // expanded tracks.
        assertTrue(system.runUntil(10000, () -> broadcasts.has(prefix + "broadcast.PLAYLIST_SAVED")));
        Playlist expanded = current();
        String[] files = context.getResources().getStringArray(array("files"));
        // Expansion turns one row into two tracks, so a screen with five rows ends up with six.
        assertEquals(files.length - 1 + 2, expanded.size());
        assertEquals(files[0], expanded.getItem(0).url);
        assertTrue(expanded.getItem(3).type.isLiveStream());
        // MediaServer builds episode URLs from the request's Host header, which is why this URL
        // names localhost:8090.
        assertEquals("http://localhost:8090/podcast/episode2.ogg", expanded.getItem(4).url);
        // Both values match what MediaServer writes into every feed it serves.
        assertEquals("Media server", expanded.creator);
        assertEquals("en", expanded.language);

        // Clearing the current playlist means the load below has to read it back from the file
        // saved above.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
        load(86400000L);
        assertTrue(system.runUntil(5000, () -> broadcasts.has(prefix + "broadcast.PLAYLIST_LOADED")));
        // The file was written moments ago, well inside the one-day limit, so its status is FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        assertTrue(current().matches(expanded));
        assertEquals(expanded.getItem(4).title, current().getItem(4).title);
    }

    @Test
    public void anOldFileIsStaleAndAMissingOneNotFound() throws Exception {
        // Nothing has been saved in this test yet, so the load reports NOT_LOADED and the status
        // is NOT_FOUND.
        load(86400000L);
        assertTrue(system.runUntil(5000, () -> broadcasts.has(prefix + "broadcast.PLAYLIST_NOT_LOADED")));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // Saves a playlist directly, without going through the manager, so the test controls when
        // the file was written.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(context).addTracks(context, array("files"), array("titles"),
                array("descriptions"), array("types")).build()).save(context, screen + "_playlist.json");
        // Runs the system for 100 ms so that the file is older than the 50 ms limit given to the
        // next load.
        system.runFor(100);
        // Drops the first NOT_LOADED so that the wait below can only succeed on the second load's
        // broadcast.
        broadcasts.received.clear();
        load(50);
        assertTrue(system.runUntil(5000, () -> broadcasts.has(prefix + "broadcast.PLAYLIST_NOT_LOADED")));
        assertEquals(PlaylistStatus.STALE, status());
        assertFalse(broadcasts.has(prefix + "broadcast.PLAYLIST_LOADED"));
    }

    @Test
    public void cancelDuringExpandEndsCancelled() throws Exception {
        TestHttpServer feedServer = new TestHttpServer(8090);
        server = feedServer;
        // The feed is held: it sends one byte and then blocks on released, which keeps the
        // expansion in progress while CANCEL arrives.
        feedServer.serve("/podcast/feed.xml", "application/rss+xml", "<rss><channel></channel></rss>".getBytes(), true);
        feedServer.serve("/stream", "audio/ogg", new byte[10], false);
        context.startService(expand());
        // A request count above zero shows the manager has started fetching the feed.
        assertTrue(system.runUntil(5000, () -> feedServer.requests > 0));

        context.startService(new Intent(prefix + "action.CANCEL", null, context, manager));
        system.runFor(50);
        // Releases the held response so the manager's fetch finishes and it can act on the cancel.
        feedServer.released.countDown();
        assertTrue(system.runUntil(3000, () -> broadcasts.has(prefix + "broadcast.ERROR")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertFalse(broadcasts.has(prefix + "broadcast.PLAYLIST_EXPANDED"));
    }

    @Test
    public void anExpandQueuedBehindACancelIsCancelledOnce() throws Exception {
        // Creating the service directly lets both commands reach the same instance before any
        // queued work runs.
        Service service = (Service) Robolectric.buildService(manager.asSubclass(Service.class)).create().get();
        // CANCEL arrives with start id 1, ahead of EXPAND with start id 2.
        service.onStartCommand(new Intent(prefix + "action.CANCEL", null, context, manager), 0, 1);
        service.onStartCommand(expand(), 0, 2);
        system.runFor(500);

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // Of the five watched actions, exactly one broadcast arrives: the single ERROR checked
        // below.
        assertEquals(1, broadcasts.received.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.last(prefix + "broadcast.ERROR").getStringExtra("com.prineRo.PlaylistManager.extra.STATUS"));
    }
}
