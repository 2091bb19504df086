/*
 * Drives playback from the podcast list screen: streaming from a row's context menu, the transport
 * buttons, audio focus changes, a player that fails to prepare, and the repeat modes at a track's
 * end. Row 0 holds Episode 2 and row 1 holds Episode 1, as the assertions on URLs show. Playback
 * time is advanced by idling the main looper for a span of time, which the seek-bar check shows
 * moves the player's position. Every action that can start a service is followed by host.settle().
 */
package com.mivorio.dev476632.app481809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class PlaybackTest extends AppTest {
    /**
     * Item ids used when the list screen's row context menus are built.
     */
    private static final int STREAM = 14;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int REWIND = 18;

    @Test
    public void aRowsStreamItemPlaysItAndTheButtonsAct() {
        Podcast13121 activity = launch();
        activity.onContextItemSelected(group(contextMenu(activity, 1), STREAM));
        host.settle();
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(EPISODE_1, service.getCurrentTrack().url);
        assertEquals("Playing", rowText(activity, 1, R.id.status_text));
        // Starting playback must take audio focus.
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        // The foreground notification's text is the playing track's title.
        assertEquals("Episode 1: First", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After 3 seconds the seek bar must show at least 2000 ms, allowing slack for how often it
        // is updated.
        assertTrue(((android.widget.SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);

        activity.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals("Paused", rowText(activity, 1, R.id.status_text));

        // From Episode 1, previous goes to Episode 2, the row above, and plays it even though
        // playback was paused.
        activity.findViewById(R.id.prev).performClick();
        host.settle();
        assertEquals(EPISODE_2, service.getCurrentTrack().url);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        activity.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals(EPISODE_1, service.getCurrentTrack().url);

        activity.findViewById(R.id.stop).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Once stopped, the row no longer shows a status.
        assertEquals("", rowText(activity, 1, R.id.status_text));
    }

    @Test
    public void theCurrentRowsMenuPausesRewindsAndStops() {
        Podcast13121 activity = launch();
        activity.onContextItemSelected(group(contextMenu(activity, 0), STREAM));
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AudioService service = host.service(AudioService.class);

        // Only the current row's menu offers pause.
        assertNull(group(contextMenu(activity, 1), PAUSE));
        activity.onContextItemSelected(group(contextMenu(activity, 0), REWIND));
        // Rewinding starts no service, so idling the main looper is enough; 5 seconds in, the
        // position must drop back below 1000 ms.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getPosition() < 1000);
        activity.onContextItemSelected(group(contextMenu(activity, 0), PAUSE));
        host.settle();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // Stop is still offered while paused.
        assertNotNull(group(contextMenu(activity, 0), STOP));
        activity.onContextItemSelected(group(contextMenu(activity, 0), STOP));
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void aMomentsLossOfFocusPausesAndItsReturnResumes() {
        Podcast13121 activity = launch();
        activity.onContextItemSelected(group(contextMenu(activity, 0), STREAM));
        host.settle();
        AudioService service = host.service(AudioService.class);
        // A short loss of focus pauses and the return of focus resumes; after a permanent loss, a
        // later gain leaves playback paused.
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
    }

    @Test
    public void aTrackThatCantPlayEndsInTheErrorText() {
        // Registered before launch, so that preparing Episode 2, the row streamed below, fails
        // with this exception.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE_2), new IOException("no decoder"));
        Podcast13121 activity = launch();
        activity.onContextItemSelected(group(contextMenu(activity, 0), STREAM));
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, host.service(AudioService.class).getPlaybackState());
        // The failure is shown in the track title, and playback ends stopped.
        assertEquals("Unable to play Episode 2: Second", text(activity, R.id.track_title));
    }

    @Test
    public void atATracksEndTheRepeatModeChosenInTheMenuPicksWhatFollows() {
        Podcast13121 activity = launch();
        AudioService service = host.service(AudioService.class);
        // Repeat mode is chosen before streaming starts.
        activity.onOptionsItemSelected(menuItem(activity, R.id.repeat_mode_single));
        activity.onContextItemSelected(group(contextMenu(activity, 0), STREAM));
        host.settle();
        // With single repeat, Episode 2 plays again after its end.
        playToTheEnd();
        assertEquals(EPISODE_2, service.getCurrentTrack().url);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        activity.onOptionsItemSelected(menuItem(activity, R.id.repeat_mode_all));
        // With repeat all, Episode 2's end moves on to Episode 1, and Episode 1's end wraps back
        // to Episode 2.
        playToTheEnd();
        assertEquals(EPISODE_1, service.getCurrentTrack().url);
        playToTheEnd();
        assertEquals(EPISODE_2, service.getCurrentTrack().url);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        activity.onOptionsItemSelected(menuItem(activity, R.id.repeat_mode_off));
        // With repeat off, Episode 2's end moves on to Episode 1, and the end of that last track
        // stops playback.
        playToTheEnd();
        assertEquals(EPISODE_1, service.getCurrentTrack().url);
        playToTheEnd();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    private void playToTheEnd() {
        // 96 seconds runs one second past the 95-second length the feed gives Episode 2, so the
        // track surely reaches its end; the settle then delivers whatever the completion started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(96));
        host.settle();
    }
}
