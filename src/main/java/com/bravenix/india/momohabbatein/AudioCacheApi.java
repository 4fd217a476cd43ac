/*
 * Declares the operations a bound client can run on the audio cache, keyed by track uri: per-item
 * setters, starting, requesting and cancelling downloads, and lookups of items, file paths and
 * cache state.
 */
package com.bravenix.india.momohabbatein;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. Keys are the tracks' uris.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap calls this outside its lock with the item's state after a change, including
     * the first time an item is created.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }

    void setItemFlag(String key, boolean flag);

    void setItemProgress(String key, int progress);

    void setItemState(String key, CacheItem.State state);

    void setItemProgressState(String key, int progress, CacheItem.State state);

    boolean startDownload(String url, boolean refresh, boolean autoplay, PendingIntent autoplayIntent);

    boolean requestDownload(String url);

    void cancelDownload(String url);

    CacheItem getItem(String key);

    String getFilePath(String key);

    String getAudioFileName(String key);

    String getCacheDirectory();

    boolean containsItem(String key);

    boolean isCached(String key);
}
