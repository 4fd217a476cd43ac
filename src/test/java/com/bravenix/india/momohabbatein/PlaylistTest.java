package com.bravenix.india.momohabbatein;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist list(String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1/list", "List");
        return expander.setTrackData(files, files, files, types).build();
    }

    @Test
    public void nextStopsAtTheEndUnlessRepeatingAllAndOneTrackRepeatsOnlyOnCompletion() {
        Playlist p = list("a", "b");
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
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
        p.setCurrentIndex(7);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getItem(7));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackCurrentAndFirstAndKeepsAllTracks() {
        Playlist p = list("a", "b", "c", "d", "e", "f");
        p.setCurrentIndex(3);
        Playlist before = list("a", "b", "c", "d", "e", "f");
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
        assertTrue(p.isSamePlaylist(q));
        assertFalse(p.isSamePlaylist(null));
        assertFalse(p.isIdenticalTo(q));
        assertEquals("Audio1", p.folder);
        assertEquals(1, p.indexOf(q.getItem(0)));
        assertEquals(1, p.indexOfUri("b"));
        assertFalse(p.getItem(0).isSameAs(null));
        assertFalse(AudioItem.areSame(null, null));
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
    }

    @Test
    public void audioItemKeepsItsTypeThroughAParcel() {
        AudioItem item = new AudioItem("http://h/s", "S", "D", AudioItem.TrackType.STREAM);
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.type.isLiveStream() && copy.isRemote() && !copy.isDownloadable());
        assertEquals("2001", copy.year);
        assertNull(copy.album);
    }

    @Test
    public void onlyAListWithAPlaylistEntryIsExpandable() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio544845_track_types,
                R.array.Audio544845_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio544836_track_types,
                R.array.Audio544836_track_files));
    }

    @Test
    public void expanderReplacesAPlaylistEntryByItsRemoteEntries() throws IOException {
        MediaServer server = MediaServer.start(0);
        try {
            Playlist p = new Playlist.PlaylistExpander("F/x", "X").setTrackData(
                    new String[] {"a.wav", server.url("/list.m3u")},
                    new String[] {"A", "List"}, new String[] {"", "tones"},
                    new String[] {"asset", "playlist"}).build();
            assertEquals(3, p.getItemCount());
            assertEquals("First tone", p.getItem(1).title);
            assertEquals(server.url("/audio/two.wav"), p.getItem(2).uri);
            assertEquals("tones", p.getItem(2).description);
            assertTrue(p.getItem(2).isDownloadable());

            assertNull(new Playlist.PlaylistExpander("F/x", "X").setTrackData(
                    new String[] {server.url("/none.m3u")}, new String[] {"L"},
                    new String[] {""}, new String[] {"playlist"}).build());
        } finally {
            server.stop();
        }
    }

    @Test(timeout = 10000)
    public void cancelFromAnotherThreadBreaksOffAFetch() throws Exception {
        try (final ServerSocket silent = new ServerSocket(0)) {
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("F/x", "X")
                    .setTrackData(new String[] {"http://127.0.0.1:" + silent.getLocalPort() + "/l.m3u"},
                            new String[] {"L"}, new String[] {""}, new String[] {"playlist"});
            assertTrue(expander.isPending());
            new Thread(() -> {
                try (Socket accepted = silent.accept()) {
                    Thread.sleep(300);
                    expander.cancel();
                    Thread.sleep(3000);
                } catch (Exception ignored) {
                }
            }).start();
            assertNull(expander.build());
            assertTrue(expander.isCancelled());
            assertFalse(expander.isRunning());
        }
    }

    @Test
    public void loaderSavesWithItsTimeAndLoadsBack() throws IOException {
        Playlist p = list("a", "b");
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "t.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "t.json");
        assertTrue(loader.timestamp >= before);
        Playlist loaded = loader.createPlaylist(context);
        assertTrue(loaded.isSamePlaylist(p) && loaded.hasSameOrder(p));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Audio1", loaded.folder);
    }

    @Test
    public void loaderErrorsAndCancel() throws IOException {
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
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

        new Playlist.PlaylistLoader(list("a")).save(context, "t.json");
        loader = new Playlist.PlaylistLoader();
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        loader.load(context, "t.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.createPlaylist(context));
    }
}
