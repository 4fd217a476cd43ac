/*
 * Opens a MediaMetadataRetriever on the byte range of a bundled asset, reads the tags through
 * readTags from MetadataTask, and hands the result to the callback given at construction.
 */
package com.bravenix.india.momohabbatein;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset and closes its descriptor. Unless cancelled, the callback
 * gets exactly one call, with null when the asset cannot be read.
 */
class AssetLoadTask extends MetadataTask<AssetFileDescriptor> {
    private final TrackInfoCallback callback;

    AssetLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are passed because an asset's descriptor can point into the
            // larger packed app file rather than a file of its own.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
            release(retriever);
            return null;
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.onTrackInfoLoaded((TrackInfo) info);
    }
}
