/*
 * Each test gets a freshly launched Audio600274 from a ScreenDriver in launch, and stop closes the
 * driver. Each test follows one path through the driver's tap, choose, menu and trackInfo helpers,
 * while runUntil waits for results that arrive asynchronously. The cache and status-page tests
 * depend on the localhost:8090 file and stream URLs.
 */
package com.prineRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Audio600274's own paths: its refresh, its track-info callbacks and its cache calls. */
@RunWith(RobolectricTestRunner.class)
public class Audio600274Test {
    /**
     * The key under which the cache tests expect row 2's download to be stored.
     */
    private static final String REMOTE = "http://localhost:8090/remote.ogg";
    private final ScreenDriver<Audio600274> driver = new ScreenDriver<>(Audio600274.class);
    private Audio600274 screen;

    @Before
    public void launch() throws Exception {
        screen = driver.launch(6);
    }

    @After
    public void stop() throws Exception {
        driver.close();
    }

    @Test
    public void refreshReadsTheFeedAgainWithTheSpinner() {
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
        Playlist before = Audio600274_PlaylistManager.getCurrentPlaylist();
        // The refresh item's action view expands as soon as the click is handled; the test waits
        // for it to collapse as the sign that the refresh has ended.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());

        assertTrue(driver.runUntil(() -> !refresh.isActionViewExpanded()));
        assertEquals(PlaylistStatus.SAVED, Audio600274_PlaylistManager.readStatus(screen));
        // A playlist unequal to the earlier one shows that the feed was read again.
        assertNotEquals(before, Audio600274_PlaylistManager.getCurrentPlaylist());
        assertEquals(6, driver.list.getAdapter().getItemCount());
    }

    @Test
    public void aScreenRecreatedWhileItsPlaylistExpandsShowsWhatThePlayerPlays() throws Exception {
        driver.tap(0);
        TestHttpServer feed = driver.replaceServer();
        // The feed now holds an empty channel. Waiting for one request makes sure the rotation
        // happens while that refresh is still running.
        feed.serve("/podcast/feed.xml", "application/rss+xml", "<rss><channel></channel></rss>".getBytes(), true);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(driver.runUntil(() -> feed.requests > 0));

        driver.rotate();
        // The recreated screen must list the six items the player already holds, not the empty
        // feed.
        assertTrue(driver.system.runUntil(3000, () -> driver.list.getAdapter() != null && driver.list.getAdapter().getItemCount() == 6));
    }

    @Test
    public void blinkingEndsWhenTheScreenStopsAndStartsAgainWithIt() {
        driver.tap(0);
        driver.click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        assertTrue(driver.runUntil(() -> time.getVisibility() == View.INVISIBLE));

        // Pausing and stopping the activity must leave the time view visible for the whole 1500
        // ms; once the activity starts again, the blinking must resume.
        driver.controller.pause().stop();
        assertFalse(driver.system.runUntil(1500, () -> time.getVisibility() == View.INVISIBLE));
        driver.controller.start();
        assertTrue(driver.runUntil(() -> time.getVisibility() == View.INVISIBLE));
    }

    @Test
    public void deletesARowsDownloadedFile() {
        driver.choose(2, 12);
        assertTrue(driver.runUntil(() -> AudioCacheMap.shared().isCached(REMOTE)));
        // The path is read only after caching, while the file exists.
        File file = new File(AudioCacheMap.shared().getPath(REMOTE));

        driver.choose(2, 19);
        // The file's absence is polled because the deletion may finish later; only then is the map
        // checked.
        assertTrue(driver.runUntil(() -> !file.exists()));
        assertFalse(AudioCacheMap.shared().isCached(REMOTE));
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        driver.tagAsset("Audio600274/playlist_0/north.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Compass");
        driver.tagAsset("Audio600274/playlist_0/north.ogg", MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

        // The lambda tells trackInfo when the screen reports that the dialog is showing.
        Dialog dialog = driver.trackInfo(0, () -> screen.showingTrackInfo);
        assertEquals("North", ScreenDriver.shown(dialog, R.id.title_text));
        assertEquals("Compass", ScreenDriver.shown(dialog, R.id.artist_text));
        assertEquals("2021", ScreenDriver.shown(dialog, R.id.year_text));
    }

    @Test
    public void trackInfoForAnAssetCarriesOnAcrossARotation() throws Exception {
        driver.tagAsset("Audio600274/playlist_0/south.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Compass");

        // The new activity becomes screen, so the flag read below belongs to the instance created
        // by the rotation.
        screen = driver.rotateWhileTrackInfoLoads(1);
        assertTrue(driver.runUntil(() -> screen.showingTrackInfo));
        assertEquals("Compass", ScreenDriver.shown(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void aRememberedBadStatusPageIsNotAskedAgain() throws Exception {
        TestHttpServer notShoutcast = driver.serveNoStatusPage();

        driver.trackInfo(3, () -> screen.showingTrackInfo);
        assertEquals("http://localhost:8090/stream", screen.lastBadHtml);
        // Clearing the flag makes the second trackInfo wait for a new dialog instead of returning
        // at once.
        screen.showingTrackInfo = false;
        Dialog dialog = driver.trackInfo(3, () -> screen.showingTrackInfo);
        assertEquals("Live tone", ScreenDriver.shown(dialog, R.id.title_text));
        // One request in all shows that the remembered page was not fetched a second time.
        assertEquals(1, notShoutcast.requests);
    }
}
