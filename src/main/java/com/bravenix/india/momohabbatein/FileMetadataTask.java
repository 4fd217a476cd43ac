/*
 * Opens the URI in a MediaMetadataRetriever on the background thread and lets readTags extract the
 * tags and release it; onPostExecute then passes the TrackInfo or null to the callback on the main
 * thread.
 */
package com.bravenix.india.momohabbatein;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file or of a file over HTTP. Unless cancelled, the callback gets
 * exactly one call, with null when the file cannot be read.
 */
class FileMetadataTask extends MetadataTask<String> {
    private final TrackInfoCallback callback;

    FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only these two prefixes use the network overload, with an empty header map; any
            // other string is opened as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Released here because readTags, which releases the retriever on the normal path, is
            // never reached.
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.onTrackInfoLoaded((TrackInfo) info);
    }
}
