package com.cyrevik.samir_albashiri;

/**
 * Outcome of the playlist manager's last load, expand or save. The names are stored in shared
 * preferences and sent in broadcasts, so renaming a constant breaks stored values.
 */
public enum PlaylistStatus {
    /**
     * Loading states come first, then expanding, then saving, each with its own error state.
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
