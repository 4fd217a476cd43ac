/*
 * Holds an ordered list of AudioItems with a current index, which next() and previous() move
 * according to the repeat mode and which shuffle() keeps while it reorders the list in place. Only
 * the nested classes fill the private item list. PlaylistExpander builds a list from parallel
 * resource arrays, fetching each "playlist" entry over HTTP and splicing in its tracks.
 * PlaylistLoader writes a list to a JSON file and reads it back. The current index and the player
 * state are not written, so a loaded list starts with no current track.
 */
package com.bravenix.india.momohabbatein;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index (-1 for none). Shuffling reorders the list
 * itself, so next() and previous() always walk the list in its present order.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    /** MANUAL: the user asked for the next track. COMPLETED: the current track played to its end. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    /**
     * One generator shared by all playlists and used only by shuffle().
     */
    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    public String description;
    /** Asset folder of the list's bundled tracks: the part of id before the first '/'. */
    public String folder;
    public String author;
    public String category;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    public String ownerClassName;

    /**
     * Private, and Playlist itself has no add method, so only PlaylistExpander and PlaylistLoader
     * put tracks in.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Either -1 or an index into items; every method that sets it keeps it in that range.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Always false, so any logging guarded by it is switched off.
     */
    public static boolean isLoggingEnabled() {
        return false;
    }

    /** True when one of the tracks is of type "playlist" and so has to be fetched and expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        // Only entries that also have a file are checked: with 5 types and 3 files, the last two
        // types are ignored.
        int count = Math.min(types.length, resources.getStringArray(filesRes).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int getItemCount() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // Even with no current track, isCurrentIndex(-1) is false.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Equality is decided by AudioItem.isSameAs, and the first match wins if a track
            // appears twice.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, not even a track whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list (same id), whatever its order or content. False for null. */
    public boolean isSamePlaylist(Playlist other) {
        // Two lists that both have a null id are not the same list.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdenticalTo(Playlist other) {
        // Reference identity only, so two separately loaded copies are never identical.
        return this == other;
    }

    /** The same tracks in the same order; always true for this very object. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the tracks in a random order. The current track, if any, is moved to the front and
     * stays current, so that playing on with next() reaches every other track once.
     */
    public void shuffle() {
        int start = 0;
        if (isValidIndex(currentIndex)) {
            // Example: A,B,C,D with C current becomes C,B,A,D with index 0, and then B,A,D are
            // shuffled behind it. With no current track the whole list is shuffled and the index
            // stays -1; an empty list is left as it is.
            Collections.swap(items, 0, currentIndex);
            currentIndex = 0;
            start = 1;
        }
        // The sublist is a view, so shuffling it reorders items itself.
        Collections.shuffle(items.subList(start, items.size()), RANDOM);
    }

    /**
     * Moves the current index one track back; returns whether it moved. With no current track
     * the first becomes current. At the first track it wraps to the last only when repeating all
     * tracks.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = 0;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Example: four tracks at index 0 under ALL_TRACKS go to index 3; under OFF or
            // ONE_TRACK the call returns false.
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Selects the track to play next; returns false when there is none, leaving the index as it
     * was (the end of the list is reached and not repeating all tracks). With no current track
     * the first becomes current. A COMPLETED track under ONE_TRACK stays current (it is played
     * again); a MANUAL advance always moves on. At the last track it wraps to the first only
     * when repeating all tracks.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = 0;
        } else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            // The index is left unchanged and true is returned, so the caller replays the same
            // track.
            return true;
        } else if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Example: four tracks at index 3 under ALL_TRACKS wrap to index 0; under OFF, and
            // under ONE_TRACK for a MANUAL advance, the call returns false.
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    private static String folderOf(String id) {
        // Example: "rock/live/set" gives "rock"; an id with no slash, or a null id, gives "".
        int slash = id != null ? id.indexOf('/') : -1;
        return slash >= 0 ? id.substring(0, slash) : "";
    }

    /**
     * Builds a Playlist from four parallel arrays: files, titles, descriptions and track types.
     * An entry of type "playlist" is an .m3u file over HTTP: build() fetches it and puts its
     * entries in its place as "remote" tracks. build() may then block on the network, so the
     * managers run it on their worker thread; cancel() may be called from any other thread.
     */
    public static class PlaylistExpander {

        /**
         * PENDING until build() is first called, RUNNING during it, and DONE once it returns,
         * whatever the outcome.
         */
        private enum State {PENDING, RUNNING, DONE}

        public String id;
        public String title;
        public String description;
        public String folder;
        public String author;
        public String category;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * These three are volatile because cancel() and the status getters run on threads other
         * than the one running build().
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        /**
         * The connection of the fetch in progress, or null, so that cancel() can break it off.
         */
        private volatile HttpURLConnection connection;

        // The context is not kept: addTracks takes its own.
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return setTrackData(resources.getStringArray(filesRes),
                    resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes),
                    resources.getStringArray(typesRes));
        }

        /**
         * The arrays are kept as given and read by index in build(). files sets the count, and
         * types needs an entry for every file. titles and descriptions may be shorter or null, and
         * then give "".
         */
        public PlaylistExpander setTrackData(String[] files, String[] titles,
                String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * The list with every "playlist" entry expanded; without track data, an empty list that
         * carries the id, metadata, modes and owner class. Null when a fetch fails or when
         * cancelled.
         */
        public Playlist build() {
            state = State.RUNNING;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.description = description;
                // An explicit folder wins; otherwise the folder is taken from the id.
                playlist.folder = folder != null ? folder : folderOf(id);
                playlist.author = author;
                playlist.category = category;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.ownerClassName = ownerClassName;
                int count = files != null ? files.length : 0;
                // Checked before each entry, so a cancel skips the rest of the arrays.
                for (int i = 0; i < count && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    String itemDescription = at(descriptions, i);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // The expanded tracks share the entry's description but get their own
                        // titles and the type REMOTE.
                        expandEntry(playlist.items, files[i], itemDescription);
                    } else {
                        playlist.items.add(new AudioItem(files[i], at(titles, i), itemDescription, type));
                    }
                }
                // A cancel noticed at any point throws away the partly built list.
                return cancelled ? null : playlist;
            } catch (IOException e) {
                // Breaking off a fetch in cancel() usually shows up here as an IOException, which
                // is expected and so not printed. A malformed list or track URL also ends here,
                // and the whole build then gives null.
                if (!cancelled) {
                    e.printStackTrace();
                }
                return null;
            } finally {
                // Set in every outcome, so isRunning() turns false even after a failure or a
                // cancel.
                state = State.DONE;
            }
        }

        private static String at(String[] values, int index) {
            // A null array, or one shorter than files, gives "" instead of throwing.
            return values != null && index < values.length ? values[index] : "";
        }

        /**
         * Fetches an .m3u file: each line not starting with '#' is a track URL (relative ones
         * resolved against the file's URL), titled by the #EXTINF line before it if there is one,
         * else by the URL's last path segment.
         */
        private void expandEntry(List<AudioItem> items, String listUri, String itemDescription)
                throws IOException {
            URL base = new URL(listUri);
            HttpURLConnection c = (HttpURLConnection) base.openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            // Published before the cancelled check. cancel() sets the flag and then reads this
            // field, so a concurrent cancel either finds this connection to break off or is seen
            // by the check.
            connection = c;
            try {
                if (cancelled) {
                    return;
                }
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 fails the whole build, not just this entry.
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + listUri);
                }
                // Decoded as UTF-8, whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String extTitle = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:215,Artist - Song" gives the title "Artist - Song"; an
                        // #EXTINF line without a comma clears any earlier title.
                        extTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Resolved against the list's URL: a relative line such as "b.mp3" takes
                        // the list's directory, while an absolute URL is kept as it is.
                        String uri = new URL(base, line).toString();
                        // The fallback title is everything after the last '/', e.g. "b.mp3"; a URL
                        // ending in '/' gives an empty title.
                        String itemTitle = extTitle != null && extTitle.length() > 0
                                ? extTitle : uri.substring(uri.lastIndexOf('/') + 1);
                        items.add(new AudioItem(uri, itemTitle, itemDescription, AudioItem.TrackType.REMOTE));
                        // Cleared so that an #EXTINF title names only the track line that follows
                        // it.
                        extTitle = null;
                    }
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() does not touch a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /** Stops build() at its next step; a fetch in progress is broken off. Thread-safe. */
        public void cancel() {
            // Set before the connection is read, the counterpart of the order in expandEntry, so
            // no fetch can start unnoticed after this.
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Loads and saves a playlist as JSON in the app's private files, with the time it was saved
     * (timestamp, ms). Setting state to CANCELLED from another thread stops a load at its next
     * step and leaves it without a result.
     */
    public static class PlaylistLoader {

        public enum LoadState {PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED}

        /**
         * Volatile so that a CANCELLED set by another thread is seen at load()'s checkpoints.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved, or when save() ran. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; an unreadable one, IOException. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts returns without touching the file or the state.
            if (isCancelled()) {
                return;
            }
            state = LoadState.LOADING;
            try {
                StringBuilder text = new StringBuilder();
                Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        // Returns with the state still CANCELLED and the earlier playlist and
                        // timestamp untouched; the finally block still closes the reader.
                        if (isCancelled()) {
                            return;
                        }
                        text.append(buffer, 0, n);
                    }
                } finally {
                    reader.close();
                }
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = fromJson(json);
                // A cancel that arrives during parsing discards the result. Otherwise the
                // timestamp is read here, and a file without one fails with a JSONException.
                if (!isCancelled()) {
                    timestamp = json.getLong("timestamp");
                    playlist = loaded;
                    state = LoadState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Malformed JSON, a missing key or an unknown enum name from valueOf all end here:
                // the state becomes FAILED and the caller gets an IOException.
                state = LoadState.FAILED;
                throw new IOException("unreadable playlist file " + filename, e);
            } catch (IOException e) {
                // A missing file (FileNotFoundException from openFileInput) is rethrown unchanged
                // after the state is set to FAILED.
                state = LoadState.FAILED;
                throw e;
            }
        }

        /** Writes the playlist with the current time; the file is replaced. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            timestamp = System.currentTimeMillis();
            try {
                // Serialised before the file is opened, because opening it empties it; a JSON
                // failure therefore leaves the existing file untouched.
                byte[] data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                state = LoadState.SAVED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("cannot write playlist " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /** The loaded playlist; null before a successful load. */
        public Playlist createPlaylist(Context context) {
            // The context is not used; any state but LOADED, SAVED included, gives null.
            return state == LoadState.LOADED ? playlist : null;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONArray tracks = new JSONArray();
            // A put with a null value leaves the key out (org.json), and string() reads a missing
            // key back as null.
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject()
                        .put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year)
                        .put("type", item.type.name()));
            }
            // Enums are stored by name, so renaming a constant makes earlier files fail to load;
            // currentIndex and playerState are not written.
            return new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", p.id).put("title", p.title).put("description", p.description)
                    .put("folder", p.folder).put("author", p.author).put("category", p.category)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("ownerClassName", p.ownerClassName)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(json, "id");
            p.title = string(json, "title");
            p.description = string(json, "description");
            p.folder = string(json, "folder");
            p.author = string(json, "author");
            p.category = string(json, "category");
            // Required fields: a missing key throws JSONException and an unknown name throws
            // IllegalArgumentException, and load() turns both into FAILED.
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.ownerClassName = string(json, "ownerClassName");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                // The track type is required in the same way, while the other track fields may be
                // absent.
                AudioItem item = new AudioItem(string(t, "uri"), string(t, "title"),
                        string(t, "description"), AudioItem.TrackType.valueOf(t.getString("type")));
                item.album = string(t, "album");
                item.artist = string(t, "artist");
                item.year = string(t, "year");
                p.items.add(item);
            }
            return p;
        }

        /** A key that is absent (put with a null value) reads as null. */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
