package com.melrolio.BillyGrahamFreeApp;

/**
 * The status a playlist manager stores under STATUS and sends in its broadcasts.
 */
public enum PlaylistState {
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
