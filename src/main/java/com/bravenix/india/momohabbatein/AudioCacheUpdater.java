/*
 * Marks one track as downloaded in a named cache file and saves the file, on a worker thread
 * running in the foreground. When a map is registered under that name, that live map is changed,
 * so its listeners and its later saves see the change; otherwise a private map is read from the
 * file, or started empty, used once and dropped.
 */
package com.bravenix.india.momohabbatein;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY is marked downloaded
 * at PATH in AUDIO_CACHE_FILENAME (its registered map, else the file), and the file is saved. The
 * local SAVED or ERROR broadcast carries all the start extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.fileNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action gets no reply at all.
        if (intent == null || !"com.bravenix.india.momohabbatein.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.KEY");
        final String path = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.PATH");
        String result = "com.bravenix.india.momohabbatein.AudioCacheUpdater.broadcast.ERROR";
        // A missing file name or key skips the work and replies ERROR; a null path is allowed and
        // clears the item's file name.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    if (file.exists())
                        cache.readFrom(file);
                }
                // The path is set before the flag and the state, so a listener told of those
                // changes can already find the file.
                cache.setPath(key, path);
                cache.setFlag(key, true);
                cache.setState(key, CacheItem.State.DOWNLOADED);
                cache.writeTo(file);
                result = "com.bravenix.india.momohabbatein.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                // Reported as ERROR
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the start intent is copied, so the receiver can tell which key and file
        // the result is for.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
