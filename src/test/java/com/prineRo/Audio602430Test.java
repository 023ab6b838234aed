/*
 * Runs Audio602430 through the same ScreenDriver cycle as the other screen tests: launched in
 * launch, closed in stop. The tests check that its list is already filled at launch, that its
 * track-info dialog reads asset tags and remembers a bad status page, and that the cache entries
 * download and delete row 2's file.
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Audio602430's own paths: its playlist built at once, its track-info callbacks and its cache calls. */
@RunWith(RobolectricTestRunner.class)
public class Audio602430Test {
    private static final String REMOTE = "http://localhost:8090/remote.ogg";
    private final ScreenDriver<Audio602430> driver = new ScreenDriver<>(Audio602430.class);
    private Audio602430 screen;

    @Before
    public void launch() throws Exception {
        screen = driver.launch(6);
    }

    @After
    public void stop() throws Exception {
        driver.close();
    }

    @Test
    public void downloadAndPlayNamesThePlaylistByItsId() {
        // The first adapter item is already titled "Rise" right after launch, with no wait.
        assertEquals("Rise", ((AudioItem) ((AudioListAdapter) driver.list.getAdapter()).getItem(0)).title);
        driver.choose(2, 11);
        // Playback starts only after the download, so position 2 plays from the cache and not as a
        // stream.
        assertTrue(driver.runUntil(() -> driver.service().isPlaying()));
        assertEquals(2, driver.service().getPlaylist().getCurrentIndex());
        assertFalse(driver.service().isStreaming());
    }

    @Test
    public void trackInfoShowsAFilesTagsWithItsYear() throws Exception {
        // Two tags are attached to the asset before the dialog opens; the title field still shows
        // the row's own name.
        driver.tagAsset("Audio602430/playlist_1/rise.ogg", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Scales");
        driver.tagAsset("Audio602430/playlist_1/rise.ogg", MediaMetadataRetriever.METADATA_KEY_YEAR, "2022");

        Dialog dialog = driver.trackInfo(0, () -> screen.showingTrackInfo);
        assertEquals("Rise", ScreenDriver.shown(dialog, R.id.title_text));
        assertEquals("Scales", ScreenDriver.shown(dialog, R.id.album_text));
        assertEquals("2022", ScreenDriver.shown(dialog, R.id.year_text));
    }

    @Test
    public void trackInfoForAnAssetCarriesOnAcrossARotation() throws Exception {
        driver.tagAsset("Audio602430/playlist_1/fall.ogg", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Scales");

        // The rotated screen replaces screen, so the flag polled below is the new instance's.
        screen = driver.rotateWhileTrackInfoLoads(1);
        assertTrue(driver.runUntil(() -> screen.showingTrackInfo));
        assertEquals("Scales", ScreenDriver.shown(ShadowDialog.getLatestDialog(), R.id.album_text));
    }

    @Test
    public void trackInfoRemembersABadStatusPage() throws Exception {
        driver.serveNoStatusPage();

        driver.trackInfo(3, () -> screen.showingTrackInfo);
        // After a failed status page, its URL is kept in lastBadHtml.
        assertEquals("http://localhost:8090/stream", screen.lastBadHtml);
    }

    @Test
    public void downloadsAndDeletesARowsFile() {
        driver.choose(2, 12);
        // Waits for the cache map before reading the path, which becomes a File only once it
        // exists.
        assertTrue(driver.runUntil(() -> AudioCacheMap.shared().isCached(REMOTE)));
        File file = new File(AudioCacheMap.shared().getPath(REMOTE));
        driver.choose(2, 19);
        // The file is deleted first, then the map entry is cleared.
        assertTrue(driver.runUntil(() -> !file.exists()));
        assertFalse(AudioCacheMap.shared().isCached(REMOTE));
    }
}
