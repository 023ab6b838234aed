/*
 * Runs Audio602432 through the shared ScreenDriver cycle and checks the parts that go through its
 * own playlist manager: the saved playlist file and status, the cache entries on row 2, and
 * downloading before playing. Its track-info dialog reads asset tags, and it keeps a failed status
 * page under lastMetadataHtml.
 */
package com.prineRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Audio602432's own paths: its manager, cache and track-info calls. */
@RunWith(RobolectricTestRunner.class)
public class Audio602432Test {
    private static final String REMOTE = "http://localhost:8090/remote.ogg";
    private final ScreenDriver<Audio602432> driver = new ScreenDriver<>(Audio602432.class);
    private Audio602432 screen;

    @Before
    public void launch() throws Exception {
        screen = driver.launch(6);
    }

    @After
    public void stop() throws Exception {
        driver.close();
    }

    @Test
    public void itsManagerExpandsAndSavesThePlaylist() {
        assertEquals("Chime", ((AudioItem) ((AudioListAdapter) driver.list.getAdapter()).getItem(0)).title);
        // The saved status may arrive after launch, so it is polled; the JSON file must then exist
        // in the app's files directory.
        assertTrue(driver.runUntil(() -> Audio602432_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED));
        assertTrue(driver.context.getFileStreamPath("Audio602432_playlist.json").exists());
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        driver.tagAsset("Audio602432/playlist_2/chime.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Works");

        Dialog dialog = driver.trackInfo(0, () -> screen.showingTrackInfo);
        assertEquals("Chime", ScreenDriver.shown(dialog, R.id.title_text));
        assertEquals("Bell Works", ScreenDriver.shown(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoRemembersABadStatusPage() throws Exception {
        driver.serveNoStatusPage();

        Dialog dialog = driver.trackInfo(3, () -> screen.showingTrackInfo);
        assertEquals("Live tone", ScreenDriver.shown(dialog, R.id.title_text));
        // On this screen the failed page's URL goes into lastMetadataHtml, not lastBadHtml.
        assertEquals("http://localhost:8090/stream", screen.lastMetadataHtml);
    }

    @Test
    public void downloadsResetsAndDeletesARowsFile() {
        driver.choose(2, 12);
        assertTrue(driver.runUntil(() -> AudioCacheMap.shared().isCached(REMOTE)));
        // Tapping the downloaded row and letting it play for a second gives it a position, and the
        // next two entries are checked against that.
        driver.tap(2);
        driver.system.runFor(1000);
        driver.choose(2, 16);
        // The cached item's size is read after entry 16 and then after entry 18, which brings it
        // back to 0.
        assertTrue(AudioCacheMap.shared().getItem(REMOTE).size > 0);
        driver.choose(2, 18);
        assertEquals(0, AudioCacheMap.shared().getItem(REMOTE).size);

        File file = new File(AudioCacheMap.shared().getPath(REMOTE));
        driver.choose(2, 19);
        assertTrue(driver.runUntil(() -> !file.exists()));
        assertFalse(AudioCacheMap.shared().isCached(REMOTE));
    }

    @Test
    public void downloadAndPlayGoesThroughItsManager() {
        driver.choose(2, 11);
        assertTrue(driver.runUntil(() -> driver.service().isPlaying()));
        // Position 2 plays once the download completes, and not as a stream.
        assertEquals(2, driver.service().getPlaylist().getCurrentIndex());
        assertFalse(driver.service().isStreaming());
    }
}
