/*
 * Lets the playlist rows look up a track's saved position and cache state by url, and lets
 * listeners hear when a url's state changes.
 */
package com.mivorio.dev476632.app481809;

/** Download and playback state of tracks, by url, as the playlist rows show them. */
public interface CacheSource {
    /** Saved playback position of the track, in ms. */
    int getProgress(String fileName);

    CacheItem.CacheState getState(String fileName);

    interface CacheStatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState state);
    }
}
