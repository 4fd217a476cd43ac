/*
 * Has a single method, so a caller can pass a lambda to receive the loaded tags.
 */
package com.bravenix.india.momohabbatein;

/**
 * Receives the result of AssetLoadTask or FileMetadataTask on the main thread. The info is null
 * when the file could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
