package com.prineRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.prineRo.stubs.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio602435Test {
    private final AndroidSystem system = new AndroidSystem();
    private MediaServer server;
    private ActivityController<Audio602435> controller;
    private Audio602435 screen;

    @Before
    public void launch() throws Exception {
        server = new MediaServer(8090, new File("stubs/media"));
        controller = Robolectric.buildActivity(Audio602435.class).setup();
        screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(system.runUntil(10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 4));
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void showsTheExpandedPlaylist() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        system.runFor(100);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Morning tone", ((TextView) list.getChildAt(0).findViewById(R.id.audio_title)).getText().toString());
    }
}
