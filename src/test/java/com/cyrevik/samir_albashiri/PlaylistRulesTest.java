/*
 * Tests for Playlist alone, with no screen: small lists built through PlaylistBuilder are stepped
 * with next and previous under each repeat and shuffle mode, where -1 means no move. isSameAs is
 * checked against lists that share or differ in id.
 */
package com.cyrevik.samir_albashiri;

import static com.cyrevik.samir_albashiri.Playlist.AdvanceReason.COMPLETED;
import static com.cyrevik.samir_albashiri.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playlist's own rules: the play order at its ends, and which lists are the same. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Every one of the four arrays given to setTracks holds size copies of t.wav; only the id and
     * the track count matter here.
     */
    private static Playlist list(String id, int size) {
        String[] names = new String[size];
        Arrays.fill(names, "t.wav");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "List");
        builder.setTracks(names, names, names, names);
        return builder.build();
    }

    @Test
    public void sequentialEndsStopRepeatOrWrapByRepeatMode() {
        Playlist p = list("a", 3);
        // Repeat OFF: previous from 0 returns -1 and keeps index 0, and a completed advance past
        // index 2 returns -1 while the index stays 2.
        assertEquals(-1, p.previous());
        assertEquals(0, p.getCurrentIndex());
        assertEquals(1, p.next(MANUAL));
        assertEquals(2, p.next(MANUAL));
        assertEquals(-1, p.next(COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        // ONE_TRACK replays 2 on completion, yet previous and a manual next still move, 2 to 1 to
        // 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, p.next(COMPLETED));
        assertEquals(1, p.previous());
        assertEquals(2, p.next(MANUAL));
        // ALL_TRACKS wraps: completed from 2 gives 0 and previous from 0 gives 2; an empty list
        // still returns -1.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, p.next(COMPLETED));
        assertEquals(2, p.previous());
        assertEquals(-1, list("e", 0).next(MANUAL));
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        Playlist p = list("a", 3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        // Index -1 is before the first shuffle step, so next yields shuffleOrder's first entry, 2,
        // and steps follow order positions, not track indexes.
        p.setCurrentIndex(-1);
        assertEquals(2, p.next(MANUAL));
        assertEquals(0, p.next(MANUAL));
        assertEquals(1, p.next(MANUAL));
        // Past the last position, 1, next returns -1; previous then walks the order back, 0 then
        // 2, then -1.
        assertEquals(-1, p.next(MANUAL));
        assertEquals(0, p.previous());
        assertEquals(2, p.previous());
        assertEquals(-1, p.previous());
        // With ALL_TRACKS, previous from the first position, 2, wraps to the last, 1, and a
        // completed next from 1 wraps to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(1, p.previous());
        assertEquals(2, p.next(COMPLETED));
    }

    @Test
    public void isSameAsComparesTheListId() {
        // Two lists with id a match despite different track counts; id b and null do not.
        Playlist p = list("a", 1);
        assertTrue(p.isSameAs(p));
        assertTrue(p.isSameAs(list("a", 2)));
        assertFalse(p.isSameAs(list("b", 1)));
        assertFalse(p.isSameAs(null));
    }
}
