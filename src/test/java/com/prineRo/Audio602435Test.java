/*
 * Uses the full app path: the launch fills the list from the server, and the driver taps rows,
 * clicks controls, opens menus and reads dialogs. Every test starts from a new AndroidSystem and a
 * relaunched screen, so services, bindings and cache maps do not carry over between tests. Waits
 * use system.runUntil with explicit timeouts where downloads or background lookups are involved.
 * The later tests also cover the ringtone permission flow, playing from the cache, the row's own
 * play controls, refresh, the launch extra and the go-to-current-track toast.
 */
package com.prineRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The reference screen, launched as the launcher launches it; its playlist is expanded from the
 * media server on localhost:8090: two assets, the remote file, the live stream, two episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio602435Test {
    private static final String REMOTE = "http://localhost:8090/remote.ogg";
    private final ScreenDriver<Audio602435> driver = new ScreenDriver<>(Audio602435.class);
    /**
     * Taken from the driver, so the test and the driver act on the same context and AndroidSystem.
     */
    private final Context context = driver.context;
    private final AndroidSystem system = driver.system;
    private Audio602435 screen;

    @Before
    public void launch() throws Exception {
        screen = driver.launch(6);
    }

    @After
    public void stop() throws Exception {
        driver.close();
    }

    private AudioService service() {
        return driver.service();
    }

    @Test
    public void showsThePlaylistExpandedFromItsArrays() {
        // Row 0 shows the asset's display name, while item 4 keeps the bare episode title. Before
        // anything plays, the title view shows no_track.
        assertEquals("Morning tone", ((TextView) driver.row(0).findViewById(R.id.audio_title)).getText().toString());
        assertEquals("episode2", ((AudioItem) ((AudioListAdapter) driver.list.getAdapter()).getItem(4)).title);
        assertEquals(context.getString(R.string.no_track), driver.text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysIt() {
        driver.tap(1);

        assertTrue(service().isPlaying());
        assertEquals("Evening tone", service().getNowPlayingText());
        assertEquals("Evening tone", driver.text(R.id.track_title));
        // The playing row's status text changes, and the foreground notification's content intent
        // reopens this screen with fromNotification set.
        assertEquals(context.getString(R.string.audio_row_playing),
                ((TextView) driver.row(1).findViewById(R.id.audio_status)).getText().toString());
        Intent opens = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio602435.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void theControlsPlayPauseSkipSeekAndStop() {
        driver.click(R.id.play);
        assertEquals("Morning tone", service().getNowPlayingText());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it: 1500 ms
        // into a 3000 ms file.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        system.runFor(20);
        // After 20 ms the position lies in 1500 to 1999, and the time view, which counts whole
        // seconds, reads 0:01.
        assertTrue(service().getCurrentPosition() >= 1500 && service().getCurrentPosition() < 2000);
        assertEquals("0:01", driver.text(R.id.time_current));

        driver.click(R.id.pause);
        assertTrue(service().isPaused());
        View time = screen.findViewById(R.id.time_current);
        // While paused the time view blinks, so seeing it invisible once within 2 s is enough.
        boolean blinked = system.runUntil(2000, () -> time.getVisibility() == View.INVISIBLE);
        assertTrue(blinked);

        // next and prev move between rows 0 and 1 while paused.
        driver.click(R.id.next);
        assertEquals("Evening tone", service().getNowPlayingText());
        driver.click(R.id.prev);
        assertEquals("Morning tone", service().getNowPlayingText());

        driver.menu(R.id.stop);
        assertTrue(service().isStopped());
        // After a stop the title view is empty rather than no_track, and the time view reads 0:00.
        assertEquals("", driver.text(R.id.track_title));
        assertEquals("0:00", driver.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKept() {
        driver.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        // Two repeat clicks from the starting mode reach ALL_TRACKS.
        driver.click(R.id.indicator_repeat);
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        driver.menu(R.id.repeat_mode_single);
        driver.menu(R.id.shuffle_mode_off);

        // The later menu choices win. They must be restored from the playlist after a relaunch,
        // and the repeat_mode_single item must show checked.
        screen = driver.relaunch(new Intent(context, Audio602435.class), 6);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        driver.tap(0);
        driver.menu(R.id.share);
        assertEquals("Listening to Morning tone", driver.sharedText());

        // When the row has a URL, the shared text adds it after the title.
        driver.choose(2, 4);
        assertEquals("Listening to Remote tone " + REMOTE,
                driver.sharedText());
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        driver.tagAsset("Audio602435/playlist_3/morning.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Ensemble");
        driver.tagAsset("Audio602435/playlist_3/morning.ogg", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sine Sketches");
        driver.tagAsset("Audio602435/playlist_3/morning.ogg", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        Dialog dialog = driver.trackInfo(0, () -> screen.showingTrackInfo);
        assertEquals("Morning tone", ScreenDriver.shown(dialog, R.id.title_text));
        assertEquals("Tone Ensemble", ScreenDriver.shown(dialog, R.id.artist_text));
        assertEquals("Sine Sketches", ScreenDriver.shown(dialog, R.id.album_text));
        assertEquals("2024", ScreenDriver.shown(dialog, R.id.year_text));
        // The asset has no status block, so the stream-only field reads as null.
        assertEquals(null, ScreenDriver.shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoForAnAssetCarriesOnAcrossARotation() throws Exception {
        driver.tagAsset("Audio602435/playlist_3/evening.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Ensemble");

        screen = driver.rotateWhileTrackInfoLoads(1);
        // The rotated screen's lookup gets up to 5000 ms to finish.
        assertTrue(system.runUntil(5000, () -> screen.showingTrackInfo));
        assertEquals("Tone Ensemble", ScreenDriver.shown(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void trackInfoShowsARemoteFilesTags() {
        // The tag is registered under the URL itself, the same string UrlTrackInfoTask passes to
        // setDataSource.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in files");

        Dialog dialog = driver.trackInfo(2, () -> screen.showingTrackInfo);
        assertEquals("Remote tone", ScreenDriver.shown(dialog, R.id.title_text));
        assertEquals("Stand-in files", ScreenDriver.shown(dialog, R.id.album_text));
    }

    @Test
    public void trackInfoShowsTheLiveStreamsStatus() {
        Dialog dialog = driver.trackInfo(3, () -> screen.showingTrackInfo);
        // The stream's title appears twice with a blank line between, and the status field gathers
        // the page's listener counts, maximum and bit rate.
        assertEquals("Live tone\n\nLive tone", ScreenDriver.shown(dialog, R.id.title_text));
        assertEquals("Server online\nListeners: 0 (0 in all)\nPeak listeners: 0\nMaximum listeners: 32\nBit rate: 16 kbit/s",
                ScreenDriver.shown(dialog, R.id.shoutcast_text));
        assertEquals(null, ScreenDriver.shown(dialog, R.id.artist_text));
    }

    @Test
    public void aBadStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        TestHttpServer notShoutcast = driver.serveNoStatusPage();

        Dialog dialog = driver.trackInfo(3, () -> screen.showingTrackInfo);
        assertEquals("Live tone", ScreenDriver.shown(dialog, R.id.title_text));
        assertEquals("http://localhost:8090/stream", screen.lastBadHtml);
        // Clearing the flag makes the second lookup wait for its own dialog.
        screen.showingTrackInfo = false;
        driver.trackInfo(3, () -> screen.showingTrackInfo);
        // One request shows that the remembered bad page was skipped the second time.
        assertEquals(1, notShoutcast.requests);
    }

    @Test
    public void setsARowAsRingtoneThroughThePermissionFlow() {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op set to MODE_ERRORED, the choice below first asks through a
        // dialog.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        driver.choose(0, 1);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        system.runFor(50);
        // Agreeing starts the system write-settings screen for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The op is allowed before the result comes back, so the screen moves on to ask for
        // storage access.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test grants the permission and then delivers the answer itself through
        // onRequestPermissionsResult.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});

        // A default ringtone URI shows that the ringtone work has finished.
        assertTrue(system.runUntil(5000, () -> RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE) != null));
    }

    @Test
    public void downloadAndPlayPlaysTheRowFromItsDownload() {
        driver.choose(2, 11);
        // Up to 10 s for the download to finish and playback to begin.
        assertTrue(system.runUntil(10000, () -> service().isPlaying()));

        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertFalse(service().isStreaming());
        // Playing from the download also leaves the URL cached.
        assertTrue(AudioCacheMap.shared().isCached(REMOTE));
    }

    @Test
    public void deletesARowsDownloadedFile() {
        driver.choose(2, 12);
        assertTrue(system.runUntil(10000, () -> AudioCacheMap.shared().isCached(REMOTE)));
        File file = new File(AudioCacheMap.shared().getPath(REMOTE));
        assertTrue(file.exists());
        // The row offers entry 19 while the file is cached, and entry 12 again after deletion, so
        // its menu follows the cache state.
        assertNotNull(driver.contextEntry(2, 19));

        driver.choose(2, 19);
        assertTrue(system.runUntil(5000, () -> !file.exists()));
        assertFalse(AudioCacheMap.shared().isCached(REMOTE));
        assertNotNull(driver.contextEntry(2, 12));
    }

    @Test
    public void aRowPausesStopsAndPlaysFromTheStart() {
        driver.tap(0);
        // A second of play gives entry 18 a nonzero position to reset to 0.
        system.runFor(1000);
        driver.choose(0, 16);
        assertTrue(service().isPaused());
        driver.choose(0, 18);
        assertEquals(0, service().getCurrentPosition());
        driver.choose(0, 15);
        assertTrue(service().isPlaying());
        driver.choose(0, 17);
        assertTrue(service().isStopped());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinner() {
        // The refresh item is looked up in the toolbar's own menu.
        MenuItem refresh = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // The service's playlist is read before the refresh ends, so it can be compared with the
        // manager's afterwards.
        Playlist before = service().getPlaylist();

        assertTrue(system.runUntil(5000, () -> !refresh.isActionViewExpanded()));
        assertEquals(PlaylistStatus.SAVED, Audio602435_PlaylistManager.readStatus(screen));
        assertNotEquals(before, Audio602435_PlaylistManager.getCurrentPlaylist());
        assertEquals(6, driver.list.getAdapter().getItemCount());
    }

    @Test
    public void theLaunchExtraPlaysItsTrack() {
        // The extra's value 1 picks the second row, Evening tone, which is playing within 50 ms of
        // the relaunch.
        screen = driver.relaunch(new Intent(context, Audio602435.class).putExtra("AutoPlayTrack", 1), 6);
        system.runFor(50);
        assertTrue(service().isPlaying());
        assertEquals("Evening tone", driver.text(R.id.track_title));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        driver.menu(R.id.goto_current_track);
        // With nothing played yet, the menu action only shows the no_current_track toast.
        assertEquals(context.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
