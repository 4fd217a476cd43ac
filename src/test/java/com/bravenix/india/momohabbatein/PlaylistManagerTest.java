/*
 * Exercises the three playlist managers by calling their intent handlers directly on the test
 * thread and checking what each job leaves behind: the local broadcasts it sent, the status saved
 * in the manager's shared preferences, and the static current playlist. A receiver registered
 * before each test collects every manager broadcast, and broadcasts() idles the main looper so
 * they arrive, then reduces each to its last name part. Manager bundles one class's handler and
 * static playlist accessors so the same checks run for each class. Tests that fetch over HTTP take
 * MediaServer's default port, either as a real server or as a silent socket.
 */
package com.bravenix.india.momohabbatein;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Drives the playlist managers' jobs through onHandleIntent / onStartCommand. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Package prefix that every action, broadcast, extra and preferences name below is built on.
     */
    private static final String P = "com.bravenix.india.momohabbatein.";
    private static final String FILE = "Audio5448xx_playlist.json";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fresh for each test instance; the loop in eachManagerExpandsSavesAndLoadsAList clears it
     * between jobs so extra(0, ...) and extra(1, ...) refer to the job just run.
     */
    private final List<Intent> received = new ArrayList<>();

    /** One manager: its name (e.g. Audio544845) and its static and instance entry points. */
    private static final class Manager {
        final String name;
        final Consumer<Intent> handle;
        /**
         * setList and getList go to static methods, so the current playlist outlives the service
         * instance and each test sets it before a job that reads it.
         */
        final Consumer<Playlist> setList;
        final Supplier<Playlist> getList;

        Manager(String name, Consumer<Intent> handle, Consumer<Playlist> setList, Supplier<Playlist> getList) {
            this.name = name;
            this.handle = handle;
            this.setList = setList;
            this.getList = getList;
        }

        /**
         * Builds a manager action such as P + "Audio544845.PlaylistManager.action.LOAD".
         */
        Intent intent(String action) {
            return new Intent(P + name + ".PlaylistManager.action." + action);
        }
    }

    /**
     * Created once per test instance; m45 and all() both use this same service, and the
     * onStartCommand calls in the cancel tests reach it too.
     */
    private final Audio544845_PlaylistManager service45 =
            Robolectric.buildService(Audio544845_PlaylistManager.class).create().get();
    private final Manager m45 = new Manager("Audio544845", service45::onHandleIntent,
            Audio544845_PlaylistManager::setCurrentPlaylist, Audio544845_PlaylistManager::getCurrentPlaylist);

    /**
     * Builds services for the other two managers on each call and reuses m45 for the third.
     */
    private Manager[] all() {
        Audio544836_PlaylistManager s36 = Robolectric.buildService(Audio544836_PlaylistManager.class).create().get();
        Audio544839_PlaylistManager s39 = Robolectric.buildService(Audio544839_PlaylistManager.class).create().get();
        return new Manager[] {
            new Manager("Audio544836", s36::onHandleIntent, Audio544836_PlaylistManager::setCurrentPlaylist,
                    Audio544836_PlaylistManager::getCurrentPlaylist),
            new Manager("Audio544839", s39::onHandleIntent, Audio544839_PlaylistManager::setCurrentPlaylist,
                    Audio544839_PlaylistManager::getCurrentPlaylist),
            m45};
    }

    @Before
    public void listen() {
        // One filter for all fifteen broadcast actions (three managers times five names), so a
        // test also sees a broadcast from the wrong manager.
        IntentFilter filter = new IntentFilter();
        // Intents carrying the default category still match, since a filter match needs every
        // category of the intent to be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String m : new String[] {"Audio544836", "Audio544839", "Audio544845"}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + m + ".PlaylistManager.broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private List<String> broadcasts() {
        // LocalBroadcastManager hands broadcasts to receivers from the main looper, so received
        // stays empty until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            // Keeps the part after the last dot, e.g. an action ending in broadcast.PLAYLIST_SAVED
            // gives PLAYLIST_SAVED.
            names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private String extra(int index, String name) {
        // Extra keys carry no manager name, so all managers share them.
        return received.get(index).getStringExtra(P + "PlaylistManager.extra." + name);
    }

    private String status(Manager m) {
        // Each manager keeps its status under STATUS in preferences named after it; null means no
        // job has written one.
        return context.getSharedPreferences(P + m.name + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /**
     * Builds an empty list with the given id and fixed metadata, so a later expand or load can be
     * checked against these values.
     */
    private static Playlist placeholder(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Title");
        expander.description = "desc";
        expander.author = "me";
        expander.category = "tones";
        expander.ownerClassName = "Owner";
        return expander.build();
    }

    /**
     * Resource ids of the four parallel track arrays named arrays + "_track_files" and so on; an
     * empty filename is passed through as given.
     */
    private Intent expandIntent(Manager m, String arrays, String filename) {
        String a = arrays + "_track_";
        return m.intent("EXPAND")
                .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", res(a + "files"))
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", res(a + "titles"))
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", res(a + "descriptions"))
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", res(a + "types"))
                .putExtra(P + "PlaylistManager.extra.FILENAME", filename)
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    private int res(String name) {
        // Looks the id up by name because each manager's arrays are chosen by a string; a missing
        // array yields 0.
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsAList() {
        for (Manager m : all()) {
            received.clear();
            m.setList.accept(placeholder(m.name + "/list"));
            // Every manager expands the Audio544836 arrays, which PlaylistTest shows hold no
            // playlist entry, so this runs without a server and yields the four tracks checked
            // after the load.
            m.handle.accept(expandIntent(m, "Audio544836", FILE));
            assertEquals(m.name, "SAVED", status(m));
            assertEquals(m.name, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
            assertEquals(m.name + "/list", extra(0, "PLAYLIST_ID"));
            assertEquals(FILE, extra(1, "FILENAME"));

            received.clear();
            // Clearing the current list makes the assertions below depend only on what LOAD read
            // from the file just saved.
            m.setList.accept(null);
            m.handle.accept(m.intent("LOAD").putExtra(P + "PlaylistManager.extra.FILENAME", FILE));
            assertEquals(m.name, "FRESH", status(m));
            assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
            assertEquals(m.name + "/list", extra(0, "PLAYLIST_ID"));
            Playlist loaded = m.getList.get();
            assertEquals(4, loaded.getItemCount());
            // The folder is the id's part before the slash, so the id m.name + "/list" gives
            // m.name.
            assertEquals(m.name, loaded.folder);
            assertEquals("desc me tones Owner", loaded.description + " " + loaded.author + " "
                    + loaded.category + " " + loaded.ownerClassName);
            // Item 3, the fourth track of the Audio544836 arrays, must keep its live-stream type
            // through save and load.
            assertTrue(loaded.getItem(3).type.isLiveStream());
        }
    }

    @Test
    public void aListOlderThanTheMaxAgeIsStaleUnlessTheAgeIsZero() throws Exception {
        // Saves a real list, then rewrites its timestamp to 25 hours before now so the load below
        // finds it stale.
        new Playlist.PlaylistLoader(placeholder("Audio544845/list")).save(context, FILE);
        java.io.File file = context.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 25L * 3600L * 1000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }

        // A hand-built LOAD intent reports STALE and leaves the current list null.
        m45.setList.accept(null);
        m45.handle.accept(m45.intent("LOAD").putExtra(P + "PlaylistManager.extra.FILENAME", FILE));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts());
        assertEquals("STALE", extra(0, "STATUS"));
        assertNull(Audio544845_PlaylistManager.getCurrentPlaylist());

        // The intent from createLoadIntent loads the same aged file as FRESH, which the test name
        // ties to a zero maximum age.
        m45.handle.accept(Audio544845_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals("FRESH", status(m45));
        assertEquals("Audio544845/list", Audio544845_PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void aMissingFileIsNotFound() {
        m45.handle.accept(m45.intent("LOAD").putExtra(P + "PlaylistManager.extra.FILENAME", "none.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts());
        assertEquals("NOT_FOUND", extra(0, "STATUS"));
        // readStatus on the service reports the same status the broadcast carried.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio544845_PlaylistManager.readStatus(service45));
    }

    @Test
    public void expandFetchesThePlaylistEntryOverHttp() throws Exception {
        // The Audio544845 arrays hold a playlist entry served on this port; stopping the server in
        // finally frees the port for later tests even when the handler throws.
        MediaServer server = MediaServer.start(MediaServer.DEFAULT_PORT);
        try {
            m45.setList.accept(placeholder("Audio544845/list"));
            // An empty filename with saving requested ends at EXPANDED, with no PLAYLIST_SAVED
            // broadcast.
            m45.handle.accept(expandIntent(m45, "Audio544845", ""));
        } finally {
            server.stop();
        }
        assertEquals(List.of("PLAYLIST_EXPANDED"), broadcasts());
        assertEquals("EXPANDED", status(m45));
        Playlist p = Audio544845_PlaylistManager.getCurrentPlaylist();
        // After expansion the list holds five items, the last titled Second tone, and item 3 is
        // downloadable.
        assertEquals(5, p.getItemCount());
        assertEquals("Second tone", p.getItem(4).title);
        assertTrue(p.getItem(3).isDownloadable());
    }

    @Test
    public void expandWithoutAListIsAnError() {
        // With no current list the expand job ends in ERROR, and its broadcast carries no playlist
        // id.
        m45.setList.accept(null);
        m45.handle.accept(expandIntent(m45, "Audio544845", FILE));
        assertEquals(List.of("ERROR"), broadcasts());
        assertEquals("ERROR_EXPANDING", extra(0, "STATUS"));
        assertNull(extra(0, "PLAYLIST_ID"));
    }

    @Test
    public void cancelBeforeALoadEndsItCancelled() {
        // The cancel reaches the service before any job runs, yet the next load still sees it and
        // ends as CANCELLED_LOADING for the file named.
        service45.onStartCommand(m45.intent("CANCEL"), 0, 1);
        m45.handle.accept(Audio544845_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals(List.of("ERROR"), broadcasts());
        assertEquals("CANCELLED_LOADING", extra(0, "STATUS"));
        assertEquals(FILE, extra(0, "FILENAME"));
    }

    @Test(timeout = 20000)
    public void cancelStopsARunningExpansion() throws Exception {
        // A socket that accepts on the media port but never answers keeps the expansion's fetch
        // waiting, so the cancel lands while the job runs; the 20 second timeout bounds the test
        // if the job never ends.
        try (ServerSocket silent = new ServerSocket(MediaServer.DEFAULT_PORT, 5, InetAddress.getByName("127.0.0.1"))) {
            m45.setList.accept(placeholder("Audio544845/list"));
            Thread worker = new Thread(() -> m45.handle.accept(expandIntent(m45, "Audio544845", FILE)));
            worker.start();
            // accept returns once the worker has connected; the 300 ms sleep then lets the job
            // settle into waiting for a reply before the cancel arrives.
            try (Socket fetch = silent.accept()) {
                Thread.sleep(300);
                service45.onStartCommand(m45.intent("CANCEL"), 0, 2);
                // Joining before the sockets close shows that the cancel alone ended the job.
                worker.join();
            }
        }
        assertEquals(List.of("ERROR"), broadcasts());
        assertEquals("CANCELLED_EXPANDING", extra(0, "STATUS"));
        assertEquals("Audio544845/list", extra(0, "PLAYLIST_ID"));
        // A cancelled expansion leaves the current list with no items.
        assertTrue(Audio544845_PlaylistManager.getCurrentPlaylist().getItemCount() == 0);
    }
}
