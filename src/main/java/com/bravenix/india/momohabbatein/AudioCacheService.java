/*
 * Keeps the audio cache items of one current cache file in memory as an AudioCacheMap, and
 * coordinates helper services through local broadcasts. Requests arrive as intents to
 * onStartCommand or as AudioCacheApi calls through the binder, and they start FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater. Four inner receivers, registered in
 * onCreate, take the results back: they update item states, re-broadcast AudioCache events to the
 * app, and lower a download count that drives the foreground notification. A static registry maps
 * file names to maps, and startSaver registers a map before it passes only the name to the saver.
 * lastUpdateTime and lastSaveTime decide whether a save is needed.
 */
package com.bravenix.india.momohabbatein;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves clients in two ways: onBind returns a ServiceBinder around this instance, and intents go
 * through onStartCommand. Both act on currentCache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles the result of the save started by startSaver. SAVED, CANCELLED and ERROR each act
     * only when the broadcast's file name equals saverFileName, so results for a save this service
     * no longer tracks are ignored. Every handled result clears saverFileName and then starts the
     * loader for a queued file name, if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.bravenix.india.momohabbatein.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName))
                {
                    // Only a successful save moves lastSaveTime, to the time that save started.
                    // isChanged compares it with lastUpdateTime, so changes made while it ran, and
                    // all changes after a cancelled or failed save, still count as changed.
                    lastSaveTime = saveStartTime;
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.bravenix.india.momohabbatein.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.bravenix.india.momohabbatein.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(localIntent);
                    // startSaver skips a name equal to saverFileName, so a new save of this file
                    // can only start after this clear.
                    saverFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.bravenix.india.momohabbatein.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName))
                {
                    // Passes the cancellation on to the app under the AudioCache action, keeping
                    // the file name.
                    broadcastCancelled(filename);
                    saverFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.bravenix.india.momohabbatein.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName))
                {
                    // The app gets a generic error with an empty FILE extra; the saver's own
                    // details are not forwarded.
                    broadcastError();
                    saverFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    } // AudioCacheSaverReceiver

    /**
     * Handles two kinds of load. Plain loads come from startLoader and are tracked by
     * loaderFileName. Merge loads come from loadAndMerge and carry MERGE_AND_DELETE. Their results
     * are never matched against loaderFileName, and errors from them are not reported to the app.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.bravenix.india.momohabbatein.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // Merge path: the loaded map for filename takes in the current items, becomes
                    // currentCache under currentFileName, and its source file is deleted and
                    // marked not found. The net effect is that the old file's items are folded
                    // into the current file and the old file is gone.
                    if (intent.getBooleanExtra("com.bravenix.india.momohabbatein.extra.MERGE_AND_DELETE", false))
                    {
                        // A merge of the current file into itself is skipped, so the current file
                        // is never deleted by this path.
                        if (filename.length() > 0 && !filename.equals(currentFileName))
                        {
                            // Without a map registered under the loaded name, nothing is merged,
                            // deleted or broadcast.
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null)
                            {
                                if (cache != null)
                                {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusBroadcaster;
                                    // mergeFrom is called on the loaded map. The loaded map
                                    // therefore becomes currentCache, and the previous current map
                                    // is only read from.
                                    if (cache != currentCache && currentCache != null)
                                        cache.mergeFrom(currentCache);
                                    currentCache = cache;
                                    // Registering under currentFileName makes later
                                    // getCache(currentFileName) calls and saves of the current
                                    // name use the merged map.
                                    registerCache(currentFileName, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where the merged-in file is deleted
                                // from.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    // Delete the file async
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Remember to avoid reloading and merging a file that doesn't exist
                                markNotFound(AudioCacheService.this, filename);
                                // Make sure to avoid saving a deleted cache
                                if (filename.length() > 0 && cacheRegistry != null)
                                    cacheRegistry.remove(filename);
                                // The merge counts as a change, so isChanged turns true and the
                                // next saveIfChanged writes the merged map under the current name.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFileName))
                    {
                        // Filenames match, use cache
                        switchCache(filename, true);

                        // The awaited file has arrived, so it no longer needs to be queued.
                        if (filename.equals(queuedFileName))
                            queuedFileName = "";
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loaderFileName = "";
                    }
                    else if (filename.equals(loaderFileName))
                    {
                        // The file stopped being current while it loaded. Its load has ended too.
                        loaderFileName = "";
                    }
                }
            }
            else if ("com.bravenix.india.momohabbatein.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.FILENAME");
                // Only a cancel for the load this service is tracking reaches the app.
                if (filename != null && filename.equals(loaderFileName))
                {
                    broadcastCancelled(filename);
                    loaderFileName = "";
                }
            }
            else if ("com.bravenix.india.momohabbatein.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.FILENAME");
                // A merge source that does not exist is remembered in preferences, so loadAndMerge
                // will not ask for it again. No error is broadcast for it.
                if (intent.getBooleanExtra("com.bravenix.india.momohabbatein.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    // A missing file for a plain load is reported as a generic error, and the load
                    // slot is freed.
                    if (filename != null && filename.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            }
            else if ("com.bravenix.india.momohabbatein.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.FILENAME");
                // Errors from merge loads are dropped and the name is not marked not found, so a
                // later loadAndMerge can try the same file again.
                if (!intent.getBooleanExtra("com.bravenix.india.momohabbatein.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loaderFileName))
                {
                    broadcastError();
                    loaderFileName = "";
                }
            }
        }
    } // AudioCacheLoaderReceiver

    /**
     * Handles broadcasts from FileDownloader. startDownload tags each download with the cache file
     * name that was current when it started. usingCurrentFile is true when that name is still
     * current. Otherwise the URI is acted on only if currentCache happens to contain it, and a
     * finished download is also handed to AudioCacheUpdater to be written into its own file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.AUDIO_CACHE_FILENAME");
            // A null or changed file name makes this false. For example, a download started under
            // "a.cache" and finished after setCurrentFile("b.cache") is treated as belonging to
            // another file.
            final boolean usingCurrentFile = (filename != null && filename.equals(currentFileName));

            if ("com.bravenix.india.momohabbatein.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String uri = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (usingCurrentFile || currentCache.containsItem(uri)))
                {
                    final String path = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.TO_PATH");
                    // DOWNLOADING also adds the URI to pendingUrls, so isPending stays true from
                    // here until a finishing broadcast removes it.
                    currentCache.setState(uri, CacheItem.State.DOWNLOADING);
                    addPending(uri);

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.bravenix.india.momohabbatein.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.bravenix.india.momohabbatein.extra.FROM_URI", uri);
                    localIntent.putExtra("com.bravenix.india.momohabbatein.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(localIntent);
                }
            }

            if ("com.bravenix.india.momohabbatein.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String uri = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (usingCurrentFile || currentCache.containsItem(uri))
                    {
                        final String path = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.TO_PATH");
                        // The flag set here is what deleteCache clears again when it removes the
                        // file.
                        currentCache.setFlag(uri, true);
                        currentCache.setState(uri, CacheItem.State.DOWNLOADED);
                        // The autoplay PendingIntent is sent before any other broadcast. A
                        // cancelled PendingIntent is ignored, and the download still completes
                        // normally.
                        if (intent.getBooleanExtra("com.bravenix.india.momohabbatein.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingIntent = (PendingIntent)
                                    intent.getParcelableExtra("com.bravenix.india.momohabbatein.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored
                                }
                            }
                        }

                        // Computed before the URI is removed from pendingUrls; afterwards
                        // isPending would always be false.
                        boolean pending = (usingCurrentFile || isPending(uri));

                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(uri);
                            // pendingUrls goes back to null when empty. isPending and addPending
                            // both handle null.
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        Intent localIntent = new Intent();
                        localIntent.setAction("com.bravenix.india.momohabbatein.AudioCache.broadcast.DOWNLOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.bravenix.india.momohabbatein.extra.FROM_URI", uri);
                        localIntent.putExtra("com.bravenix.india.momohabbatein.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(localIntent);

                        // Each started download raised activeDownloads once. When the last one
                        // ends, the count is clamped to 0, a changed cache is saved, and
                        // stopForeground(true) removes the notification. Example: two downloads
                        // give a count of 2; the first DOWNLOADED leaves 1 and keeps the
                        // notification; the second reaches 0 and saves.
                        if (pending)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download was started under another cache file, so its record is handed
                    // to AudioCacheUpdater with that file name, the URI as KEY and the path. All
                    // the downloader's extras are copied along, including any autoplay ones.
                    if (!usingCurrentFile)
                    {
                        // Use intent to update this in the audio cache file
                        final String toPath = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && uri != null && !uri.isEmpty()
                                && toPath != null && !toPath.isEmpty())
                        {
                            Intent localIntent = new Intent("com.bravenix.india.momohabbatein.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null)
                                localIntent.putExtras(intent.getExtras());
                            localIntent.putExtra("com.bravenix.india.momohabbatein.extra.AUDIO_CACHE_FILENAME", filename);
                            localIntent.putExtra("com.bravenix.india.momohabbatein.extra.KEY", uri);
                            localIntent.putExtra("com.bravenix.india.momohabbatein.extra.PATH", toPath);
                            // From Android O a service started from the background must be started
                            // with startForegroundService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                startForegroundService(localIntent);
                            else
                                startService(localIntent);
                        }
                    }
                }
            }
            else if ("com.bravenix.india.momohabbatein.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String uri = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (usingCurrentFile || currentCache.containsItem(uri)))
                {
                    // A cancelled download follows the same pending and count steps as a finished
                    // one, but nothing is broadcast to the app here.
                    currentCache.setState(uri, CacheItem.State.CANCELLED);
                    boolean pending = (usingCurrentFile || isPending(uri));
                    if (pending)
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.bravenix.india.momohabbatein.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Progress updates reuse the notification id given to startForeground, so they
                // replace the foreground notification in place.
                final String uri = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (usingCurrentFile || currentCache.containsItem(uri)))
                {
                    long progressBytes = intent.getLongExtra("com.bravenix.india.momohabbatein.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.bravenix.india.momohabbatein.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.TO_PATH");
                    // Show only the last path segment
                    String displayName = "";
                    if (path != null)
                    {
                        displayName = path;
                        // Keeps the text after the last slash, trying a backslash only when there
                        // is no slash. For example, "/x/audio/a.mp3" becomes "a.mp3", and a name
                        // without separators is shown whole.
                        int i = displayName.lastIndexOf('/');
                        if (i < 0)
                            i = displayName.lastIndexOf('\\');
                        if (i >= 0)
                            displayName = displayName.substring(i + 1);
                    }

                    // The builder is shared, so the text and progress set here stay on it until
                    // startDownload sets the content text back to empty.
                    final Notification progressNotification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) totalSize, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            }
            else if ("com.bravenix.india.momohabbatein.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String uri = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (usingCurrentFile || currentCache.containsItem(uri)))
                {
                    // A failed download's state is set to ERROR whether or not the URI is pending.
                    currentCache.setState(uri, CacheItem.State.ERROR);

                    // Broadcast error with customized message if provided
                    final String message = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.ERROR_MESSAGE");
                    // A custom message goes out in the FILE extra itself. Without one, the FILE
                    // extra is empty.
                    if (message != null && message.length() > 0) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.bravenix.india.momohabbatein.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.bravenix.india.momohabbatein.extra.FILE", message);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    else
                    {
                        broadcastError();
                    }

                    boolean pending = (usingCurrentFile || isPending(uri));
                    if (pending)
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    } // FileDownloaderReceiver

    /**
     * Handles results of AudioCacheUpdater jobs, which write a finished download into a cache file
     * other than the current one. SAVED always tells the app the download finished. All three
     * results lower the download count only for keys still in pendingUrls.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.bravenix.india.momohabbatein.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.PATH");

                    // Autoplay fires only after the record is written, using the PendingIntent
                    // carried over from the downloader's extras.
                    if (intent.getBooleanExtra("com.bravenix.india.momohabbatein.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingIntent = (PendingIntent)
                                intent.getParcelableExtra("com.bravenix.india.momohabbatein.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored
                            }
                        }
                    }

                    // A key is still pending only if this service started or saw the download and
                    // no earlier result removed it.
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // The download wasn't tracked by this service
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.bravenix.india.momohabbatein.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Cancel and error results are not forwarded to the app; they only release the
                    // pending entry and the download count.
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.bravenix.india.momohabbatein.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    } // AudioCacheUpdaterReceiver

    /**
     * Every AudioCacheMap created here gets this capacity, and defaultCacheSize exposes it to the
     * package.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    // Sends local broadcasts
    LocalBroadcastManager broadcastManager;

    /**
     * Static, so the maps outlive a single service instance. It is created lazily as a
     * ConcurrentHashMap on the first registerCache.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs with a download in flight. This is null rather than empty when none are left.
     */
    private Set<String> pendingUrls;
    /**
     * One per showForegroundNotification call; every receiver clamps it at 0 and stops the
     * foreground state when it reaches 0.
     */
    private int activeDownloads;

    /**
     * Set by statusBroadcaster on every item change and by the loader receiver after a load or
     * merge.
     */
    private long lastUpdateTime;
    /**
     * Moves only on a successful save, to that save's start time. Example: a save starts at 1000
     * ms, an item changes at 1200 ms, and the save ends at 1500 ms; lastSaveTime becomes 1000,
     * which is below 1200, so the cache still counts as changed.
     */
    private long lastSaveTime;
    /**
     * Start time of the one save tracked in saverFileName.
     */
    private long saveStartTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private StatusListener statusListener;

    /**
     * The file whose map is currentCache. An empty string means no file has been chosen yet.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, "" when none. onCreate sets it from null to "".
     */
    private String saverFileName;
    /**
     * Name of the plain load in flight, "" when none. Merge loads are not tracked here.
     */
    private String loaderFileName;
    private String queuedFileName = "";

    /**
     * Given to every map this service makes or adopts. It turns a map's file deletion into a
     * DELETED broadcast or an error message that carries the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override public void onDeleted(String uri, String path, boolean success)
        {
            if (success)
                broadcastDeleted(uri, path);
            else
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Starts as an empty map without a status listener; onCreate attaches statusBroadcaster.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * A null cache removes the name's entry. An empty or null name is ignored, so no map is ever
     * stored under "".
     */
    public static void registerCache(final String filename, final AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();
        if (cacheRegistry != null)
        {
            if (cache != null)
                cacheRegistry.put(filename, cache);
            else
                cacheRegistry.remove(filename);
        }
    }

    /**
     * Returns null for an empty name or before anything was registered.
     */
    public static AudioCacheMap getCache(final String filename) {
        if (filename == null || filename.length() <= 0 || cacheRegistry == null)
            return null;
        return cacheRegistry.get(filename);
    }

    /**
     * Writes "notfound_" plus the name to the private "AudioCacheService" preferences, so the mark
     * survives restarts. apply() writes asynchronously, and nothing here clears the mark.
     */
    private static void markNotFound(Context context, final String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null)
            {
                prefEditor.putBoolean("notfound_" + filename, true);
                prefEditor.apply();
            }
        }
    }

    /**
     * False for an empty name or when the preference was never set.
     */
    private static boolean isMarkedNotFound(Context context, final String filename) {
        if (filename == null || filename.length() <= 0)
            return false;
        boolean notFound = false;
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null)
            notFound = prefs.getBoolean("notfound_" + filename, false);
        return notFound;
    }

    /**
     * Built once and reused for every notification. The channel id "audio_cache" matches the
     * channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one download. Repeated startForeground calls with the same id replace the
     * one notification.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * True when an item changed after the start of the last successful save.
     */
    private boolean isChanged()
    {
        return (lastUpdateTime > lastSaveTime);
    }

    private void saveIfChanged()
    {
        if (isChanged())
        {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Registers the current map under its name first, so the saver, which is given only the name,
     * saves this map.
     */
    private void saveCurrent() {

        registerCache(currentFileName, currentCache);
        saveFile(currentFileName);
    }

    private void saveFile(final String filename) {

        startSaver(filename, currentCache);
    }

    /**
     * Starts one save per name. A name already being saved is skipped rather than queued. A
     * different name replaces saverFileName, so AudioCacheSaverReceiver then ignores the result of
     * the earlier save. Empty names and null caches are ignored.
     */
    private void startSaver(final String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0)
            return;
        if (cache == null)
            return;

        if (!filename.equals(saverFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerCache(filename, cache);
            intent.putExtra("com.bravenix.india.momohabbatein.extra.FILENAME", filename);
            saverFileName = filename;
            saveStartTime = System.currentTimeMillis();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(intent);
            else
                startService(intent);
        }
    }

    /**
     * ArraySet ignores duplicates, so DOWNLOADING after startDownload adds nothing new.
     */
    private void addPending(final String uri)
    {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(uri);
    }

    final boolean isPending(final String uri)
    {
        return (pendingUrls != null && uri != null && pendingUrls.contains(uri));
    }

    /**
     * Starts a plain load unless the same name is already loading. The map is picked up in
     * AudioCacheLoaderReceiver when LOADED arrives and the name is still current.
     */
    final void startLoader(final String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loaderFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bravenix.india.momohabbatein.extra.FILENAME", filename);
            loaderFileName = filename;
            startService(intent);
            if (filename.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * With no map registered for the name, a new empty map is registered and a loader is started
     * to fill it; the merge flag has no effect then. With a registered map, that map takes this
     * service's listeners, optionally merges the old current map in, and becomes current.
     */
    private void switchCache(final String filename, boolean mergeOldIntoNew) {

        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null)
        {
            // New cache
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentCache.statusListener = statusBroadcaster;
            registerCache(filename, currentCache);
            startLoader(filename);
        }
        else
        {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusBroadcaster;
            if (mergeOldIntoNew && currentCache != null && cache != currentCache)
                cache.mergeFrom(currentCache);
            currentCache = cache;
        }
        currentFileName = filename;
    }

    /**
     * Every item change marks the cache as changed for isChanged, then broadcasts STATUS_CHANGE
     * with the state's enum name and the key, and finally notifies statusListener if one is set.
     */
    private AudioCacheApi.StatusListener statusBroadcaster = new AudioCacheApi.StatusListener() {
        @Override public void onStatusChanged(final String key, final CacheItem.State state)
        {
            lastUpdateTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.bravenix.india.momohabbatein.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bravenix.india.momohabbatein.extra.STATUS", state.name());
            intent.putExtra("com.bravenix.india.momohabbatein.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(key, state);
        }
    };

    // Broadcasts notification that loading is finished
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.india.momohabbatein.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.india.momohabbatein.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts notification that a download is finished
    final void broadcastDownloaded(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.india.momohabbatein.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.india.momohabbatein.extra.FROM_URI", uri);
        intent.putExtra("com.bravenix.india.momohabbatein.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.india.momohabbatein.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.india.momohabbatein.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by startDownload when a cached file already exists, in place of a new download.
     */
    private void broadcastAlreadyInCache(final String uri, final String filepath)
    {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.india.momohabbatein.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.india.momohabbatein.extra.FROM_URI", uri);
        intent.putExtra("com.bravenix.india.momohabbatein.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String uri, final String filepath)
    {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.india.momohabbatein.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.india.momohabbatein.extra.FROM_URI", uri);
        intent.putExtra("com.bravenix.india.momohabbatein.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares its action with broadcastErrorMessage; a receiver can tell them apart by whether
     * ERROR_MESSAGE is present.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.india.momohabbatein.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.india.momohabbatein.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String fileUri, final String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.india.momohabbatein.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.india.momohabbatein.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bravenix.india.momohabbatein.extra.FILE", fileUri);
        broadcastManager.sendBroadcast(intent);
    }

    // Internal-use public methods
    public final void setCurrentFile(final String filename) {
        if (filename.length() <= 0)
            return;

        // Three cases. The same name does nothing. When no file was current, the map filled so far
        // is merged into the new file's map. Otherwise the current map is saved under its own name
        // first, then the switch happens without a merge. Example: "" to "a" merges; "a" to "b"
        // saves "a" and switches.
        if (currentCache != null)
        {
            if (filename.equals(currentFileName))
                return;

            if (currentFileName == null || currentFileName.length() <= 0)
            {
                switchCache(filename, true);
                return;
            }
            saveCurrent();
        }
        switchCache(filename, false);
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Clients reach this instance's AudioCacheApi methods through the binder.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();

        // The broadcast manager must exist before the receivers below are registered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        // Sets the directory used by AudioCacheMap to "audio" inside the app's cache directory;
        // startDownload creates it when needed.
        AudioCacheMap.setDirectory(new File(getCacheDir(), "audio").getAbsolutePath());

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // IMPORTANCE_LOW keeps download notifications silent. The channel must exist before
            // getNotificationBuilder's notifications are shown on Android O and later.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared DEFAULT map is replaced by a fresh one, so status changes
        // are never tied to DEFAULT.
        if (currentCache == null || currentCache == AudioCacheMap.DEFAULT)
        {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        currentCache.statusListener = statusBroadcaster;

        if (downloaderReceiver == null) {
            // Register receiver for broadcasts from download service
            IntentFilter filter = new IntentFilter("com.bravenix.india.momohabbatein.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bravenix.india.momohabbatein.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bravenix.india.momohabbatein.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bravenix.india.momohabbatein.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bravenix.india.momohabbatein.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            // Register receiver for broadcasts from cache saver service
            IntentFilter filter = new IntentFilter("com.bravenix.india.momohabbatein.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bravenix.india.momohabbatein.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bravenix.india.momohabbatein.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver also resets the tracked save, so startSaver can
                // run for any name.
                saverFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // Register receiver for broadcasts from cache loader service
            IntentFilter filter = new IntentFilter("com.bravenix.india.momohabbatein.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bravenix.india.momohabbatein.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bravenix.india.momohabbatein.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bravenix.india.momohabbatein.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Register receiver for broadcasts from cache updater service
            IntentFilter filter = new IntentFilter("com.bravenix.india.momohabbatein.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bravenix.india.momohabbatein.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bravenix.india.momohabbatein.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind (Intent intent)
    {
        // Returning true makes the platform call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The receivers are already gone, so no SAVED result updates lastSaveTime for this last
        // save. saverFileName was cleared above, so startSaver does not skip the current name.
        saveIfChanged();

        if (currentCache != null)
        {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // Caches made current before a switch stay registered; they keep no listener of this
        // service either.
        if (cacheRegistry != null)
            for (AudioCacheMap cache : cacheRegistry.values())
            {
                cache.statusListener = null;
                cache.deleteListener = null;
            }
        // Public API calls after this point fall back to their empty results because currentCache
        // is null.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();
        if (action.equals("com.bravenix.india.momohabbatein.AudioCache.action.START"))
        {
            // No need to start any commands here
        }
        else if (action.equals("com.bravenix.india.momohabbatein.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to the current file name. If both are empty,
            // startSaver or startLoader returns without doing anything.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;

            // With ONLY_IF_CHANGED, nothing is saved unless an item changed since the last
            // successful save.
            boolean onlyIfChange = intent.getBooleanExtra("com.bravenix.india.momohabbatein.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChange || isChanged())
                saveFile(filename);
        }
        else if (action.equals("com.bravenix.india.momohabbatein.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            startLoader(filename);
        }
        else if (action.equals("com.bravenix.india.momohabbatein.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }
        else if (action.equals("com.bravenix.india.momohabbatein.AudioCache.action.DOWNLOAD"))
        {
            final String url = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.FROM_URI");
            boolean refresh = intent.getBooleanExtra("com.bravenix.india.momohabbatein.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bravenix.india.momohabbatein.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = (PendingIntent)
                    intent.getParcelableExtra("com.bravenix.india.momohabbatein.extra.AUTOPLAY_INTENT");
            startDownload(url, refresh, autoplay, autoplayIntent);
        }
        else if (action.equals("com.bravenix.india.momohabbatein.AudioCache.action.DELETE"))
        {
            final String url = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.FROM_URI");
            deleteCache(url);
        }

        // Prevent re-running these intents automatically
        return START_NOT_STICKY;
    }

    //---------------------------------------------------------------
    // AudioCacheApi implementation

    @Override
    public final void setItemFlag(final String key, boolean flag) {
        if (currentCache != null)
            currentCache.setFlag(key, flag);
    }

    @Override
    public final void setItemProgress(final String key, int progress) {
        if (currentCache != null)
            currentCache.setProgress(key, progress);
    }

    @Override
    public final void setItemState(final String key, final CacheItem.State state) {
        if (currentCache != null)
            currentCache.setState(key, state);
    }

    @Override
    public final void setItemProgressState(final String key, int progress, final CacheItem.State state) {
        if (currentCache != null)
            currentCache.setProgress(key, progress, state);
    }

    @Override
    public final boolean startDownload(final String url, boolean refresh, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URL already in flight returns true without starting another download. This check runs
        // before the null checks, and isPending is null-safe.
        if (isPending(url))
            return true;

        if (currentCache == null || url == null || url.length() <= 0)
            return false;

        // A cached item whose file still exists is marked READY and reported as already in cache,
        // without using the network. If the file is missing, the item is downloaded again.
        if (!refresh && currentCache.isCached(url))
        {
            final String filepath = currentCache.getFilePath(url);
            File file = new File(filepath);
            if (file.exists())
            {
                currentCache.setState(url, CacheItem.State.READY);
                broadcastAlreadyInCache(url, filepath);
                return true;
            }
        }

        // Offline, the method returns false and changes nothing.
        if (NetworkState.isConnected())
        {
            currentCache.setState(url, CacheItem.State.QUEUED);

            (new File(currentCache.getDirectory())).mkdirs();

            // The item's path is set to the temp path, while the downloader is told to write to
            // getFilePath(url).
            String destinationPath = currentCache.getTempPath(url);
            currentCache.setPath(url, destinationPath);

            Intent downloaderIntent = new Intent(this, FileDownloader.class);

            // Pass the original URL being downloaded in the Intent.
            downloaderIntent.putExtra("com.bravenix.india.momohabbatein.extra.FROM_URI", url);
            downloaderIntent.putExtra("com.bravenix.india.momohabbatein.extra.TO_PATH", currentCache.getFilePath(url));
            downloaderIntent.putExtra("com.bravenix.india.momohabbatein.extra.ACCEPT_HEADER", "audio/*");

            downloaderIntent.putExtra("com.bravenix.india.momohabbatein.extra.AUTOPLAY", autoplay);
            // Tags the download with the current file name, so FileDownloaderReceiver can tell
            // whether the cache file changed meanwhile.
            downloaderIntent.putExtra("com.bravenix.india.momohabbatein.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloaderIntent.putExtra("com.bravenix.india.momohabbatein.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null)
                downloaderIntent.putExtra("com.bravenix.india.momohabbatein.extra.AUTOPLAY_INTENT", autoplayIntent);
            downloaderIntent.putExtra("com.bravenix.india.momohabbatein.extra.OVERWRITE", false);

            // Reject HTML responses
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.bravenix.india.momohabbatein.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // Only a download that is started raises activeDownloads and shows the notification,
            // so the receivers that lower the count again cover every raise.
            Notification progressNotification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Raises activeDownloads and shows the notification before the downloader starts, so
            // an early result cannot lower the count below this raise.
            showForegroundNotification(progressNotification);

            startService(downloaderIntent);
            addPending(url);
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public final boolean requestDownload(final String url)
    {
        // A plain request downloads only what is not already cached, without autoplay.
        return startDownload(url, false, false, null);
    }

    @Override
    public final void cancelDownload(final String url)
    {
        if (currentCache == null || url == null || url.length() <= 0)
            return;
        // Only queued or downloading items get a cancel intent. The outcome arrives later as a
        // CANCELLED broadcast from FileDownloader.
        CacheItem.State state = currentCache.getState(url);
        if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
        {
            final Intent cancelIntent = new Intent("com.bravenix.india.momohabbatein.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.bravenix.india.momohabbatein.extra.FROM_URI", url);
            cancelIntent.putExtra("com.bravenix.india.momohabbatein.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.bravenix.india.momohabbatein.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelIntent);
        }
    }

    // Deletes the cached file of an item and marks the item as not cached
    public final boolean deleteCache(final String url)
    {
        if (currentCache == null || url == null || url.length() <= 0)
            return false;

        // Returns false while offline, even for a cached item.
        if (NetworkState.isConnected())
        {
            if (currentCache.isCached(url))
            {
                final String path = currentCache.getFilePath(url);
                if (path != null && path.length() > 0)
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        // Delete the file async. The result goes to the cache that held the item,
                        // which onDestroy leaves in place when it clears currentCache.
                        final AudioCacheMap cache = currentCache;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success)
                                {
                                    cache.setFlag(url, false);
                                    cache.setState(url, CacheItem.State.READY);
                                    broadcastDeleted(url, path);
                                }
                                else
                                {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else
                    {
                        currentCache.setFlag(url, false);
                        currentCache.setState(url, CacheItem.State.READY);
                    }
                }
                // True means a deletion was started or the item was reset. It is also true when
                // the path was empty and nothing changed.
                return true;
            }
        }

        return false;
    }

    @Override
    public final CacheItem getItem(final String key)
    {
        if (currentCache != null)
            return currentCache.getItem(key);
        // Without a map, lookups return CacheItem.empty(), "" or false rather than null.
        return CacheItem.empty();
    }

    @Override
    public final String getFilePath(final String key)
    {
        if (currentCache != null)
            return currentCache.getFilePath(key);
        return "";
    }

    @Override
    public final String getAudioFileName(final String key)
    {
        if (currentCache != null)
            return currentCache.getAudioFileName(key);
        return "";
    }

    @Override
    public final String getCacheDirectory()
    {
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }

    // The path of a file name inside the cache directory, "" without a cache or a name
    public final String getCacheFilePath(final String fileName)
    {
        final String directory = getCacheDirectory();
        // Example: a directory "/c/audio" and the name "x.dat" give "/c/audio/x.dat". An empty
        // directory or name gives "".
        if (directory.length() > 0 && fileName != null && fileName.length() > 0)
            return new File(directory, fileName).getAbsolutePath();
        return "";
    }

    @Override
    public final boolean containsItem(final String key)
    {
        if (currentCache != null)
            return currentCache.containsItem(key);
        return false;
    }

    @Override
    public final boolean isCached(final String key)
    {
        if (currentCache != null)
            return currentCache.isCached(key);
        return false;
    }

    public final void loadAndMerge(final String filename)
    {
        if (filename.length() > 0)
        {
            // Names marked not found and the current file are never merge-loaded. The result goes
            // through the MERGE_AND_DELETE path of AudioCacheLoaderReceiver and is not tracked by
            // loaderFileName.
            if (!isMarkedNotFound(this, filename) && !filename.equals(currentFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.bravenix.india.momohabbatein.extra.FILENAME", filename);
                intent.putExtra("com.bravenix.india.momohabbatein.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

}
