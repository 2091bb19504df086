/*
 * PodcastPreferences.getPlayerMode maps the stored name back to one of these, falling back to
 * STREAM.
 */
package com.mivorio.dev476632.app481809;

/**
 * How a remote episode is played: streamed at once, or downloaded first and played from the
 * cache. The DEFAULT_PLAY_MODE preference holds one of these names.
 */
public enum PlayerMode {
    STREAM, DOWNLOAD
}
