package com.brirolia.meliavideoshot;

/**
 * Where a playlist manager stands with its list: loading, saving or expanding it, and how the last
 * of these ended. The managers keep it in their shared preferences by name().
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded, and no older than the maximum age asked for. */
    FRESH,
    /** The saved list is older than the maximum age asked for, so it was not used. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
