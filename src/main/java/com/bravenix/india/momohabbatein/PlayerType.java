/*
 * With a single constant, the only valid PLAYER_TYPE value is 0.
 */
package com.bravenix.india.momohabbatein;

/**
 * How AudioService plays a track. The screens send it as the PLAYER_TYPE int extra, which is its
 * ordinal, so STREAM must stay first.
 */
public enum PlayerType {
    STREAM
}
