/*
 * Robolectric tests for the episode detail screen as it is reached from the podcast list. Each
 * test launches the list, taps or long-presses a row, builds the episode activity from the intent
 * the list fired, and calls host.settle() after every user action so that started services and
 * their work finish before anything is checked. Playback and download state are read from the
 * AudioService and AudioCacheService instances the shared host holds. Menus are checked both on
 * the episode screen and in the list row's context menu, because the two must agree.
 */
package com.mivorio.dev476632.app481809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class EpisodeScreenTest extends AppTest {

    /** The list screen the episode was opened from. */
    private Podcast13121 list;

    /**
     * Asserts that the tap started the episode screen, then builds and sets up that activity with
     * the very intent the list fired, so it shows the chosen row's episode; the settle afterwards
     * lets anything the screen started while being set up run to its end.
     */
    private Podcast13121_Episode openFirstRow() {
        list = launch();
        rows(list).getChildAt(0).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast13121_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast13121_Episode episode = Robolectric.buildActivity(Podcast13121_Episode.class, intent).setup().get();
        host.settle();
        return episode;
    }

    @Test
    public void tappingARowShowsItsEpisode() {
        Podcast13121_Episode episode = openFirstRow();
        // Row 0 holds the second episode, and the track text counts it as 1 of 2, matching the
        // order parseFeed returns.
        assertEquals("Episode 2: Second", text(episode, R.id.title_text));
        assertEquals("1 of 2", text(episode, R.id.track_text));
        assertEquals("The second episode.", text(episode, R.id.description_text));
        // The feed's 95-second duration is shown as minutes and seconds.
        assertEquals("1:35", text(episode, R.id.time_total));
        assertNotEquals("", text(episode, R.id.date_text));
        // A date must be shown, but in the screen's own format rather than the feed's raw date
        // string.
        assertNotEquals("Tue, 08 Dec 2026 10:00:00 +0000", text(episode, R.id.date_text));
    }

    @Test
    public void playStartsFromTheSeekBarAndTheMenuStops() {
        Podcast13121_Episode episode = openFirstRow();
        ((SeekBar) episode.findViewById(R.id.seekbar)).setProgress(30000);
        episode.findViewById(R.id.play).performClick();
        host.settle();
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertTrue(service.getPosition() >= 30000);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(episode, R.id.status_text));

        episode.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals("Paused", text(episode, R.id.status_text));

        // Stop is reached through this screen's options menu, and afterwards the play button is
        // visible again.
        episode.onOptionsItemSelected(menuItem(episode, R.id.stop));
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    /**
     * Download and delete must be offered exclusively of each other, both in the episode's options
     * menu and in the list's first-row context menu, where item 19 must be present exactly when
     * delete is and item 12 exactly when it is not.
     */
    private void assertOffersDelete(Podcast13121_Episode episode, boolean delete) {
        assertEquals(delete, menuItem(episode, R.id.delete).isVisible());
        assertEquals(!delete, menuItem(episode, R.id.download).isVisible());
        assertEquals(delete, group(contextMenu(list, 0), 19) != null);
        assertEquals(!delete, group(contextMenu(list, 0), 12) != null);
    }

    @Test
    public void theMenuDownloadsTheEpisodeWhichStaysDownloadedThroughPlaybackUntilDeleted() {
        Podcast13121_Episode episode = openFirstRow();
        assertOffersDelete(episode, false);
        episode.onOptionsItemSelected(menuItem(episode, R.id.download));
        host.settle();
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertOffersDelete(episode, true);
        // The file's existence on disk is what shows the download really happened, not only the
        // status text.
        String path = host.service(AudioCacheService.class).getFilePath(EPISODE_2);
        assertTrue(new File(path).exists());

        // Plays and then pauses, checking after each step that the episode is still offered as
        // downloaded.
        for (int id : new int[] {R.id.play, R.id.pause}) {
            episode.findViewById(id).performClick();
            host.settle();
            assertOffersDelete(episode, true);
        }
        // Stopping and playing again makes the service prepare the player afresh, so the
        // data-source check below shows that new playback reads the local file.
        episode.onOptionsItemSelected(menuItem(episode, R.id.stop));
        host.settle();
        episode.findViewById(R.id.play).performClick();
        host.settle();
        assertOffersDelete(episode, true);
        // The service's MediaPlayer sits in a private field named player and is read by
        // reflection.
        MediaPlayer player = ReflectionHelpers.getField(host.service(AudioService.class), "player");
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());

        episode.onOptionsItemSelected(menuItem(episode, R.id.delete));
        host.settle();
        assertFalse(new File(path).exists());
        assertEquals("Download deleted", text(episode, R.id.status_text));
        assertOffersDelete(episode, false);
    }

    @Test
    public void goToCurrentTrackFollowsThePlayer() {
        Podcast13121 list = launch();
        list.onContextItemSelected(group(contextMenu(list, 1), 14));
        host.settle();
        list.onOptionsItemSelected(menuItem(list, R.id.goto_current_track));
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

        // Opens a different episode while Episode 1 plays; the go-to item must be visible there
        // and switch the same screen, in place, to the playing track, shown as 2 of 2.
        rows(list).getChildAt(0).performClick();
        Podcast13121_Episode episode = Robolectric.buildActivity(Podcast13121_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        host.settle();
        assertEquals("Episode 2: Second", text(episode, R.id.title_text));
        assertTrue(menuItem(episode, R.id.goto_current_track).isVisible());
        episode.onOptionsItemSelected(menuItem(episode, R.id.goto_current_track));
        assertEquals("Episode 1: First", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
    }

    @Test
    public void theContextMenuStreamsAndPauses() {
        Podcast13121_Episode episode = openFirstRow();
        // A new menu is built for each view, because the items on offer depend on which view was
        // long-pressed.
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
        // Long-pressing the play view must offer items 11 and 12; choosing item 14 starts
        // playback.
        assertTrue(menu.findItem(11) != null && menu.findItem(12) != null);
        episode.onContextItemSelected(menu.findItem(14));
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getPlaybackState());

        menu = new ContextMenuBuilder(episode);
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.pause), null);
        // Long-pressing the pause view must offer item 17; choosing item 16 pauses.
        assertTrue(menu.findItem(17) != null);
        episode.onContextItemSelected(menu.findItem(16));
        host.settle();
        assertEquals(AudioService.PlaybackState.Paused, host.service(AudioService.class).getPlaybackState());
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        Podcast13121_Episode episode = openFirstRow();
        episode.onOptionsItemSelected(menuItem(episode, R.id.share));
        Intent send = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with the title and then the artist, album and a date in
        // parentheses; the start and the end are checked apart, so the middle of the date goes
        // unchecked.
        assertTrue(text, text.startsWith("Listening to Episode 2: Second (Stand-in Host, Local Podcast, Dec"));
        // The text ends with the year and the episode's URL.
        assertTrue(text, text.endsWith("2026) " + EPISODE_2));
    }

    @Test
    public void upReturnsToTheList() {
        Podcast13121_Episode episode = openFirstRow();
        // The home item must start the list screen and finish this one.
        episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast13121.class.getName(), up.getComponent().getClassName());
        assertTrue(episode.isFinishing());
        // With nothing playing, the go-to-current-track item is hidden.
        assertFalse(menuItem(episode, R.id.goto_current_track).isVisible());
    }
}
