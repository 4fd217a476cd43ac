/*
 * An immutable value built by RemoteInfoLoadTask from the status page's seven fields. A single
 * shared none() instance of zeros and an empty title stands in when loading fails.
 */
package com.bravenix.india.momohabbatein;

/**
 * A live stream's status as the seven values of its server's status page give it. A non-zero
 * streamStatus means the stream is online.
 */
final class StreamMetadata {
    // Callers compare with none() by identity, so it stays this one instance.
    private static final StreamMetadata NONE = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static StreamMetadata none() {
        return NONE;
    }

    String getSongTitle() {
        return songTitle;
    }
}
