/*
 * Holds no state and cannot be instantiated; getPlayerType ignores its context and always returns
 * PlayerType.STREAM.
 */
package com.bravenix.india.momohabbatein;

import android.content.Context;

/**
 * Playback preferences of the app. There is one player type, so nothing is stored.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
