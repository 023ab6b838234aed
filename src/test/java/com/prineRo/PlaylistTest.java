/*
 * Checks Playlist's stepping, shuffle and identity rules on playlists built from the Audio602430
 * arrays, which give five rows, with the repeat and shuffle modes each test asks for.
 */
package com.prineRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Audio602430's five rows, built at once: the podcast feed stays one row. */
    private Playlist built(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio602430/playlist_1";
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        return expander.addTracks(context, R.array.Audio602430_track_files, R.array.Audio602430_track_titles,
                R.array.Audio602430_track_descriptions, R.array.Audio602430_track_types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = built(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // With repeat OFF, next from the last of five rows returns false and the index stays at 4.
        off.setCurrentIndex(4);
        assertFalse(off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(4, off.getCurrentIndex());
        off.setCurrentIndex(0);
        // Index 0 has no previous row when repeat is OFF, so previous returns false.
        assertFalse(off.previous());
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, off.getCurrentIndex());

        Playlist one = built(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(2);
        // ONE_TRACK repeats only when a track ends; a MANUAL next still moves on, here from 2 to
        // 3.
        assertTrue(one.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, one.getCurrentIndex());

        Playlist all = built(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(4);
        // ALL_TRACKS wraps in both directions: next from 4 goes to 0, and previous from 0 goes
        // back to 4.
        assertTrue(all.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(4, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEachOnce() {
        Playlist playlist = built(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        playlist.setCurrentIndex(2);
        // Shuffling keeps the current index at 2. The loop then steps with MANUAL until next
        // returns false, and every index must be new, so all five rows play exactly once.
        playlist.shuffle();
        assertEquals(2, playlist.getCurrentIndex());
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceReason.MANUAL))
            assertTrue(played.add(playlist.getCurrentIndex()));
        assertEquals(5, played.size());
    }

    @Test
    public void copiesAreTheSamePlaylistAndMatchWhileTheirTracksAgree() {
        Playlist playlist = built(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // This copy differs only in its repeat and shuffle modes and still matches, so those modes
        // play no part in matches.
        Playlist copy = built(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        assertTrue(playlist.matches(copy));
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(context);
        // A playlist with the same id but no tracks is the same playlist, yet it fails matches
        // because the tracks differ.
        other.key = playlist.id;
        Playlist fewer = other.build();
        assertTrue(playlist.isSameAs(fewer));
        assertFalse(playlist.matches(fewer));
        // Row 1 is the one whose URL is fall.ogg.
        assertEquals(1, playlist.indexOfUrl("fall.ogg"));
        // An empty item is in no row, so the result is -1.
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));

        assertTrue(Playlist.isExpandable(context, R.array.Audio602435_track_types, R.array.Audio602435_track_files));
    }
}
