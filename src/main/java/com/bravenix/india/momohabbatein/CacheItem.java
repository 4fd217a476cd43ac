/*
 * A plain mutable record with public fields and no checks; empty() returns a fresh item in state
 * NONE, with no file, not fully cached and at position 0.
 */
package com.bravenix.india.momohabbatein;

/**
 * One entry of an AudioCacheMap: the cache and playback state of a track and the name of its file
 * inside the cache directory.
 */
public class CacheItem {

    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public State state = State.NONE;
    // True while the file holds the whole download
    public boolean fullyCached;
    // A bare name inside the cache directory, "" while the item has no file
    public String fileName = "";
    // The saved playback position
    public int progress;

    /**
     * Each call gives a new object, so changing one item never touches another.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
