/*
 * Describes one playlist track and carries it between components as a Parcelable. The track type
 * decides how the track is played and whether it can be downloaded, while the uri alone decides
 * identity.
 */
package com.bravenix.india.momohabbatein;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset name (inside the playlist's folder), or the
 * HTTP address of a file or live stream; it is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types named in the Audio5448xx_track_types arrays, in lower case there:
     * "asset" a file bundled in assets/&lt;folder&gt;/, "remote" a file downloadable over HTTP,
     * "stream" a live stream over HTTP, "playlist" an .m3u file over HTTP that the expander
     * replaces by its entries (as "remote" tracks).
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM, PLAYLIST;

        /**
         * Only STREAM counts as live; REMOTE and PLAYLIST point at files.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Throws IllegalArgumentException for a name that is not a type. */
        static TrackType parse(String name) {
            // Trimming and upper-casing with Locale.US makes " remote" parse as REMOTE, whatever
            // the device locale.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item with an empty uri: it is the same as no other item. */
    public static AudioItem empty() {
        // The ASSET type is only a filler; with an empty uri, isSameAs is false even against the
        // item itself.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /**
     * Only REMOTE is downloadable: STREAM counts as remote but cannot be downloaded, and PLAYLIST
     * is neither.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The same track: equal non-empty uris. False for null. */
    public boolean isSameAs(AudioItem other) {
        // Compares by uri alone; title and the other fields are ignored.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /** Null-safe on both sides; false when either is null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match createFromParcel's read order, and type must not be null, because
     * its name is written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            // Read with plain valueOf, not parse, because the name was written by name() in exact
            // case.
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
