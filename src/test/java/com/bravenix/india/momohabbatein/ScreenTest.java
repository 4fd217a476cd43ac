package com.bravenix.india.momohabbatein;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final ScreenHarness h = new ScreenHarness();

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
        assertNull(h.optionsMenu().findItem(R.id.refresh));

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
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 14), h.contextGroups(2));

        h.selectContext(16, 1);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 15, 17, 18), h.contextGroups(1));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusChangeAndKeepTheMode() throws Exception {
        h.launch("Audio544836");
        AudioService service = h.service(AudioService.class);

        h.tap(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", repeatMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertTrue(h.checked(R.id.repeat_mode_single));
        h.tap(R.id.indicator_repeat);
        assertTrue(h.checked(R.id.repeat_mode_all));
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
        assertEquals("Listening to Mohabbatein", h.sharedText());

        h.tapRow(2);
        h.selectOption(R.id.share);
        assertEquals("Listening to Remote tone E http://127.0.0.1:8089/audio/remote_e.wav", h.sharedText());
    }

    @Test
    public void refreshStartsAnExpansionAndStopsTheSpinnerOnItsBroadcast() throws Exception {
        MediaServer server = ScreenHarness.startServer();
        try {
            h.launch("Audio544845");
            assertEquals(h.activity().getString(R.string.Audio544845_activity_title), h.activity().getTitle().toString());
            // The playlist entry is expanded into the files it lists.
            assertEquals(5, h.rows(R.id.row_title).size());
            assertNull(h.optionsMenu().findItem(R.id.refresh).getActionView());

            h.activity().onOptionsItemSelected(h.optionsMenu().findItem(R.id.refresh));
            Intent expand = shadowOf(h.app).peekNextStartedService();
            assertEquals(ScreenHarness.P + "Audio544845.PlaylistManager.action.EXPAND", expand.getAction());
            assertNotNull(h.optionsMenu().findItem(R.id.refresh).getActionView());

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
        h.selectContext(6, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone A", ((TextView) info.findViewById(R.id.title_text)).getText().toString());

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
        assertNotSame(info, restored);
        assertTrue(restored.isShowing());
        assertEquals("Tone A", ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
    }
}
