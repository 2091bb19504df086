/*
 * Tests the Track info dialog that the episode list's context menu opens. For a live stream, the
 * dialog shows the stream's Shoutcast status, which it fetches from the feed server. For an
 * episode, it shows the title tag read from the file. RemoteTrackInfoTask.parseStatusPage is also
 * tested directly, including the pages it rejects.
 */
package com.mivorio.dev476632.app481809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.ArrayList;

public class TrackInfoTest extends AppTest {

    /**
     * Takes item 6 of the row's context menu and checks its title, so a change in menu order fails
     * here. It then selects the item, runs the looper so the dialog can open, and returns the
     * latest dialog.
     */
    private Dialog showTrackInfo(Podcast13121 activity, int row) {
        MenuItem item = group(contextMenu(activity, row), 6);
        assertEquals("Track info", item.getTitle().toString());
        activity.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aLiveStreamShowsItsShoutcastStatus() {
        // Builds a one-track playlist holding a live stream, sets it as the current playlist, and
        // saves it to the file through the playlist manager service.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Podcast13121/podcast_playlist_0";
        AudioItem.Builder live = new AudioItem.Builder();
        live.url = FeedServer.BASE + "/live";
        live.title = "Live";
        live.description = "The live show.";
        live.type = AudioItem.Type.LIVE_STREAM;
        builder.tracks = new ArrayList<>();
        builder.tracks.add(live.build());
        builder.createdMillis = System.currentTimeMillis();
        Podcast13121_PlaylistManager.setPlaylist(builder.build());
        host.app.startService(new Intent("com.mivorio.dev476632.app481809.Podcast13121.PlaylistManager.action.SAVE", null,
                host.app, Podcast13121_PlaylistManager.class)
                .putExtra("com.mivorio.dev476632.app481809.PlaylistManager.extra.FILENAME", "Podcast13121_playlist.json"));
        host.settle();
        // A new Host after the save has settled, so the screen below is launched from a fresh
        // start.
        host = new Host();

        Dialog dialog = showTrackInfo(launch(), 0);
        // The title shows the item's title, a blank line, then the stream title from the status
        // page.
        assertEquals("Live\n\nStand-in Host - Live Show", dialogText(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps",
                dialogText(dialog, R.id.shoutcast_text));
        assertEquals("The live show.", dialogText(dialog, R.id.description_text));
        // The status page is fetched exactly once.
        assertEquals(1, server.hits("/7.html"));
    }

    @Test
    public void anEpisodeShowsItsFilesTags() {
        // Robolectric's metadata retriever returns this title for EPISODE_2's url, and row 0 is
        // that episode.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE_2, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        Dialog dialog = showTrackInfo(launch(), 0);
        assertEquals("Episode 2: Second\n\nTagged title", dialogText(dialog, R.id.title_text));
        assertEquals("The second episode.", dialogText(dialog, R.id.description_text));
    }

    @Test
    public void aStatusPageOfAnotherShapeGivesNothing() {
        // A page without the comma fields, or with a non-number where a number belongs, gives the
        // shared empty instance, not a new object.
        assertSame(ShoutcastMetadata.empty(), RemoteTrackInfoTask.parseStatusPage("<html><body>Server down</body></html>"));
        assertSame(ShoutcastMetadata.empty(), RemoteTrackInfoTask.parseStatusPage("1,1,x,4,5,6,title"));
        // Tags are stripped. The second field is the status, the fifth the unique listeners and
        // the sixth the bitrate. The title is everything after the sixth comma, so its own commas
        // are kept.
        ShoutcastMetadata metadata = RemoteTrackInfoTask.parseStatusPage("<body>1,0,2,3,4,64,A, B and C</body>");
        assertEquals(0, metadata.status);
        assertEquals("A, B and C", metadata.getTitle());
        assertTrue(metadata.bitrate == 64 && metadata.uniqueListeners == 4);
    }
}
