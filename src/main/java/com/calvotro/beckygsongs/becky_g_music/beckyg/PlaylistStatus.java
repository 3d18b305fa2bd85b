package com.calvotro.beckygsongs.becky_g_music.beckyg;

/**
 * Where a PlaylistManager's last load, expansion or save stands; stored by name in shared
 * preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant loses any status already saved.
     */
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
