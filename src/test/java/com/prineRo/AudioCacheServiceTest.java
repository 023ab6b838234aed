/*
 * Drives AudioCacheService under Robolectric the way the app's screens do. Each test binds the
 * service, takes the service object out of the LocalServiceBinder, and selects an index file. It
 * then sends action intents and waits, through AndroidSystem.runUntil, for an item state or for
 * one of the local broadcasts recorded by LocalBroadcasts. A fresh TestHttpServer serves the
 * bodies to download in each test and is closed afterwards. restartProcess stops and unbinds the
 * service and clears the static cache maps, so the next bind has to read its index files back from
 * storage.
 */
package com.prineRo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix of every broadcast action this service sends; the six suffixes below are the
     * kinds the tests look for.
     */
    private static final String BROADCAST = "com.prineRo.AudioCache.broadcast.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final AndroidSystem system = new AndroidSystem();
    /**
     * Only these full action names are recorded; tests later ask has() whether one arrived and
     * last() for its newest intent.
     */
    private final LocalBroadcasts broadcasts = new LocalBroadcasts(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
            BROADCAST + "DELETED", BROADCAST + "STATUS_CHANGE", BROADCAST + "LOADED", BROADCAST + "SAVED");
    private TestHttpServer server;
    private AudioCacheService cache;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the running service through serviceReference, so tests call its
            // methods directly as well as sending intents.
            cache = (AudioCacheService) ((LocalServiceBinder<?>) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Before
    public void bindAsTheScreensDo() throws Exception {
        server = new TestHttpServer();
        bind();
    }

    private void bind() {
        // Cleared first so the wait below succeeds only once this bind has delivered a service,
        // not with the object from before a restart.
        cache = null;
        context.bindService(new Intent(context, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        assertTrue(system.runUntil(5000, () -> cache != null));
        // Every test starts on audio_cache.dat; the switching tests rely on that being the default
        // index.
        cache.selectCache("audio_cache.dat");
    }

    private void restartProcess() {
        // Both stop and unbind are needed, because an Android service is only destroyed once it is
        // neither started nor bound.
        context.stopService(new Intent(context, AudioCacheService.class));
        context.unbindService(connection);
        // Gives the teardown time to run before the next bind.
        system.runFor(50);
        // Dropping the static in-memory maps makes the rebound service load from the index files,
        // so a failed save would show up as a missing item.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio602435_cache.dat", null);
        bind();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void start(String action, String uri) {
        Intent intent = new Intent("com.prineRo.AudioCache.action." + action, null, context, AudioCacheService.class);
        intent.putExtra("com.prineRo.extra.FROM_URI", uri);
        context.startService(intent);
    }

    /**
     * Returns false if the limit passes without the item reaching status; callers assert the
     * result.
     */
    private boolean statusReached(String uri, CacheItem.Status status) {
        return system.runUntil(10000, () -> cache.getCacheItem(uri).state == status);
    }

    private String download(String path, byte[] body) {
        // The last argument false serves the body at once; true makes the response wait until
        // server.released is counted down, as the slow tests do.
        String uri = server.serve(path, "audio/mpeg", body, false);
        start("DOWNLOAD", uri);
        assertTrue(statusReached(uri, CacheItem.Status.DOWNLOADED));
        return uri;
    }

    /**
     * Both URIs end in track.mp3, so the cache must derive distinct file names, both in its cache
     * directory, and must stop the foreground once done.
     */
    @Test
    public void downloadsTwoUrisUnderDistinctNamesInTheCacheDirectory() throws Exception {
        byte[] first = "first track".getBytes();
        byte[] second = "second track".getBytes();
        String uri1 = download("/one/track.mp3", first);
        String uri2 = download("/two/track.mp3", second);

        String path1 = cache.getItemPath(uri1);
        String path2 = cache.getItemPath(uri2);
        assertNotEquals(path1, path2);
        assertEquals(cache.getCacheDirectory(), new File(path1).getParent());
        assertArrayEquals(first, Files.readAllBytes(new File(path1).toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(path2).toPath()));
        assertTrue(cache.getCacheItem(uri1).cached);
        // Checked against path2 because last() returns the newest DOWNLOADED broadcast, which
        // belongs to the second download.
        assertEquals(path2, broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra("com.prineRo.extra.TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aCachedUriIsAlreadyInCacheAndTheNotificationGoes() {
        String uri = download("/track.mp3", "bytes".getBytes());
        // A second DOWNLOAD of a cached URI must answer ALREADY_IN_CACHE and still leave the
        // foreground.
        start("DOWNLOAD", uri);

        assertTrue(system.runUntil(5000, () -> broadcasts.has(BROADCAST + "ALREADY_IN_CACHE")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = download("/track.mp3", "bytes".getBytes());
        File file = new File(cache.getItemPath(uri));
        start("DELETE", uri);

        assertTrue(system.runUntil(5000, () -> broadcasts.has(BROADCAST + "DELETED")));
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(uri).cached);
    }

    @Test
    public void cancelEndsCancelled() {
        // Passing true holds the response open, so the download stays in DOWNLOADING and the
        // service stays in the foreground with the download notification.
        String uri = server.serve("/slow.mp3", "audio/mpeg", new byte[3000], true);
        start("DOWNLOAD", uri);
        assertTrue(statusReached(uri, CacheItem.Status.DOWNLOADING));
        assertFalse(shadowOf(cache).isForegroundStopped());
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());

        cache.cancelDownload(uri);
        assertTrue(statusReached(uri, CacheItem.Status.CANCELLED));
        assertFalse(cache.getCacheItem(uri).cached);
    }

    @Test
    public void anHtmlAnswerEndsInError() {
        // The .mp3 path is answered as text/html, and the item must end in ERROR without being
        // marked cached.
        String uri = server.serve("/page.mp3", "text/html", "<html></html>".getBytes(), false);
        start("DOWNLOAD", uri);

        assertTrue(statusReached(uri, CacheItem.Status.ERROR));
        assertFalse(cache.getCacheItem(uri).cached);
    }

    @Test
    public void aSavedIndexLoadsBackInAFreshService() {
        String uri = download("/track.mp3", "bytes".getBytes());
        String fileName = cache.getCacheItem(uri).fileName;
        // SAVE_CACHE writes the index; the test waits for SAVED so the file exists before the
        // restart clears memory.
        Intent save = new Intent("com.prineRo.AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class);
        context.startService(save);
        assertTrue(system.runUntil(5000, () -> broadcasts.has(BROADCAST + "SAVED")));

        restartProcess();
        // LOADED must arrive after the rebind, and the item must come back with the same fileName
        // and DOWNLOADED state.
        assertTrue(system.runUntil(5000, () -> broadcasts.has(BROADCAST + "LOADED")));

        CacheItem item = cache.getCacheItem(uri);
        assertTrue(item.cached);
        assertEquals(fileName, item.fileName);
        assertEquals(CacheItem.Status.DOWNLOADED, item.state);
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedAfterIt() throws Exception {
        // The URI is never fetched here; only its recorded state matters to the save.
        String uri = "http://localhost:8090/remote.ogg";
        cache.setItemState(uri, CacheItem.Status.QUEUED);
        Intent save = new Intent("com.prineRo.AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class);
        context.startService(save);
        // deliverStartedServices hands the save to the service, and the short sleep lets it begin
        // before the state change below, so PAUSED lands while the save runs.
        system.deliverStartedServices();
        Thread.sleep(5);
        cache.setItemState(uri, CacheItem.Status.PAUSED);
        assertTrue(system.runUntil(5000, () -> broadcasts.has(BROADCAST + "SAVED")));

        broadcasts.received.clear();
        // ONLY_IF_CHANGED must still produce SAVED, which shows the change made during the first
        // save was not counted as saved.
        context.startService(new Intent(save).putExtra("com.prineRo.extra.ONLY_IF_CHANGED", true));
        assertTrue(system.runUntil(5000, () -> broadcasts.has(BROADCAST + "SAVED")));
    }

    @Test
    public void aDownloadFinishingAfterASwitchIsRecordedInItsOwnIndexFile() {
        // The download begins under this index, and the switch back happens while the held
        // response keeps it running.
        cache.selectCache("Audio602435_cache.dat");
        String uri = server.serve("/slow.mp3", "audio/mpeg", "slow bytes".getBytes(), true);
        start("DOWNLOAD", uri);
        assertTrue(statusReached(uri, CacheItem.Status.DOWNLOADING));
        cache.selectCache("audio_cache.dat");
        server.released.countDown();

        assertTrue(system.runUntil(10000, () -> broadcasts.has(BROADCAST + "DOWNLOADED")));
        // On finishing, the download must be recorded in the index that was active when it
        // started, written to disk, and absent from the now-selected audio_cache.dat.
        assertTrue(context.getFileStreamPath("Audio602435_cache.dat").exists());
        assertTrue(AudioCacheService.getCacheMap("Audio602435_cache.dat").isCached(uri));
        assertFalse(cache.getCacheItem(uri).cached);
    }

    @Test
    public void mergeAndDeleteTakesInAScreensIndexFile() {
        cache.selectCache("Audio602435_cache.dat");
        String uri = download("/track.mp3", "bytes".getBytes());
        // Waits for the SAVED broadcast naming this index, so the file is on disk before
        // restartProcess clears memory.
        assertTrue(system.runUntil(5000, () -> "Audio602435_cache.dat".equals(
                broadcasts.last(BROADCAST + "SAVED").getStringExtra("com.prineRo.extra.FILENAME"))));
        restartProcess();

        // mergeAndDelete must fold that index into audio_cache.dat and then remove its file.
        cache.mergeAndDelete("Audio602435_cache.dat");
        assertTrue(system.runUntil(10000, () -> !context.getFileStreamPath("Audio602435_cache.dat").exists()));
        assertTrue(cache.getCacheItem(uri).cached);
    }
}
