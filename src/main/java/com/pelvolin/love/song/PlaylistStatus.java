/*
 * Stored by name, so renaming or removing a constant makes an already stored value unreadable by
 * valueOf.
 */
package com.pelvolin.love.song;

/**
 * Status of the playlist work, stored by name in shared preferences.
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
