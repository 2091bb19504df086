/*
 * Drives SoundboardService through its intent actions and checks the playback state after each
 * one. Each send starts the service with the prefixed action, settles the host, and returns the
 * running instance, so state carries over from one step to the next. The main looper's clock is
 * moved forward to check where pause, resume, replay and rewind leave the position.
 */
package com.mivorio.dev476632.app481809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

public class SoundboardTest extends AppTest {
    private static final String ACTION = "com.mivorio.dev476632.app481809.soundboard.action.";

    /**
     * The data uri is used only by the URL action; the other actions pass null.
     */
    private SoundboardService send(String action, Uri data) {
        host.app.startService(new Intent(ACTION + action, data, host.app, SoundboardService.class));
        host.settle();
        return host.service(SoundboardService.class);
    }

    @Test
    public void eachActionActsOnThePlayer() {
        SoundboardService sound = send("URL", Uri.parse(EPISODE_1));
        assertEquals(AudioService.PlaybackState.Playing, sound.getPlaybackState());
        assertEquals(EPISODE_1, sound.getCurrentTrack().url);
        // Moves the clock forward 4 seconds so that playback has advanced before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        send("PAUSE", null);
        assertEquals(AudioService.PlaybackState.Paused, sound.getPlaybackState());
        // PAUSE_IF_PLAYING on a paused player changes nothing, and PLAY_IF_PAUSED resumes it.
        send("PAUSE_IF_PLAYING", null);
        assertEquals(AudioService.PlaybackState.Paused, sound.getPlaybackState());
        send("PLAY_IF_PAUSED", null);
        assertEquals(AudioService.PlaybackState.Playing, sound.getPlaybackState());
        send("PAUSE_IF_PLAYING", null);
        assertEquals(AudioService.PlaybackState.Paused, sound.getPlaybackState());
        send("PLAY", null);
        assertEquals(AudioService.PlaybackState.Playing, sound.getPlaybackState());
        // Resuming carries on from where the pause left it, at least 4 seconds in.
        assertTrue(sound.getPosition() >= 4000);

        // Playing it again starts the sound over.
        send("PLAY", null);
        // Runs the looper so the restart has happened before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sound.getPosition() < 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After 3 more seconds, REWIND also brings the position back under 1 second.
        send("REWIND", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sound.getPosition() < 1000);

        // The audio-becoming-noisy broadcast, sent when audio output is about to move back to the
        // speaker, pauses playback.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, sound.getPlaybackState());

        send("STOP", null);
        assertEquals(AudioService.PlaybackState.Stopped, sound.getPlaybackState());
        // PLAY after STOP starts again, and SKIP with only the one sound loaded ends in Stopped.
        send("PLAY", null);
        assertEquals(AudioService.PlaybackState.Playing, sound.getPlaybackState());
        send("SKIP", null);
        assertEquals(AudioService.PlaybackState.Stopped, sound.getPlaybackState());
    }
}
