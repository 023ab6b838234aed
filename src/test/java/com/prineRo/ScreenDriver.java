/*
 * Drives one activity under Robolectric for a test. launch builds the activity through an
 * ActivityController, then waits through AndroidSystem until the recycler shows the expected row
 * count and AudioService is running with a playlist; screen and list are refetched after rotate
 * and relaunch so they always point at the live instance. The helpers click, tap and open menus or
 * context entries, then run the system for 50 ms so that posted work settles before the test
 * looks. The driver owns the server on port 8090, so launch(int) must come before replaceServer or
 * close, both of which use it.
 */
package com.prineRo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.prineRo.stubs.MediaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Launches a screen as the launcher does, with the media server stand-in on localhost:8090, and
 * works it as a user does: rows, buttons, menus.
 */
final class ScreenDriver<T extends Activity> implements AutoCloseable {
    final Context context = RuntimeEnvironment.getApplication();
    final AndroidSystem system = new AndroidSystem();
    final Class<T> screenClass;
    ActivityController<T> controller;
    T screen;
    RecyclerView list;
    private AutoCloseable server;

    ScreenDriver(Class<T> screenClass) {
        this.screenClass = screenClass;
    }

    /** Starts the media server, then launches the screen as the launcher does. */
    T launch(int rows) throws IOException {
        server = new MediaServer(8090, new File("stubs/media"));
        return launch(new Intent(context, screenClass), rows);
    }

    /** Puts a server that serves nothing yet in the media server's place. */
    TestHttpServer replaceServer() throws Exception {
        // The media server is closed first so that port 8090 is free for the replacement.
        server.close();
        TestHttpServer replacement = new TestHttpServer(8090);
        server = replacement;
        return replacement;
    }

    /** Puts a server in the media server's place whose /7.html is no status page. */
    TestHttpServer serveNoStatusPage() throws Exception {
        TestHttpServer notShoutcast = replaceServer();
        // The page lacks the comma-separated counts a status page carries.
        notShoutcast.serve("/7.html", "text/html", "<html><body>no status</body></html>".getBytes(), false);
        return notShoutcast;
    }

    @Override
    public void close() throws Exception {
        server.close();
    }

    /** Launches the screen with the intent and waits for its rows and its bound player. */
    T launch(Intent intent, int rows) {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        // Allows up to 10 s for the adapter to hold exactly the given number of rows and for
        // AudioService to exist with a playlist.
        assertTrue(system.runUntil(10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                && service() != null && service().getPlaylist() != null));
        return screen;
    }

    /** Recreates the screen as a rotation does. */
    T rotate() {
        // Recreation yields a new activity instance, so screen and list are fetched again;
        // otherwise they would still point at the destroyed one.
        controller.recreate();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        return screen;
    }

    /**
     * Opens the row's track info and rotates the screen while the lookup runs. Android then
     * restores the progress dialog (3) before any looper work; Robolectric restores no managed
     * dialog, so it is shown again here, which takes the same path.
     */
    T rotateWhileTrackInfoLoads(int row) {
        // Group 6 is the track info entry. Selecting it starts the lookup, and dialog id 3 is then
        // shown on the recreated screen.
        screen.onContextItemSelected(contextEntry(row, 6));
        rotate().showDialog(3);
        return screen;
    }

    T relaunch(Intent intent, int rows) {
        // Takes the old activity fully through pause, stop and destroy before building the new one
        // with the intent.
        controller.pause().stop().destroy();
        return launch(intent, rows);
    }

    AudioService service() {
        return system.service(AudioService.class);
    }

    boolean runUntil(BooleanSupplier done) {
        return system.runUntil(10000, done);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        // Runs the system for 50 ms so handlers posted by the click have run before the test
        // checks anything.
        system.runFor(50);
    }

    void tap(int row) {
        row(row).performClick();
        system.runFor(50);
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        system.runFor(50);
    }

    View row(int row) {
        // The recycler has view holders only for rows that are laid out, so it scrolls first;
        // otherwise findViewHolderForAdapterPosition could return null.
        list.scrollToPosition(row);
        system.runFor(50);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** Long-presses the row and returns the entry of the given group in its context menu. */
    MenuItem contextEntry(int row, int group) {
        // Builds the context menu the activity fills on a long press and returns the first entry
        // in the group, or null if there is none.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    void choose(int row, int group) {
        screen.onContextItemSelected(contextEntry(row, group));
        system.runFor(50);
    }

    /** Chooses the row's track info entry and waits for the dialog. */
    Dialog trackInfo(int row, BooleanSupplier showing) {
        choose(row, 6);
        assertTrue(system.runUntil(5000, showing));
        return ShadowDialog.getLatestDialog();
    }

    /** A field of the track info dialog, or null while it is hidden. */
    static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden fields give null so that tests can tell a missing value from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Gives the device an asset's tag, as MediaMetadataRetriever reads it from the file. */
    void tagAsset(String asset, int key, String value) throws IOException {
        try (AssetFileDescriptor file = context.getAssets().openFd(asset)) {
            // Robolectric's retriever returns this value for the key when the app reads the same
            // descriptor, offset and length of the asset.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()), key, value);
        }
    }

    String sharedText() {
        // Takes the next started activity's intent off the shadow's queue, so each call reads a
        // different intent.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }
}
