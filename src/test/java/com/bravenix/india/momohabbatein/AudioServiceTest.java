/*
 * Checks AudioService's playback states against ShadowMediaPlayer. Each data source gets
 * registered media info: the asset descriptor and two remote URLs. The shadow of every created
 * player is kept in players, and state, track, position, text and error broadcasts are collected
 * from LocalBroadcastManager. Commands go through onStartCommand followed by a main-looper idle,
 * as a started service would receive them, and complete() ends the newest player's track. setUp
 * gives the service a three-track playlist owned by OWNER: an asset, then URL_B and URL_C, titled
 * Track 0 to Track 2.
 */
package com.bravenix.india.momohabbatein;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The notification's content intent must lead back to this activity class.
     */
    private static final String OWNER = "com.bravenix.india.momohabbatein.Audio544836";
    private static final String URL_B = "http://127.0.0.1:8089/audio/b.wav";
    private static final String URL_C = "http://127.0.0.1:8089/audio/c.wav";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Assets are keyed by their file descriptor; any asset that opens plays.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The durations of 2000, 3000 and 4000 ms let tests tell from getDuration which source was
        // opened.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_B), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_C), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Every MediaPlayer the service creates is recorded in order, so the last entry in players
        // is the current player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = list("Audio544836/test", "tone_a.wav", URL_B, URL_C);
        playlist.ownerClassName = OWNER;
        service.setPlaylist(playlist);
    }

    private static Playlist list(String id, String... files) {
        String[] types = new String[files.length];
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // Any file starting with http is typed remote and everything else asset; the same
            // titles array fills both text columns.
            types[i] = files[i].startsWith("http") ? "remote" : "asset";
            titles[i] = "Track " + i;
        }
        return new Playlist.PlaylistExpander(id, "List").setTrackData(files, titles, titles, types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index leaves EXTRA_TRACK_INDEX off the intent, which is how pause, stop, next
        // and previous are sent.
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        send(intent);
    }

    private void send(Intent intent) {
        // Every command uses start id 1; idling afterwards delivers the broadcasts the command
        // posted.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * State names in broadcast order, so tests can assert the whole sequence of transitions.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(i.getAction())) {
                states.add(i.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    /**
     * Returns the latest broadcast with the action, or null if there is none.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent i : broadcasts) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    private void complete() {
        // Fires completion on the newest player, which is the one currently playing.
        players.get(players.size() - 1).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playStartsTheTrackAndReportsItAndTheNotificationLeadsBackToTheScreen() {
        // Index 1 is URL_B. It is remote, so isStreaming is true and its 3000 ms duration is
        // reported; the first player created is the one started.
        send(service.getPlayAction(), 1);

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(AudioService.State.Playing, playlist.playerState);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        assertTrue(service.isStreaming());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(List.of("Preparing", "Playing"), states());
        assertNotNull(last(AudioService.BROADCAST_TRACK_CHANGED));
        assertEquals("Track 1", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));

        Notification n = shadowOf(service).getLastForegroundNotification();
        // The saved intent reopens OWNER with the track index under AutoPlayTrack and with the
        // fromNotification flag set.
        Intent back = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(OWNER, back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra("AutoPlayTrack", -1));
        assertTrue(back.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void anAssetIsOpenedInThePlaylistsFolder() {
        // Index 0 is the asset, so it is not streaming and reports the 2000 ms registered for the
        // asset descriptor.
        send(service.getPlayAction(), 0);

        assertEquals(AudioService.State.Playing, service.getState());
        assertFalse(service.isStreaming());
        assertEquals(2000, service.getDuration());
    }

    @Test
    public void pauseResumesOnPlayAndStopEndsTheTrack() {
        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());

        // Play after pause resumes the same player instead of creating a new one, as a players
        // size of 1 shows.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(1, players.size());

        // Stop resets the position and duration to -1 and the now-playing text to no_track.
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
    }

    @Test
    public void seekMovesThePlayerAndReportsThePosition() {
        send(service.getPlayAction(), 2);
        send(service.getPauseAction(), -1);
        // seekTo is called directly instead of through an intent; the idle delivers the
        // POSITION_CHANGED broadcast carrying 1500.
        service.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1500, service.getCurrentPosition());
        assertEquals(1500, last(AudioService.BROADCAST_POSITION_CHANGED)
                .getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Track 2", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        send(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(URL_B, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // In the default repeat mode, completing the last track (index 2) stops playback and
        // leaves the index there.
        send(service.getPlayAction(), 2);
        complete();
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps around from the last track to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        complete();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ONE_TRACK replays index 0 on completion with a fresh player, so players grows by one.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        int before = players.size();
        complete();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(before + 1, players.size());
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionInShuffleModePlaysEveryTrackOnceInTheShuffledOrder() {
        // Playback starts at index 0 and each completion moves on. The recorded URIs must equal
        // getItemUri(0), (1) and (2), and the loop ends when playback stops after the third track.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<String> order = new ArrayList<>();
        send(service.getPlayAction(), 0);
        while (service.isPlaying()) {
            order.add(service.getCurrentItem().uri);
            complete();
        }
        assertEquals(List.of(playlist.getItemUri(0), playlist.getItemUri(1), playlist.getItemUri(2)), order);
    }

    @Test
    public void aFailingSourceStopsAndReportsAnError() {
        String bad = "http://127.0.0.1:8089/audio/missing.wav";
        // An IOException registered for this URL's data source makes the first play fail at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("404"));
        Playlist other = list("Audio544845/test", bad, URL_B);
        service.setPlaylist(other);
        send(service.getPlayAction(), 0);

        assertTrue(service.isStopped());
        assertEquals(context.getString(R.string.unable_to_play, "Track 0"),
                last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));

        send(service.getPlayAction(), 1);
        // The second case fails later: URL_B opens, and then the player reports an error through
        // its listener. Both cases end Stopped with unable_to_play naming the track title.
        players.get(players.size() - 1).invokeErrorListener(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertEquals(context.getString(R.string.unable_to_play, "Track 1"),
                last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void aFullyCachedTrackPlaysFromItsFile() throws IOException {
        File dir = context.getCacheDir();
        // Points AudioCacheMap at the cache directory and registers a map under audio_cache.dat in
        // which URL_C is fully cached in an empty file.
        AudioCacheMap.setDirectory(dir.getAbsolutePath());
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        File file = new File(cache.getTempPath(URL_C));
        new FileOutputStream(file).close();
        cache.setPath(URL_C, file.getPath());
        cache.setFlag(URL_C, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // 5000 ms is registered for the file path, so getDuration shows that the file was played
        // and not the URL, which would give 4000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        try {
            send(service.getPlayAction(), 2);
        } finally {
            // Unregistered in finally so that a failure does not leave the static cache registered
            // for later tests.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }

        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(5000, service.getDuration());
    }

    @Test
    public void autoPlayForAnotherListLoadsItThenPlaysTheTrack() {
        // The service fires this intent through the PendingIntent to have the other list loaded;
        // the test checks its action on the started-service queue.
        Intent load = new Intent("load").setClassName(context, "com.bravenix.india.momohabbatein.Audio544845_PlaylistManager");
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio544845/other")
                .putExtra(AudioService.EXTRA_TITLE, "Downloaded")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(context, 1, load, 0));
        // The list named by EXTRA_PLAYLIST_ID is not the current one, so the service stays stopped
        // and fires the load intent instead.
        send(play);
        assertTrue(service.isStopped());
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // A loaded playlist with a different id is ignored.
        AudioService.onPlaylistLoaded(list("Audio544836/unrelated", URL_B));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());

        Playlist other = list("Audio544845/other", URL_C, URL_B);
        // The playlist with the matching id is adopted, its index is set to 1 and that track
        // plays, with EXTRA_TITLE as the now-playing text.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertEquals(1, other.getCurrentIndex());
        assertEquals("Downloaded", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
