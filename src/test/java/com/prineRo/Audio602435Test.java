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
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.prineRo.stubs.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The reference screen, launched as the launcher launches it; its playlist is expanded from the
 * media server on localhost:8090: two assets, the remote file, the live stream, two episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio602435Test {
    private static final String REMOTE = "http://localhost:8090/remote.ogg";
    private final Context context = RuntimeEnvironment.getApplication();
    private final AndroidSystem system = new AndroidSystem();
    private AutoCloseable server;
    private ActivityController<Audio602435> controller;
    private Audio602435 screen;
    private RecyclerView list;

    @Before
    public void launch() throws Exception {
        server = new MediaServer(8090, new File("stubs/media"));
        launch(new Intent(context, Audio602435.class));
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(Audio602435.class, intent).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        assertTrue(system.runUntil(10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6
                && service() != null && service().getPlaylist() != null));
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private AudioService service() {
        return system.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        system.runFor(50);
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        system.runFor(50);
    }

    /** Long-presses the row and picks the entry of the given group from its context menu. */
    private MenuItem contextEntry(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.scrollToPosition(row);
        system.runFor(50);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    private void choose(int row, int group) {
        screen.onContextItemSelected(contextEntry(row, group));
        system.runFor(50);
    }

    @Test
    public void showsThePlaylistExpandedFromItsArrays() {
        assertEquals("Morning tone", ((TextView) list.getChildAt(0).findViewById(R.id.audio_title)).getText().toString());
        assertEquals("episode2", ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(4)).title);
        assertEquals(context.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysIt() {
        list.getChildAt(1).performClick();
        system.runFor(50);

        assertTrue(service().isPlaying());
        assertEquals("Evening tone", service().getNowPlayingText());
        assertEquals("Evening tone", text(R.id.track_title));
        assertEquals(context.getString(R.string.audio_row_playing),
                ((TextView) list.getChildAt(1).findViewById(R.id.audio_status)).getText().toString());
    }

    @Test
    public void theControlsPlayPauseSkipSeekAndStop() {
        click(R.id.play);
        assertEquals("Morning tone", service().getNowPlayingText());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        system.runFor(20);
        assertTrue(service().getCurrentPosition() >= 1500 && service().getCurrentPosition() < 2000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service().isPaused());
        View time = screen.findViewById(R.id.time_current);
        boolean blinked = system.runUntil(2000, () -> time.getVisibility() == View.INVISIBLE);
        assertTrue(blinked);

        click(R.id.next);
        assertEquals("Evening tone", service().getNowPlayingText());
        click(R.id.prev);
        assertEquals("Morning tone", service().getNowPlayingText());

        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKept() {
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_off);

        controller.pause().stop().destroy();
        launch(new Intent(context, Audio602435.class));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        list.getChildAt(0).performClick();
        system.runFor(50);
        menu(R.id.share);
        assertEquals("Listening to Morning tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        choose(2, 4);
        assertEquals("Listening to Remote tone " + REMOTE,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private Dialog trackInfo(int row) {
        choose(row, 6);
        assertTrue(system.runUntil(5000, () -> screen.showingTrackInfo));
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        AssetFileDescriptor asset = context.getAssets().openFd("Audio602435/playlist_3/morning.ogg");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sine Sketches");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        Dialog dialog = trackInfo(0);
        assertEquals("Morning tone", shown(dialog, R.id.title_text));
        assertEquals("Tone Ensemble", shown(dialog, R.id.artist_text));
        assertEquals("Sine Sketches", shown(dialog, R.id.album_text));
        assertEquals("2024", shown(dialog, R.id.year_text));
        assertEquals(null, shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoShowsTheLiveStreamsStatus() {
        Dialog dialog = trackInfo(3);
        assertEquals("Live tone\n\nLive tone", shown(dialog, R.id.title_text));
        assertEquals("Server online\nListeners: 0 (0 in all)\nPeak listeners: 0\nMaximum listeners: 32\nBit rate: 16 kbit/s",
                shown(dialog, R.id.shoutcast_text));
        assertEquals(null, shown(dialog, R.id.artist_text));
    }

    @Test
    public void aBadStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        server.close();
        TestHttpServer notShoutcast = new TestHttpServer(8090);
        server = notShoutcast;
        notShoutcast.serve("/7.html", "text/html", "<html><body>no status here</body></html>".getBytes(), false);

        Dialog dialog = trackInfo(3);
        assertEquals("Live tone", shown(dialog, R.id.title_text));
        assertEquals("http://localhost:8090/stream", screen.lastBadHtml);
        screen.showingTrackInfo = false;
        trackInfo(3);
        assertEquals(1, notShoutcast.requests);
    }

    @Test
    public void setsARowAsRingtoneThroughThePermissionFlow() {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, 1);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        system.runFor(50);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});

        assertTrue(system.runUntil(5000, () -> RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE) != null));
    }

    @Test
    public void downloadAndPlayPlaysTheRowFromItsDownload() {
        choose(2, 11);
        assertTrue(system.runUntil(10000, () -> service().isPlaying()));

        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertFalse(service().isStreaming());
        assertTrue(AudioCacheMap.shared().isCached(REMOTE));
    }

    @Test
    public void deletesARowsDownloadedFile() {
        choose(2, 12);
        assertTrue(system.runUntil(10000, () -> AudioCacheMap.shared().isCached(REMOTE)));
        File file = new File(AudioCacheMap.shared().getPath(REMOTE));
        assertTrue(file.exists());
        assertNotNull(contextEntry(2, 19));

        choose(2, 19);
        assertTrue(system.runUntil(5000, () -> !file.exists()));
        assertFalse(AudioCacheMap.shared().isCached(REMOTE));
    }

    @Test
    public void aRowPausesStopsAndPlaysFromTheStart() {
        list.getChildAt(0).performClick();
        system.runFor(1000);
        choose(0, 16);
        assertTrue(service().isPaused());
        choose(0, 18);
        assertEquals(0, service().getCurrentPosition());
        choose(0, 15);
        assertTrue(service().isPlaying());
        choose(0, 17);
        assertTrue(service().isStopped());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinner() {
        MenuItem refresh = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Playlist before = service().getPlaylist();

        assertTrue(system.runUntil(5000, () -> !refresh.isActionViewExpanded()));
        assertEquals(PlaylistStatus.SAVED, Audio602435_PlaylistManager.readStatus(screen));
        assertNotEquals(before, Audio602435_PlaylistManager.getCurrentPlaylist());
        assertEquals(6, list.getAdapter().getItemCount());
    }

    @Test
    public void theLaunchExtraPlaysItsTrack() {
        controller.pause().stop().destroy();
        launch(new Intent(context, Audio602435.class).putExtra("AutoPlayTrack", 1));
        system.runFor(50);
        assertTrue(service().isPlaying());
        assertEquals("Evening tone", text(R.id.track_title));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        menu(R.id.goto_current_track);
        assertEquals(context.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
