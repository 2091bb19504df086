/*
 * The manager keeps one of these values in its static status field; hasPlaylist, isRefreshing and
 * isSaved each test it.
 */
package com.mivorio.dev476632.app481809;

/** What the playlist manager last did with the playlist. */
public enum PlaylistStatus {
    NONE, LOADING, LOADED, NOT_LOADED, EXPANDING, EXPANDED, ERROR_EXPANDING, SAVED, ERROR_SAVING
}
