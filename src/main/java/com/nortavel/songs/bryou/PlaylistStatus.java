package com.nortavel.songs.bryou;

/**
 * The step the playlist manager is at, or how its last step ended. The manager keeps it in its
 * preferences under "STATUS" (by name) and sends it with its ERROR broadcasts.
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
