/*
 * Loads a saved audio cache file on a worker thread and reports the outcome by local broadcast. A
 * fresh AudioCacheMap is filled from the file and only then registered with AudioCacheService
 * under the file's name, so a read that fails never replaces a map already registered.
 */
package com.bravenix.india.momohabbatein;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files into a new AudioCacheMap, registers it
 * with AudioCacheService under that name and answers with a local LOADED, FILE_NOT_FOUND or ERROR
 * broadcast carrying FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.FILENAME");
        // Stays ERROR when the name is missing or empty, or when the read throws.
        String result = "com.bravenix.india.momohabbatein.AudioCacheLoader.broadcast.ERROR";
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "com.bravenix.india.momohabbatein.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } else {
                try {
                    // Built with no delete listener: if the file lists more items than the
                    // capacity, the trim after reading deletes the oldest items' files and nobody
                    // is told.
                    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    cache.readFrom(file);
                    AudioCacheService.registerCache(filename, cache);
                    result = "com.bravenix.india.momohabbatein.AudioCacheLoader.broadcast.LOADED";
                } catch (IOException e) {
                    // Reported as ERROR
                }
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.bravenix.india.momohabbatein.extra.FILENAME", filename);
        // The flag is only echoed back, false when absent; the receiver decides what to do with
        // it.
        reply.putExtra("com.bravenix.india.momohabbatein.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.bravenix.india.momohabbatein.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
