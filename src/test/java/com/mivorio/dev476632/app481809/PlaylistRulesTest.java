/*
 * Tests how Playlist picks the next and previous track under its repeat and shuffle modes, and how
 * it matches playlists and finds tracks. Every test builds its playlist with the helper, so all
 * playlists share one name and differ only in how many tracks they hold. The results of next and
 * previous are compared with getCurrentIndex to show which calls move the current index.
 */
package com.mivorio.dev476632.app481809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private static Playlist playlist(int tracks) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.name = "P/p";
        builder.tracks = new ArrayList<>();
        for (int i = 0; i < tracks; i++) {
            AudioItem.Builder track = new AudioItem.Builder();
            track.url = "http://h/" + i + ".mp3";
            builder.tracks.add(track.build());
        }
        return builder.build();
    }

    @Test
    public void theEndOfThePlaylistStopsUnlessAllTracksRepeat() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        // At the last of three tracks with repeat off, an automatic advance returns -1 and the
        // current index stays at 2.
        assertEquals(-1, playlist.next(Playlist.AdvanceMode.AUTO));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With all tracks repeating, next wraps from 2 to 0, and previous from 0 wraps back to 2.
        assertEquals(0, playlist.next(Playlist.AdvanceMode.AUTO));
        assertEquals(2, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat off, previous at the first track stays at 0 instead of returning -1.
        assertEquals(0, playlist.previous());
        // An empty playlist returns -1 even on a manual advance.
        assertEquals(-1, playlist(0).next(Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void oneTrackRepeatsWhenItEndsButNotWhenTheUserMovesOn() {
        Playlist playlist = playlist(3);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // One-track repeat replays index 1 only when the track ends by itself; a manual advance
        // still moves on to 2.
        assertEquals(1, playlist.next(Playlist.AdvanceMode.AUTO));
        assertEquals(2, playlist.next(Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void shuffleNeverPicksTheCurrentTrackAgain() {
        Playlist playlist = playlist(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        // Each of the 50 draws over three tracks is compared with the index current just before
        // it, so every shuffle pick must differ from the track that was playing.
        for (int i = 0; i < 50; i++) {
            int before = playlist.getCurrentIndex();
            assertNotEquals(before, playlist.next(Playlist.AdvanceMode.AUTO));
        }
    }

    @Test
    public void aRebuiltPlaylistIsTheSamePlaylist() {
        Playlist first = playlist(1);
        Playlist rebuilt = playlist(3);
        // Playlists of 1 and 3 tracks with the same name count as the same, so the match does not
        // depend on the tracks.
        assertEquals(true, first.isSamePlaylist(rebuilt));
        // A url that is not in the playlist gives -1.
        assertEquals(-1, rebuilt.indexOf("http://h/9.mp3"));
        assertEquals(2, rebuilt.indexOf("http://h/2.mp3"));
    }
}
