package com.galtenia.songs.fatnahits;

/**
 * What the playlist manager last did, as it persists it.
 */
public enum PlaylistStatus {
    /**
     * Grouped by stage: loading, expanding, saving, then how fresh the result is.
     */
    UNKNOWN,
    LOADING, CANCELLED_LOADING, ERROR_LOADING,
    EXPANDING, CANCELLED_EXPANDING, EXPANDED, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING,
    STALE, FRESH, NOT_FOUND
}
