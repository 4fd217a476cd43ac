/*
 * Drives the audio screens end to end through ScreenHarness: launching by name, tapping rows and
 * buttons, choosing options and context menu items, and reading back rows, controls, menus,
 * dialogs and the AudioService state. Several tests start the local media server for remote rows
 * and stop it in finally. Tests that download also clear the registered audio cache afterwards,
 * because that registration is static and would carry into later tests. Context menu checks
 * compare the list of group ids a row offers, which changes with the row's playing or saved state.
 */
package com.bravenix.india.momohabbatein;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.media.MediaMetadataRetriever.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * JUnit creates a new test instance for each method, so each test gets its own harness.
     */
    private final ScreenHarness h = new ScreenHarness();

    /**
     * Reads the repeat mode as saved in the preferences file named by the package prefix plus
     * AudioActivity; the result is null if nothing was ever saved.
     */
    private String repeatMode() {
        return h.app.getSharedPreferences(ScreenHarness.P + "AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null);
    }

    @Test
    public void screenOpensWithItsRowsAndControlsAndATapPlaysThroughTheService() throws Exception {
        h.launch("Audio544836");

        assertEquals(h.activity().getString(R.string.Audio544836_activity_title), h.activity().getTitle().toString());
        assertEquals(Arrays.asList("Tone A", "Tone C", "Remote tone E", "Live stream"), h.rows(R.id.row_title));
        assertTrue(h.shown(R.id.play));
        assertFalse(h.shown(R.id.pause));
        assertEquals("No track", h.text(R.id.track_title));
        assertFalse(h.activity().findViewById(R.id.seekbar).isEnabled());
        // Audio544836 has no refresh item; Audio544845, checked further down, does.
        assertNull(h.optionsMenu().findItem(R.id.refresh));

        // Row 1 is Tone C; the tap starts it through the service, which the following asserts read
        // back.
        h.tapRow(1);

        AudioService service = h.service(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone C", service.getCurrentItem().title);
        assertEquals("Tone C", h.text(R.id.track_title));
        assertTrue(h.shown(R.id.pause));
        assertFalse(h.shown(R.id.play));
        assertEquals(Arrays.asList("", "Playing", "", ""), h.rows(R.id.row_state));
        // The row context menu follows the row: the playing row offers pause and stop, not play.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 16, 17, 18), h.contextGroups(1));
        // A row that isn't playing offers 11, 12 and 14 where the playing row offers 16, 17 and
        // 18.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 14), h.contextGroups(2));

        // Group 16 on the playing row pauses it, and the menu then offers 15 in place of 16.
        h.selectContext(16, 1);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 15, 17, 18), h.contextGroups(1));
    }

    /** Whether the elapsed time changes visibility within one blink interval. */
    private boolean timeBlinks() {
        View time = h.activity().findViewById(R.id.time_current);
        int before = time.getVisibility();
        // Advances the main looper's clock by exactly one interval, so a running blink flips the
        // visibility once.
        ShadowLooper.idleMainLooper(BlinkTimer.INTERVAL_MS, TimeUnit.MILLISECONDS);
        return time.getVisibility() != before;
    }

    @Test
    public void pausedTimeBlinksOnlyWhileTheScreenIsShown() throws Exception {
        MediaServer server = ScreenHarness.startServer();
        try {
            // Each screen is destroyed at the end of its pass, so the next launch starts clean.
            for (String screen : new String[] {"Audio544836", "Audio544845"}) {
                h.launch(screen);
                h.tapRow(0);
                h.tap(R.id.pause);
                assertTrue(screen, timeBlinks());

                // While the screen is stopped the blink must halt, and it must start again after
                // restart and resume.
                h.controller.pause().stop();
                assertFalse(screen, timeBlinks());
                h.controller.restart().start().resume();
                // Settling runs the work posted on resume before the blink is measured.
                h.settle();
                assertTrue(screen, timeBlinks());
                h.controller.pause().stop().destroy();
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusChangeAndKeepTheMode() throws Exception {
        h.launch("Audio544836");
        AudioService service = h.service(AudioService.class);

        // Each tap on the repeat indicator moves the mode one step, first to ONE_TRACK and then to
        // ALL, and updates the preferences, the service and the checked menu item together.
        h.tap(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", repeatMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertTrue(h.checked(R.id.repeat_mode_single));
        h.tap(R.id.indicator_repeat);
        assertTrue(h.checked(R.id.repeat_mode_all));
        // Choosing from the options menu sets the mode and saves it just as a button tap does.
        h.selectOption(R.id.repeat_mode_off);
        assertEquals("OFF", repeatMode());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        h.tap(R.id.indicator_shuffle);
        assertTrue(h.checked(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        h.selectOption(R.id.shuffle_mode_off);
        assertTrue(h.checked(R.id.shuffle_mode_off));
        h.selectOption(R.id.repeat_mode_single);

        // Another screen reads the same saved modes.
        h.controller.pause().stop().destroy();
        h.launch("Audio544845");
        assertTrue(h.checked(R.id.repeat_mode_single));
        assertTrue(h.checked(R.id.shuffle_mode_off));
    }

    @Test
    public void shareBuildsTheExpectedText() throws Exception {
        h.launch("Audio544836");

        h.selectOption(R.id.share);
        // With nothing played, the share text names only the app; once row 2, a remote track, is
        // chosen, its URL is added.
        assertEquals("Listening to Mohabbatein", h.sharedText());

        h.tapRow(2);
        h.selectOption(R.id.share);
        assertEquals("Listening to Remote tone E http://127.0.0.1:8089/audio/remote_e.wav", h.sharedText());
    }

    @Test
    public void downloadAndPlayWhileAnotherScreensTrackPlaysExpandsTheListThenPlaysTheTrack() throws Exception {
        MediaServer server = ScreenHarness.startServer();
        try {
            h.launch("Audio544845");
            h.tapRow(0);
            AudioService service = h.service(AudioService.class);
            assertEquals("Tone G", service.getCurrentItem().title);
            h.controller.pause().stop();

            // Songs' list was never saved, so the service's load finds no file and it is expanded.
            h.launch("Audio544836");
            // Group 11 on row 2 downloads the remote track and plays it, and the service's current
            // index then points at that row of the expanded list.
            h.selectContext(11, 2);
            assertEquals("Remote tone E", service.getCurrentItem().title);
            assertTrue(service.isPlaying());
            assertEquals(2, service.getPlaylist().getCurrentIndex());
        } finally {
            server.stop();
            // The download registered the service's cache statically; clearing it keeps the cache
            // from reaching later tests.
            AudioCacheService.registerCache(AudioService.CACHE_FILE, null);
        }
    }

    @Test
    public void refreshStartsAnExpansionAndStopsTheSpinnerOnItsBroadcast() throws Exception {
        MediaServer server = ScreenHarness.startServer();
        try {
            h.launch("Audio544845");
            assertEquals(h.activity().getString(R.string.Audio544845_activity_title), h.activity().getTitle().toString());
            // The playlist entry is expanded into the files it lists.
            assertEquals(5, h.rows(R.id.row_title).size());
            // No action view means no spinner is shown before the refresh.
            assertNull(h.optionsMenu().findItem(R.id.refresh).getActionView());

            // Choosing refresh starts the expand service with an action made of the package prefix
            // and the screen name, and puts a spinner in the item until the expansion's broadcast
            // arrives.
            h.activity().onOptionsItemSelected(h.optionsMenu().findItem(R.id.refresh));
            Intent expand = shadowOf(h.app).peekNextStartedService();
            assertEquals(ScreenHarness.P + "Audio544845.PlaylistManager.action.EXPAND", expand.getAction());
            assertNotNull(h.optionsMenu().findItem(R.id.refresh).getActionView());

            // settle runs the expansion and delivers its broadcast, which removes the spinner; the
            // list keeps the same five rows.
            h.settle();
            assertNull(h.optionsMenu().findItem(R.id.refresh).getActionView());
            assertEquals(5, h.rows(R.id.row_title).size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void stateSurvivesRecreation() throws Exception {
        h.launch("Audio544836");
        h.selectOption(R.id.repeat_mode_all);
        h.tapRow(1);
        // Group 6 on row 0 opens the info dialog for Tone A while Tone C plays, so both must come
        // through the recreation.
        h.selectContext(6, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone A", ((TextView) info.findViewById(R.id.title_text)).getText().toString());

        // recreate destroys the activity and builds a new one, so the asserts below read what the
        // new activity restores.
        h.controller.recreate();
        h.settle();

        assertEquals("Tone C", h.text(R.id.track_title));
        assertTrue(h.shown(R.id.pause));
        assertEquals(Arrays.asList("", "Playing", "", ""), h.rows(R.id.row_state));
        assertTrue(h.checked(R.id.repeat_mode_all));
        // Android shows the saved dialog again; Robolectric's showDialog does not save it, so
        // the test shows it the way the restore does.
        h.activity().showDialog(2);
        Dialog restored = shadowOf(h.activity()).getDialogById(2);
        // A different Dialog object that shows the same track proves the content was rebuilt
        // rather than kept.
        assertNotSame(info, restored);
        assertTrue(restored.isShowing());
        assertEquals("Tone A", ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
    }

    /** What the latest dialog shows: title, artist, album, year, stream block; null where hidden. */
    private static List<String> trackInfo() {
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        List<String> shown = new ArrayList<>();
        // The order of the returned list follows this array, and hidden views give null.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            TextView text = (TextView) info.findViewById(id);
            shown.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
        }
        return shown;
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndALiveStreamsStatus() throws Exception {
        // The screen opens its own descriptor, so tags are keyed by the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // This is the same asset the screen opens, so its start offset matches the key built when
        // the screen reads the tags.
        AssetFileDescriptor afd = h.app.getAssets().openFd("Audio544845/tone_g.wav");
        DataSource tone = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Only the offset and the length are needed for the key, so the descriptor is closed at
        // once.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_YEAR, "1999");
        MediaServer server = ScreenHarness.startServer();
        try {
            h.launch("Audio544845");
            h.selectContext(6, 0);
            // For a plain asset the four tags appear and the stream block stays hidden.
            assertEquals(Arrays.asList("Tag title", "Band", "Record", "1999", null), trackInfo());

            // The user closes it. Robolectric prepares a managed dialog only when it creates it,
            // Android on every show, so it is dropped.
            ShadowDialog.getLatestDialog().cancel();
            h.activity().removeDialog(2);
            h.selectContext(6, 2);
            // For the live stream, the title holds the name and the current song, and the tag
            // fields are hidden. The stream block lists status, current listeners, peak, maximum
            // and bitrate as the server reports them, one per line.
            assertEquals(Arrays.asList("Live stream\n\nTest Artist - Test Song", null, null, null,
                    h.app.getString(R.string.metadata_status_online) + "\n"
                    + h.app.getString(R.string.metadata_current_listeners, 3, 5) + "\n"
                    + h.app.getString(R.string.metadata_peak_listeners, 7) + "\n"
                    + h.app.getString(R.string.metadata_max_listeners, 100) + "\n"
                    + h.app.getString(R.string.metadata_bitrate, 128)), trackInfo());
        } finally {
            server.stop();
        }
    }

    @Test
    public void downloadFromTheContextMenuSavesTheFileAndDeleteRemovesIt() throws Exception {
        MediaServer server = ScreenHarness.startServer();
        try {
            h.launch("Audio544836");
            // Group 12 on row 2 downloads the remote file, and the cache service gives its saved
            // path under the server URL.
            h.selectContext(12, 2);
            File saved = new File(h.service(AudioCacheService.class).getFilePath(server.url("/audio/remote_e.wav")));
            assertTrue(saved.exists());
            assertEquals("Saved", h.rows(R.id.row_state).get(2));
            // A saved row offers 14 and 19 and no longer offers 11 and 12.
            assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 19), h.contextGroups(2));

            // Offline, the cache sync of a restart still trusts the downloaded file.
            ConnectivityManager cm = (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo online = cm.getActiveNetworkInfo();
            // Clearing the active network and passing the change to NetworkState makes the app see
            // the device as offline before the restart.
            shadowOf(cm).setActiveNetworkInfo(null);
            NetworkState.update(h.app);
            h.controller.pause().stop().restart().start().resume();
            h.settle();
            assertEquals("Saved", h.rows(R.id.row_state).get(2));
            // Restoring the network means the delete step below runs online.
            shadowOf(cm).setActiveNetworkInfo(online);
            NetworkState.update(h.app);

            // Group 19 deletes the file, and the row goes back to its not-downloaded state and
            // menu.
            h.selectContext(19, 2);
            assertFalse(saved.exists());
            assertEquals("", h.rows(R.id.row_state).get(2));
            assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 14), h.contextGroups(2));
        } finally {
            server.stop();
            AudioCacheService.registerCache(AudioService.CACHE_FILE, null);
        }
    }
}
