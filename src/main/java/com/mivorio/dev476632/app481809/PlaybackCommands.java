/*
 * Wraps a MediaPlayer together with a flag that says whether it can seek. Callers are expected to
 * ask supports(SEEK_TO) first. seekTo passes the position straight to the player and never checks
 * the flag itself.
 */
package com.mivorio.dev476632.app481809;

import android.media.MediaPlayer;

/** What can be done to the track the player holds; a live stream can't seek. */
public class PlaybackCommands {
    public enum PlaybackAction { SEEK_TO }

    private final MediaPlayer player;
    private final boolean seekable;

    PlaybackCommands(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    public boolean supports(PlaybackAction action) {
        return action == PlaybackAction.SEEK_TO && seekable;
    }

    public void seekTo(int positionMillis) {
        player.seekTo(positionMillis);
    }
}
