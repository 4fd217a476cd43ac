/*
 * Subclasses open a MediaMetadataRetriever and then use the two static helpers: readTags copies
 * five text tags into a TrackInfo and always releases the retriever, and release disposes of a
 * retriever that could not be opened.
 */
package com.bravenix.india.momohabbatein;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track-info tasks, so a screen keeps whichever one runs in one field and can
 * cancel it. A cancelled task calls back nothing. The result is the subclass's own: a TrackInfo
 * or a StreamMetadata.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Reads the tags of the retriever's data source, then releases the retriever. A failure to
     * read gives null.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            TrackInfo info = new TrackInfo();
            // extractMetadata gives null for a tag the source lacks, so any of these fields may be
            // null.
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure alike, so the retriever must not be used after this
            // call.
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
