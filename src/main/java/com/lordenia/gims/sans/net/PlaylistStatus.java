package com.lordenia.gims.sans.net;

/**
 * Status of the playlist manager, stored by name in its shared preferences.
 */
enum PlaylistStatus {
    /**
     * Values are stored by name, so renaming a constant stops saved values from matching it.
     */
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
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
