/*
 * Saves a registered audio cache map to the app's private file of the same name on a worker
 * thread, running in the foreground meanwhile, and reports SAVED or ERROR by local broadcast.
 */
package com.bravenix.india.momohabbatein;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's private files and
 * answers with a local SAVED or ERROR broadcast carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService on O and later, so they
     * show this at once. The channel is the one AudioCacheService creates.
     */
    static Notification fileNotification(Context context) {
        // The channel id must match the one AudioCacheService creates.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, before the intent is queued for the worker, so the foreground
        // notification is up within the time startForegroundService allows.
        startForeground(R.id.audio_cache_save_notification, fileNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.FILENAME");
        String result = "com.bravenix.india.momohabbatein.AudioCacheSaver.broadcast.ERROR";
        // With no map registered under the name, nothing is written and the reply is ERROR.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try {
                // The map writes through a temporary file, so a failure here leaves the previous
                // save intact.
                cache.writeTo(getFileStreamPath(filename));
                result = "com.bravenix.india.momohabbatein.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // Reported as ERROR
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.bravenix.india.momohabbatein.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
