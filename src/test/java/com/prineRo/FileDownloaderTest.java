/*
 * Tests FileDownloader on its own, starting it with the same extras AudioCacheService passes and
 * following its DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts. A
 * TestHttpServer made before each test serves the bodies. A held response, released through
 * server.released, keeps a download running long enough to cancel it. target, track.mp3 in the app
 * cache directory, is the default destination, and its parent folder serves as the folder target.
 */
package com.prineRo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String BROADCAST = "com.prineRo.FileDownloader.broadcast.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final AndroidSystem system = new AndroidSystem();
    private final LocalBroadcasts broadcasts = new LocalBroadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
            BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");
    private TestHttpServer server;
    private final File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");

    @Before
    public void startServer() throws Exception {
        server = new TestHttpServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void download(String url) {
        download(url, target);
    }

    /** Starts FileDownloader the way AudioCacheService does. */
    private void download(String url, File to) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra("com.prineRo.extra.FROM_URI", url);
        intent.putExtra("com.prineRo.extra.TO_PATH", to.getPath());
        intent.putExtra("com.prineRo.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.prineRo.extra.OVERWRITE", false);
        intent.putStringArrayListExtra("com.prineRo.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        context.startService(intent);
    }

    /**
     * CANCEL names the download by its FROM_URI, so only a matching URI is stopped, as the last
     * test checks.
     */
    private void cancel(String url) {
        Intent cancel = new Intent("com.prineRo.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
        cancel.putExtra("com.prineRo.extra.FROM_URI", url);
        context.startService(cancel);
    }

    @Test
    public void downloadsTheServedBytesWithProgress() throws Exception {
        byte[] body = new byte[5000];
        // 5000 bytes of value 7, so the last PROGRESS must report 5000 and the file must match the
        // body byte for byte.
        Arrays.fill(body, (byte) 7);
        String url = server.serve("/track.mp3", "audio/mpeg", body, false);
        download(url);

        assertTrue(system.runUntil(10000, () -> broadcasts.has(BROADCAST + "DOWNLOADED")));
        assertTrue(broadcasts.has(BROADCAST + "DOWNLOADING"));
        assertEquals(5000, broadcasts.last(BROADCAST + "PROGRESS").getLongExtra("com.prineRo.extra.PROGRESS_BYTES", 0));
        assertEquals(target.getAbsolutePath(), broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra("com.prineRo.extra.TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aFolderTargetGetsTheNameOfTheUrlsFile() {
        // With a folder as TO_PATH, the name comes from the URL's /track.mp3, giving exactly the
        // path of target.
        download(server.serve("/track.mp3", "audio/mpeg", "bytes".getBytes(), false), target.getParentFile());

        assertTrue(system.runUntil(10000, () -> broadcasts.has(BROADCAST + "DOWNLOADED")));
        assertEquals(target.getAbsolutePath(), broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra("com.prineRo.extra.TO_PATH"));
        assertTrue(target.exists());
    }

    @Test
    public void anUnacceptableTypeEndsInErrorWithNoFile() {
        // An HTML response must end in ERROR, with no DOWNLOADED broadcast and no file left
        // behind.
        download(server.serve("/7.html", "text/html", "<html></html>".getBytes(), false));

        assertTrue(system.runUntil(10000, () -> broadcasts.has(BROADCAST + "ERROR")));
        assertFalse(broadcasts.has(BROADCAST + "DOWNLOADED"));
        assertFalse(target.exists());
    }

    @Test
    public void cancelOfTheRunningUrlEndsInCancelled() {
        String url = server.serve("/slow.mp3", "audio/mpeg", new byte[3000], true);
        download(url);
        assertTrue(system.runUntil(10000, () -> broadcasts.has(BROADCAST + "DOWNLOADING")));

        cancel(url);
        assertTrue(system.runUntil(10000, () -> broadcasts.has(BROADCAST + "CANCELLED")));
        // Releasing the held response after CANCELLED and running on shows that the rest of the
        // body brings no DOWNLOADED, no ERROR and no partial file.
        server.released.countDown();
        system.runFor(300);

        assertFalse(broadcasts.has(BROADCAST + "DOWNLOADED"));
        assertFalse(broadcasts.has(BROADCAST + "ERROR"));
        assertFalse(target.exists());
    }

    @Test
    public void aCancelOfAnotherUrlLetsTheDownloadEndWithNoError() {
        String url = server.serve("/slow.mp3", "audio/mpeg", new byte[3000], true);
        download(url);
        assertTrue(system.runUntil(10000, () -> broadcasts.has(BROADCAST + "DOWNLOADING")));

        // The added query makes a different URI, so the cancel must be ignored and the download
        // must finish without ERROR or CANCELLED.
        cancel(url + "?other");
        system.runFor(50);
        server.released.countDown();
        assertTrue(system.runUntil(10000, () -> broadcasts.has(BROADCAST + "DOWNLOADED")));
        system.runFor(300);
        assertFalse(broadcasts.has(BROADCAST + "ERROR"));
        assertFalse(broadcasts.has(BROADCAST + "CANCELLED"));
    }
}
