/*
 * Checks the default play mode setting from end to end. The list screen's menu opens the
 * preferences screen, and the test reads the setting's summary from the fragment there. It reads
 * the stored value back through PodcastPreferences.getPlayerMode, then changes the value and
 * checks that a newly started episode screen downloads instead of streaming.
 */
package com.mivorio.dev476632.app481809;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PreferencesTest extends AppTest {

    @Test
    public void thePlayModeIsChosenThereAndReadOnTheNextStart() {
        Podcast13121 list = launch();
        list.onOptionsItemSelected(menuItem(list, R.id.preferences));
        // The menu item only records the started intent, so the preferences activity is built from
        // that intent to inspect its fragment.
        Intent intent = shadowOf(list).getNextStartedActivity();
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.preferences_container);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // Before any change the setting shows the stream mode.
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getPlayerMode(preferences));

        mode.setValue("DOWNLOAD");
        // Runs the main looper so the change has updated the summary and the stored mode before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download first", mode.getSummary().toString());
        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getPlayerMode(preferences));

        // The episode screen, started anew, downloads first instead of streaming.
        rows(list).getChildAt(0).performClick();
        Podcast13121_Episode episode = Robolectric.buildActivity(Podcast13121_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        host.settle();
        episode.findViewById(R.id.play).performClick();
        host.settle();
        // In download mode, pressing play leaves the audio service stopped and the status shows
        // the download result.
        assertEquals(AudioService.PlaybackState.Stopped, host.service(AudioService.class).getPlaybackState());
        assertEquals("Downloaded", text(episode, R.id.status_text));
    }
}
