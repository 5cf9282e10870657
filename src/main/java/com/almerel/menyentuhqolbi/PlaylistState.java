package com.almerel.menyentuhqolbi;

// Where the playlist manager stands: what it is doing, or how its last job ended.
public enum PlaylistState {
    /**
     * LOADING, EXPANDING and SAVING mark a job in progress; the others mark how one ended.
     */
    NOT_LOADED, LOADING, LOADED, EXPANDING, EXPANDED, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
