/*
 * Checks Playlist on its own: stepping through tracks under each repeat mode, shuffling, identity
 * and item matching, whether track arrays can be expanded, and how fetching and loading fail.
 * Lists come from list(), which builds them through PlaylistExpander with every track of type
 * asset, so no network is needed except in the one test that starts a MediaServer on a free port.
 */
package com.bravenix.india.momohabbatein;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each name serves as file, title and description at once; the id Audio1/list gives the folder
     * Audio1 checked below.
     */
    private static Playlist list(String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1/list", "List");
        return expander.setTrackData(files, files, files, types).build();
    }

    @Test
    public void nextStopsAtTheEndUnlessRepeatingAllAndOneTrackRepeatsOnlyOnCompletion() {
        Playlist p = list("a", "b");
        // A new list has no current track, index -1, so the first next moves to 0.
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        // At the end a completed track stops, returning false and keeping index 1, until
        // repeatMode is ALL_TRACKS.
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only on completion: COMPLETED keeps index 0 while MANUAL still
        // advances to 1.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        // An empty list cannot advance.
        assertFalse(list().next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void previousWrapsToTheLastOnlyWhenRepeatingAll() {
        Playlist p = list("a", "b", "c");
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        // An out-of-range index clears the current track to -1 instead of being kept, and getItem
        // returns null beyond the end.
        p.setCurrentIndex(7);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getItem(7));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackCurrentAndFirstAndKeepsAllTracks() {
        Playlist p = list("a", "b", "c", "d", "e", "f");
        p.setCurrentIndex(3);
        Playlist before = list("a", "b", "c", "d", "e", "f");
        // The current track d, at index 3, moves to the front and stays current; the loop checks
        // that no track is lost.
        p.shuffle();
        assertEquals(0, p.getCurrentIndex());
        assertEquals("d", p.getCurrentItem().uri);
        for (int i = 0; i < before.getItemCount(); i++) {
            assertNotEquals(-1, p.indexOf(before.getItem(i)));
        }
        assertTrue(p.hasSameOrder(p));
        assertTrue(before.hasSameOrder(list("a", "b", "c", "d", "e", "f")));
        assertFalse(before.hasSameOrder(list("b", "a", "c", "d", "e", "f")));
    }

    @Test
    public void identityAndItemMatching() {
        Playlist p = list("a", "b");
        Playlist q = list("b");
        // The same id counts as the same playlist though the tracks differ; isIdenticalTo needs
        // more than the id.
        assertTrue(p.isSamePlaylist(q));
        assertFalse(p.isSamePlaylist(null));
        assertFalse(p.isIdenticalTo(q));
        assertEquals("Audio1", p.folder);
        assertEquals(1, p.indexOf(q.getItem(0)));
        assertEquals(1, p.indexOfUri("b"));
        assertFalse(p.getItem(0).isSameAs(null));
        // Neither null nor empty items match, so two empty items are not the same.
        assertFalse(AudioItem.areSame(null, null));
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
    }

    @Test
    public void onlyAListWithAPlaylistEntryIsExpandable() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio544845_track_types,
                R.array.Audio544845_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio544836_track_types,
                R.array.Audio544836_track_files));
    }

    @Test
    public void aPlaylistEntryThatCannotBeFetchedGivesNoList() throws IOException {
        // Port 0 lets the system choose a free port; asking for a path the server does not have
        // makes build return null instead of a list.
        MediaServer server = MediaServer.start(0);
        try {
            assertNull(new Playlist.PlaylistExpander("F/x", "X").setTrackData(
                    new String[] {server.url("/none.m3u")}, new String[] {"L"},
                    new String[] {""}, new String[] {"playlist"}).build());
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreadableJsonIsAnIoErrorAndTheLoadFails() throws IOException {
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Truncated JSON, so parsing fails after the file has been opened.
            out.write("{\"tracks\":".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }
    }
}
