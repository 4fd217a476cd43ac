/*
 * Drives the Audio544839 activity end to end under Robolectric. setUp starts the MediaServer,
 * creates one AudioService and routes bindService for the START action to it, then finds the
 * activity through the launcher query and builds it. settle() is the pump every test relies on: it
 * runs each started service by hand, giving playlist-manager intents to a fresh
 * Audio544839_PlaylistManager and all others to the shared AudioService, and then lays out the
 * RecyclerView so that rows exist. The track-info tests open the context-menu entry, poll the main
 * looper until the AlertDialog appears, and compare the six text fields it shows.
 */
package com.bravenix.india.momohabbatein;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Screen Audio544839 as the launcher starts it, with the media server stand-in on port 8089. */
@RunWith(RobolectricTestRunner.class)
public class Audio544839Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaServer server;
    private AudioService audioService;
    private ResolveInfo entry;
    private Audio544839 screen;
    private RecyclerView list;

    @Before
    public void openFromLauncher() throws Exception {
        // The server is started before the activity and stopped in stopServer, so each test has a
        // fresh server for the screen's whole lifetime.
        server = MediaServer.start(MediaServer.DEFAULT_PORT);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        Intent start = new Intent("com.bravenix.india.momohabbatein.audio.action.START", null, app, AudioService.class);
        // Without this mapping Robolectric's bindService would not reach audioService; the
        // screen's binding for the START action now gets the binder of the same instance that
        // settle() feeds started intents to.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audioService.onBind(start));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher entry is matched by class name, so the assertion below fails if no launcher
        // activity has the Audio544839 class.
        for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (ri.activityInfo.name.equals(Audio544839.class.getName())) entry = ri;
        }
        assertNotNull("launcher entry", entry);
        // The launch intent copies the query's action and category, so the screen receives the
        // same intent a launcher tap would give it.
        screen = Robolectric.buildActivity(Audio544839.class,
                new Intent(main).setClassName(app, entry.activityInfo.name)).setup().get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        settle();
    }

    @After
    public void stopServer() {
        server.stop();
        ShadowPausedAsyncTask.reset();
    }

    /** Runs the services the screen started (the playlist manager's jobs, the player's intents). */
    private void settle() throws Exception {
        // Handling one intent can start another service or post more work, so ten rounds are run.
        // Each round drains the started-service queue and then advances the main looper by 50 ms
        // so that posted callbacks and broadcasts run.
        for (int i = 0; i < 10; i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Each playlist-manager intent gets a new service instance and runs onHandleIntent
                // synchronously on the test thread. Everything else goes to the single
                // AudioService with a start id that grows with each round.
                if (started.getComponent().getClassName().equals(Audio544839_PlaylistManager.class.getName())) {
                    Robolectric.buildService(Audio544839_PlaylistManager.class, started).create().get().onHandleIntent(started);
                } else {
                    audioService.onStartCommand(started, 0, i + 1);
                }
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // An explicit 1080x1920 layout makes the layout manager bind the visible rows, which
        // rowText needs because findViewByPosition finds only rows that have been laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private String rowText(int position, int id) {
        // The position must be a row that settle() laid out; otherwise findViewByPosition returns
        // null.
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    /** Picks the row's "track info" context-menu entry. */
    private void trackInfo(int position) {
        // The menu item's id is the row position. onContextItemSelected must accept it and first
        // show a ProgressDialog while the info loads.
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(6);
        assertTrue(screen.onContextItemSelected(menuItem));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    private Dialog awaitInfoDialog() throws InterruptedException {
        // Polls for up to about 5 s (250 rounds of 20 ms) and idles the main looper each time so
        // that results posted from background tasks are delivered; the ProgressDialog never
        // matches because only an AlertDialog counts.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) return dialog;
            Thread.sleep(20);
        }
        throw new AssertionError("no track info dialog");
    }

    /** The fields dialog 2 shows: title, artist, album, genre (in the year views), comment, description. */
    private static List<String> fields(Dialog dialog) {
        List<String> shown = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView text = (TextView) dialog.findViewById(id);
            // A hidden view is recorded as null, so the expected lists in the tests tell a hidden
            // field apart from an empty one.
            shown.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
        }
        return shown;
    }

    @Test
    public void opensFromItsLauncherEntryWithItsExpandedRows() {
        assertEquals("Radio and Tones", entry.loadLabel(app.getPackageManager()).toString());
        assertEquals("Radio and Tones", screen.getTitle().toString());
        // The playlist entry was expanded into the two tracks of list.m3u.
        assertEquals(5, list.getAdapter().getItemCount());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 5; i++) titles.add(rowText(i, R.id.row_title));
        assertEquals(Arrays.asList("Tone", "Bell", "Live Radio", "First tone", "Second tone"), titles);
        // Expanding the playlist also saved it: readStatus must report SAVED once settle() has run
        // the manager's jobs.
        assertEquals(PlaylistStatus.SAVED, Audio544839_PlaylistManager.readStatus(app));
    }

    @Test
    public void tapOnARowPlaysItsTrack() throws Exception {
        String url = item(1).uri;
        // ShadowMediaPlayer needs media info registered for the exact data source, here a 2000 ms
        // track, before that source can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));

        // The click starts the audio service, and settle() then runs that intent so the player
        // state can be checked.
        list.getLayoutManager().findViewByPosition(1).performClick();
        settle();

        assertEquals(AudioService.State.Playing, audioService.getState());
        assertEquals(url, audioService.getCurrentItem().uri);
        assertEquals(1, audioService.getPlaylist().getCurrentIndex());
        assertEquals(app.getString(R.string.row_state_playing), rowText(1, R.id.row_state));
    }

    @Test
    public void assetTrackInfoShowsItsTagsWithTheGenre() throws Exception {
        // The transform keys an asset descriptor as "asset@" plus its offset, so the metadata
        // registered below for this descriptor also matches the descriptor the screen opens for
        // the same file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("Audio544839/" + item(0).uri);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Only the offset enters the key, so closing this descriptor does not stop the screen's
        // own open from matching.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");

        trackInfo(0);
        Dialog dialog = awaitInfoDialog();

        // The item's own title stays; the year is not shown, the genre is, under its own heading.
        assertEquals(Arrays.asList("Tone", "Band", null, "Ambient", null, "A short bundled tone."), fields(dialog));
        // The year views are reused for the genre, so their heading has to read Genre.
        assertEquals("Genre", ((TextView) dialog.findViewById(R.id.year_heading)).getText().toString());
        // The flag stays true while the info dialog is up; the bad-stream test sees it turn false
        // once the dialog is cancelled.
        assertTrue(screen.trackInfoShown);
    }

    @Test
    public void liveStreamTrackInfoShowsTheSongAndTheStreamStatus() throws Exception {
        // Row 2 is the live stream. Its status lines land in the shoutcast_text field, and the
        // current song is appended to the title after a blank line.
        trackInfo(2);
        List<String> shown = fields(awaitInfoDialog());

        assertEquals("Live Radio\n\nTest Artist - Test Song", shown.get(0));
        // Artist, album and genre stay hidden for a stream.
        assertEquals(Arrays.asList(null, null, null), shown.subList(1, 4));
        assertEquals(app.getString(R.string.metadata_status_online) + "\n"
                + app.getString(R.string.metadata_current_listeners, 3, 5) + "\n"
                + app.getString(R.string.metadata_peak_listeners, 7) + "\n"
                + app.getString(R.string.metadata_max_listeners, 100) + "\n"
                + app.getString(R.string.metadata_bitrate, 128), shown.get(4));
    }

    @Test
    public void streamWithAnUnusableStatusPageIsNotAskedAgain() throws Exception {
        // Points the row at a server path whose status the screen cannot use; the screen records
        // the URL in lastBadHtml and shows only the item's own fields.
        String url = "http://127.0.0.1:8089/badstream";
        item(2).uri = url;
        trackInfo(2);
        Dialog first = awaitInfoDialog();
        assertEquals(Arrays.asList("Live Radio", null, null, null, null, "The live stream of the media server."), fields(first));
        assertEquals(url, screen.lastBadHtml);
        first.cancel();
        // The looper runs so the cancel is handled before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.trackInfoShown);

        // No task can run now, yet the info shows.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        // Every task is dropped now, so this dialog can only come from the remembered bad URL and
        // not from a new fetch.
        trackInfo(2);
        assertEquals("Live Radio", fields(awaitInfoDialog()).get(0));
    }

    @Test
    public void fetchThatTimesOutShowsTheItemWithoutTags() throws Exception {
        // With every task dropped, the fetch never finishes, so only the screen's timeout can end
        // the wait.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        trackInfo(1);
        // One second before TRACK_INFO_TIMEOUT_MILLIS the progress dialog is still showing; the
        // following second crosses the timeout.
        ShadowLooper.idleMainLooper(Audio544839.TRACK_INFO_TIMEOUT_MILLIS - 1000, TimeUnit.MILLISECONDS);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        // (Robolectric's removeDialog forgets a dialog without dismissing it.)
        assertNull(shadowOf(screen).getDialogById(3));
        // After the timeout the tags are given up, and the dialog shows the item's own title and
        // description.
        assertEquals(Arrays.asList("Bell", null, null, null, null, "A bell sound from the media server."),
                fields(awaitInfoDialog()));
    }

    @Test
    public void assetThatCannotBeOpenedEndsInTheErrorToast() {
        // A file name that is not among the assets makes the open fail, which ends in a toast
        // instead of an info dialog.
        item(0).uri = "missing.wav";
        trackInfo(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.trackInfoShown);
    }
}
