/*
 * Exercises AudioCacheService and its helper services against a local HttpServer on a free port.
 * The cache service is created once per test, but every job it starts (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) is taken from Robolectric's
 * started-service queue by nextStarted and run by hand, usually through onHandleIntent on the test
 * thread. Results are observed through local broadcasts collected by recorder, and await()
 * alternates idling the main looper with short sleeps until a condition holds or 10 s pass.
 * tearDown releases any blocked server handler, stops the server and clears the statically
 * registered caches, so no test sees another test's state.
 */
package com.bravenix.india.momohabbatein;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by every action and extra name the tests build.
     */
    private static final String P = "com.bravenix.india.momohabbatein.";

    /**
     * 100000 bytes filled with the low byte of their index, so a truncated or shifted file fails
     * assertArrayEquals.
     */
    private final byte[] audio = new byte[100000];
    /**
     * Counted down by the /slow.wav handler once half the body is sent; the cancel test waits on
     * it so that CANCEL arrives in the middle of the transfer.
     */
    private final CountDownLatch firstHalfSent = new CountDownLatch(1);
    /**
     * Holds the /slow.wav handler after the first half. It is counted down in the test and again
     * in tearDown, so no server thread stays blocked until its 10 s limit.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    // LocalBroadcastManager outlives a test, so every receiver registered in one is removed after it
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Records every local broadcast that matches setUp's filter; delivery happens when the main
     * looper is idled.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Volatile because it is written on a server thread and read on the test thread.
     */
    private volatile String acceptHeader;
    /**
     * A cached pool lets /slow.wav block one thread while other requests are still served.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < audio.length; i++)
            audio[i] = (byte) i;
        // Port 0 takes any free port, and base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/tone.wav", ex -> {
            acceptHeader = ex.getRequestHeaders().getFirst("Accept");
            send(ex, "audio/x-wav", audio);
        });
        // Serves an HTML content type so that the downloader's refusal of non-audio types can be
        // tested.
        server.createContext("/page.html", ex -> send(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // Sends half the file, then waits until the test lets it go on
        server.createContext("/slow.wav", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // The full length is announced up front, so the client keeps reading after the first
            // half instead of seeing the end of the body.
            ex.sendResponseHeaders(200, audio.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(audio, 0, audio.length / 2);
                out.flush();
                firstHalfSent.countDown();
                // Waits at most 10 s; tearDown counts release down so that a test which never lets
                // go still frees this thread.
                release.await(10, TimeUnit.SECONDS);
                out.write(audio, audio.length / 2, audio.length - audio.length / 2);
            } catch (InterruptedException | IOException e) {
                // The client has gone
            }
        });
        server.setExecutor(serverThreads);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these six cache broadcast actions are recorded. CATEGORY_DEFAULT lets broadcasts
        // that carry that category match as well, and broadcasts without categories match either
        // way.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        service = startCacheService();
    }

    @After
    public void tearDown() {
        // Released first so that a handler still blocked in /slow.wav can finish before
        // server.stop(0) and shutdownNow.
        release.countDown();
        server.stop(0);
        serverThreads.shutdownNow();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> controller : services)
            controller.destroy();
        // Caches are registered statically through AudioCacheService, so both names are cleared
        // here; otherwise the next test would start with this test's items.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio544836_cache.dat", null);
    }

    @Test
    public void downloadsTrackAndPlaysWhenDone() throws Exception {
        String url = base + "/audio/tone.wav";
        // An immutable broadcast whose sending shows that the autoplay hook fired; the test reads
        // it back from the application's sent broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Calling onStartCommand directly queues the item and starts FileDownloader without
        // running it, so the QUEUED state and the foreground notification can be checked first.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        assertEquals(CacheItem.State.QUEUED, service.getItem(url).state);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // The downloader's intent is taken from the queue and run synchronously; the DOWNLOADED
        // result arrives as a local broadcast once await idles the looper.
        runDownloader(nextStarted(FileDownloader.class));
        Intent done = awaitBroadcast("DOWNLOADED");

        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertTrue(item.fullyCached);
        String path = service.getCacheFilePath(item.fileName);
        assertEquals(path, service.getFilePath(url));
        assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", acceptHeader);
        // Autoplay fired the PendingIntent, and with nothing left to download the service left the
        // foreground.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void requestThatStartsNoDownloadLeavesNoNotification() throws Exception {
        // An empty uri and an already cached file both return before any download starts.
        assertFalse(service.requestDownload(""));
        assertNull(shadowOf(service).getLastForegroundNotification());

        String url = download("/audio/tone.wav");
        assertTrue(shadowOf(service).isForegroundStopped());
        // A URL that is already cached still returns true, but it answers with ALREADY_IN_CACHE,
        // marks the item READY and starts no downloader.
        assertTrue(service.requestDownload(url));
        awaitBroadcast("ALREADY_IN_CACHE");
        assertEquals(CacheItem.State.READY, service.getItem(url).state);
        assertNull(nextStarted(FileDownloader.class));
        // startForeground would have cleared this
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedMimeTypeIsAnErrorAndLeavesNoFile() throws Exception {
        String url = base + "/page.html";
        // The request is accepted at first; the refusal comes only when the downloader sees the
        // text/html content type.
        assertTrue(service.requestDownload(url));
        runDownloader(nextStarted(FileDownloader.class));
        Intent error = awaitBroadcast("ERROR");

        // The ERROR broadcast's FILE extra carries a message that names the refused type.
        assertTrue(error.getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.State.ERROR, service.getItem(url).state);
        assertFalse(service.isCached(url));
        // Neither the final file nor its .part download file may be left behind.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getFilePath(url) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String url = base + "/slow.wav";
        assertTrue(service.requestDownload(url));
        // The downloader runs on its own thread, as it does on a device, so the CANCEL below
        // arrives while the body is being read.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create();
        // startCommand goes through onStartCommand instead of onHandleIntent, so the download runs
        // off the test thread and the test stays free to cancel it.
        downloader.startCommand(0, 1);
        assertTrue(firstHalfSent.await(10, TimeUnit.SECONDS));

        // The cancel reaches the downloader as another started intent, which is delivered below to
        // the same instance that is reading the body.
        service.cancelDownload(url);
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        // The server finishes sending after the cancel, which shows that the rest of the body does
        // not complete the download.
        release.countDown();
        await(() -> service.getItem(url).state == CacheItem.State.CANCELLED);

        assertFalse(service.isCached(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getFilePath(url) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        // A cancelled download sends none of the recorded broadcasts.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void cacheFileIsSavedAndLoadedAfterRestart() throws Exception {
        // setCurrentFile starts an AudioCacheLoader, and that loader is run here before anything
        // is downloaded.
        service.setCurrentFile("audio_cache.dat");
        runLoader(nextStarted(AudioCacheLoader.class));
        String url = download("/audio/tone.wav");
        String path = service.getFilePath(url);

        // The last download to finish saves the changed cache.
        runSaver(nextStarted(AudioCacheSaver.class));
        // A change made after the file was written and before its SAVED result is not counted
        // as saved.
        Thread.sleep(2);
        // The sleep separates this change in time from the file write. Because the change is not
        // counted as saved, the ONLY_IF_CHANGED request below still starts an AudioCacheSaver.
        service.setItemState(base + "/audio/other.wav", CacheItem.State.QUEUED);
        assertEquals("audio_cache.dat", awaitBroadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        assertNotNull(nextStarted(AudioCacheSaver.class));

        // A new process has no registered caches and starts from the file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // A second service instance, also destroyed in tearDown, plays the new process; until its
        // loader runs it knows nothing of the URL.
        AudioCacheService restarted = startCacheService();
        restarted.setCurrentFile("audio_cache.dat");
        assertFalse(restarted.containsItem(url));
        runLoader(nextStarted(AudioCacheLoader.class));
        awaitBroadcast("LOADED");

        // After loading, the item comes back DOWNLOADED and fully cached, with the same file path
        // it had before the restart.
        CacheItem item = restarted.getItem(url);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertTrue(item.fullyCached);
        assertEquals(path, restarted.getFilePath(url));
    }

    @Test
    public void screenCacheFileIsMergedIntoSharedOneAndDeleted() throws Exception {
        String old = base + "/audio/old.wav";
        String shared = base + "/audio/shared.wav";
        // Builds the screen's cache in memory with one finished, fully cached download and writes
        // it to the screen's cache file.
        AudioCacheMap screenCache = new AudioCacheMap(16, null);
        screenCache.setPath(old, screenCache.getTempPath(old));
        screenCache.setFlag(old, true);
        screenCache.setState(old, CacheItem.State.DOWNLOADED);
        File screenFile = app.getFileStreamPath("Audio544836_cache.dat");
        screenCache.writeTo(screenFile);

        service.setCurrentFile("audio_cache.dat");
        runLoader(nextStarted(AudioCacheLoader.class));
        // shared exists only in the shared cache, and old is added there with state NONE to test
        // which record wins the merge.
        service.setItemState(shared, CacheItem.State.QUEUED);
        // An older record of the same track does not replace the finished download.
        service.setItemState(old, CacheItem.State.NONE);

        // Loading the screen file merges it into the current cache, and the loader's LOADED
        // broadcast names the merged file.
        service.loadAndMerge("Audio544836_cache.dat");
        runLoader(nextStarted(AudioCacheLoader.class));
        assertEquals("Audio544836_cache.dat", awaitBroadcast("LOADED").getStringExtra(P + "extra.FILENAME"));

        // The merge keeps items that only the shared cache knows. For old, the screen's finished
        // download replaces the NONE record, along with its fully cached flag and file path.
        assertEquals(CacheItem.State.QUEUED, service.getItem(shared).state);
        assertTrue(service.getItem(old).fullyCached);
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(old).state);
        assertEquals(screenCache.getTempPath(old), service.getFilePath(old));
        assertTrue(AudioCacheService.getCache("audio_cache.dat").containsItem(old));
        // The screen cache is unregistered and its file deleted; await polls until the file is
        // gone.
        assertNull(AudioCacheService.getCache("Audio544836_cache.dat"));
        await(() -> !screenFile.exists());

        // The merged file is not asked for again.
        service.loadAndMerge("Audio544836_cache.dat");
        // Once a file has been merged, loadAndMerge for the same name starts no loader.
        assertNull(nextStarted(AudioCacheLoader.class));
    }

    @Test
    public void downloadFinishedUnderAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        // The download is requested while the screen's cache file is current, and the current file
        // is switched before the downloader runs.
        service.setCurrentFile("Audio544836_cache.dat");
        runLoader(nextStarted(AudioCacheLoader.class));
        String url = base + "/audio/tone.wav";
        assertTrue(service.requestDownload(url));
        Intent download = nextStarted(FileDownloader.class);
        service.setCurrentFile("audio_cache.dat");

        runDownloader(download);
        shadowOf(Looper.getMainLooper()).idle();
        // Because the item's cache file is no longer current, the finished download goes to an
        // AudioCacheUpdater, run here by hand, which writes it into that file.
        Intent update = nextStarted(AudioCacheUpdater.class);
        Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        assertEquals(url, awaitBroadcast("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));

        // Reads the screen's file back to show the download was recorded there, while the shared
        // cache now in use never received the item.
        AudioCacheMap saved = new AudioCacheMap(16, null);
        saved.readFrom(app.getFileStreamPath("Audio544836_cache.dat"));
        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.State.DOWNLOADED, saved.getState(url));
        assertTrue(new File(saved.getFilePath(url)).exists());
        assertFalse(service.containsItem(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mapPastCapacityDropsLeastRecentlyUsedItemAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity is 2, and the listener logs each evicted uri together with the result of
        // deleting its file.
        AudioCacheMap cache = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        File file = new File(cache.getTempPath("a"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setPath("a", file.getPath());
        cache.setState("b", CacheItem.State.READY);
        // Touching a makes b the least recently used, so adding c evicts b; adding d then evicts
        // a, whose file is deleted and reported as true.
        cache.getItem("a");
        cache.setState("c", CacheItem.State.READY);
        assertFalse(cache.containsItem("b"));

        cache.setState("d", CacheItem.State.READY);
        assertFalse(cache.containsItem("a"));
        assertFalse(file.exists());
        assertEquals("[a true]", deleted.toString());
    }

    // Runs the download on the test thread up to its DOWNLOADED broadcast and returns the uri.
    private String download(String pathOnServer) throws Exception {
        String url = base + pathOnServer;
        assertTrue(service.requestDownload(url));
        runDownloader(nextStarted(FileDownloader.class));
        awaitBroadcast("DOWNLOADED");
        // Clears the recorded broadcasts so that the test's later awaitBroadcast calls cannot
        // match this download's DOWNLOADED.
        broadcasts.clear();
        return url;
    }

    private AudioCacheService startCacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    private void runDownloader(Intent intent) {
        // onHandleIntent runs the job synchronously on the test thread, but results posted to the
        // main looper still need idling, which awaitBroadcast does.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
    }

    private void runLoader(Intent intent) {
        Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
    }

    private void runSaver(Intent intent) {
        Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
    }

    private Intent nextStarted(Class<?> serviceClass) {
        Intent intent;
        // Intents for other services are taken off the queue and dropped during the search, so a
        // later call cannot find an intent skipped here. Returns null when no intent in the queue
        // matches.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && serviceClass.getName().equals(intent.getComponent().getClassName()))
                return intent;
        }
        return null;
    }

    private Intent awaitBroadcast(String action) throws InterruptedException {
        final String full = P + "AudioCache.broadcast." + action;
        // Returns the first recorded broadcast with that action, not the latest, which is why
        // download() clears the list after each run.
        await(() -> broadcasts.stream().anyMatch(i -> full.equals(i.getAction())));
        return broadcasts.stream().filter(i -> full.equals(i.getAction())).findFirst().get();
    }

    // Lets the main looper deliver local broadcasts and task results until the condition holds.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Uses a ten-second wall-clock deadline. Each pass idles the main looper and then sleeps
        // 10 ms so that server and worker threads can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(10);
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
