/*
 * Mutable holder with package-level fields, passed on through TrackInfoCallback.
 */
package com.bravenix.india.momohabbatein;

/**
 * A track's tags as the file tasks read them. A tag the file lacks is null.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
    String genre;
}
