/*
 * Lists a playlist manager's states by operation. Loading ends in FRESH, STALE, NOT_FOUND, an
 * error or cancellation, while expanding and saving have their own end states.
 */
package com.bravenix.india.momohabbatein;

/**
 * What a playlist manager last did. The names are stored with name() in preferences and in the
 * managers' STATUS extra and read back with valueOf, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
