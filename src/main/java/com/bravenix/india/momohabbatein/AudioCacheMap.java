/*
 * Keeps the audio cache's per-track records in least-recently-used order and persists them. Every
 * read and write of the LinkedHashMap happens under the map's own lock, while slow work and
 * outside calls (file deletion, listener callbacks, file writing) run after the lock is released,
 * on a snapshot or on a list of removed entries. Each change that can add an item ends in trim,
 * which drops the eldest entries past the capacity and deletes their files. writeTo and readFrom
 * use the same order, so a saved and reloaded map keeps its recency order.
 */
package com.bravenix.india.momohabbatein;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A bounded map from track uri to CacheItem, safe to use from several threads. When it grows past
 * its capacity, the least recently used item is dropped and its file deleted. Files live in one
 * directory, set once by AudioCacheService.
 *
 * File format (DataOutputStream): int version 1, int count, then per item UTF uri, UTF state name,
 * boolean fullyCached, int progress, UTF fileName; least recently used first.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    // Stands for "no cache yet"; AudioCacheService.onCreate replaces it
    public static final AudioCacheMap DEFAULT = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    /**
     * Static, so every map, including those built by the loader and the updater, resolves file
     * names against the same directory.
     */
    private static volatile String directory = "";

    /**
     * Volatile so a listener set from another thread is seen; each use reads it once into a local,
     * so a concurrent change cannot turn it null between the check and the call.
     */
    public volatile DeleteListener deleteListener;
    public volatile AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    // In access order, so the first entry is the least recently used
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    // A copy, so callers on other threads read a consistent item
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? copyOf(item) : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.State.NONE;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fullyCached;
    }

    public synchronized String getAudioFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName.length() == 0)
            return "";
        return new File(directory, item.fileName).getAbsolutePath();
    }

    // The download target for a uri: a name made from its hash and its last path segment
    public String getTempPath(String key) {
        String name = key;
        int end = name.indexOf('?');
        if (end >= 0)
            name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64)
            name = name.substring(name.length() - 64);
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Creates the item if needed and stores only the file name, never the directory; a null path
     * clears it. Unlike the other setters, it does not tell statusListener.
     */
    public void setPath(String key, String path) {
        synchronized (this) {
            itemFor(key).fileName = (path != null) ? new File(path).getName() : "";
        }
        trim();
    }

    // Every setter that creates an item or changes it tells statusListener, outside the lock.

    public void setState(String key, CacheItem.State state) {
        update(key, null, null, state);
    }

    public void setFlag(String key, boolean flag) {
        update(key, flag, null, null);
    }

    public void setProgress(String key, int progress) {
        update(key, null, progress, null);
    }

    public void setProgress(String key, int progress, CacheItem.State state) {
        update(key, null, progress, state);
    }

    /**
     * A null argument means leave that field alone. changed starts true for a new item, so
     * creating one always reports. Example: setProgress(k, 50) on an existing item already at 50
     * reports nothing. trim runs before the callback, so a listener may hear of an item that is
     * already dropped, as always happens with DEFAULT.
     */
    private void update(String key, Boolean flag, Integer progress, CacheItem.State state) {
        boolean changed;
        CacheItem.State newState;
        synchronized (this) {
            changed = !items.containsKey(key);
            CacheItem item = itemFor(key);
            if (flag != null && item.fullyCached != flag) {
                item.fullyCached = flag;
                changed = true;
            }
            if (progress != null && item.progress != progress) {
                item.progress = progress;
                changed = true;
            }
            if (state != null && item.state != state) {
                item.state = state;
                changed = true;
            }
            newState = item.state;
        }
        trim();
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, newState);
    }

    /**
     * Copies the other map's items into this one. On a clash the other's item wins, unless only
     * this one's file is fully cached: a finished download is not dropped for an older record.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's snapshot is taken under its lock and released before this lock is taken,
        // so no thread holds both and two maps merging into each other cannot deadlock. The
        // entries are copies, so the maps share no items. Merged items become the most recent
        // here, in the other map's order, and statusListener is not told.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.fullyCached || entry.getValue().fullyCached)
                    items.put(entry.getKey(), entry.getValue());
            }
        }
        trim();
    }

    // Written to a temporary file first, so a failed write leaves the old file whole
    public void writeTo(File file) throws IOException {
        // Copies are taken under the lock, so the file is written without holding it.
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        // Created in the target's own directory, so the rename stays on one filesystem.
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                out.writeInt(FILE_VERSION);
                out.writeInt(entries.size());
                for (Map.Entry<String, CacheItem> entry : entries) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.state.name());
                    out.writeBoolean(item.fullyCached);
                    out.writeInt(item.progress);
                    out.writeUTF(item.fileName);
                }
            } finally {
                out.close();
            }
            if (!temp.renameTo(file))
                throw new IOException("Unable to replace " + file);
        } finally {
            temp.delete();
        }
    }

    // Adds the file's items without telling statusListener: loading is no change
    public void readFrom(File file) throws IOException {
        // Items read are added after the existing ones, so they count as more recent, and a key
        // already present is overwritten. If the stream ends early or throws, the items read so
        // far stay and the trim at the end is skipped.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != FILE_VERSION)
                throw new IOException("Unknown audio cache file version in " + file);
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                try {
                    // An unknown state name falls back to NONE instead of failing the whole load.
                    item.state = CacheItem.State.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    item.state = CacheItem.State.NONE;
                }
                // No download survives a restart, so it waits to be requested again
                if (item.state == CacheItem.State.DOWNLOADING)
                    item.state = CacheItem.State.QUEUED;
                item.fullyCached = in.readBoolean();
                item.progress = in.readInt();
                item.fileName = in.readUTF();
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } finally {
            in.close();
        }
        trim();
    }

    /**
     * Callers must hold the lock. A new item is put at the most recent end.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Copies in the map's order, least recently used first; iterating does not count as access, so
     * the order is unchanged.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), copyOf(entry.getValue())));
        return entries;
    }

    // Drops the least recently used items past the capacity and deletes their files
    private void trim() {
        // Entries are removed under the lock and their files deleted afterwards, so disk work and
        // deleteListener calls never run inside the lock. Items with no file name, or whose file
        // is already gone, are skipped silently. A zero or negative capacity empties the map.
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            while (items.size() > capacity && it.hasNext()) {
                dropped.add(it.next());
                it.remove();
            }
        }
        for (Map.Entry<String, CacheItem> entry : dropped) {
            if (entry.getValue().fileName.length() == 0)
                continue;
            File file = new File(directory, entry.getValue().fileName);
            if (!file.exists())
                continue;
            boolean success = file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null)
                listener.onDeleted(entry.getKey(), file.getAbsolutePath(), success);
        }
    }

    /**
     * A field-by-field copy, so callers and snapshots never hold an item the map still changes.
     */
    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.fullyCached = item.fullyCached;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }
}
