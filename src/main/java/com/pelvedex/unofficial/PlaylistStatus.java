package com.pelvedex.unofficial;

/**
 * The state of Podcast32911_PlaylistManager: what runs now, or how the last job ended.
 */
public enum PlaylistStatus {
    NONE,
    LOADING,
    LOADED,
    NOT_LOADED,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
