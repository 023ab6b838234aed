/*
 * Lists the stages a playlist manager's load, expansion and save go through, with their outcomes.
 */
package com.prineRo;

/**
 * What a playlist manager is doing or last did; persisted by name in its SharedPreferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
