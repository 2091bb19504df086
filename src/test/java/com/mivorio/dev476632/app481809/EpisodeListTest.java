package com.mivorio.dev476632.app481809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class EpisodeListTest extends AppTest {

    @Test
    public void launchShowsTheFeedsEpisodes() {
        Podcast13121 activity = launch();
        assertEquals(2, rows(activity).getAdapter().getItemCount());
        assertEquals("Episode 2: Second", rowText(activity, 0, R.id.title_text));
        assertEquals("Episode 1: First", rowText(activity, 1, R.id.title_text));
        assertTrue(activity.getFileStreamPath("Podcast13121_playlist.json").exists());
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        Podcast13121 activity = launch();
        server.reply("/feed.xml", 200, "application/rss+xml", "<rss version=\"2.0\"><channel><title>T</title>"
                + "<item><title>Episode 3</title><enclosure url=\"" + FeedServer.BASE + "/episode3.mp3\"/></item>"
                + "</channel></rss>");
        activity.onOptionsItemSelected(menuItem(activity, R.id.refresh));
        host.settle();
        assertEquals(1, rows(activity).getAdapter().getItemCount());
        assertEquals("Episode 3", rowText(activity, 0, R.id.title_text));
        assertNull(menuItem(activity, R.id.refresh).getActionView());
    }

    @Test
    public void aSecondLaunchLoadsTheSavedPlaylist() {
        ActivityController<Podcast13121> first = Robolectric.buildActivity(Podcast13121.class).setup();
        host.settle();
        first.pause().stop().destroy();
        host.settle();
        int fetches = server.hits("/feed.xml");

        Podcast13121 second = launch();
        assertEquals(fetches, server.hits("/feed.xml"));
        assertEquals("Episode 1: First", rowText(second, 1, R.id.title_text));
    }

    @Test
    public void theListPositionIsKept() {
        StringBuilder feed = new StringBuilder("<rss version=\"2.0\"><channel>");
        for (int i = 0; i < 60; i++) {
            feed.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"")
                    .append(FeedServer.BASE).append("/e").append(i).append(".mp3\"/></item>");
        }
        server.reply("/feed.xml", 200, "application/rss+xml", feed.append("</channel></rss>").toString());
        ActivityController<Podcast13121> first = Robolectric.buildActivity(Podcast13121.class).setup();
        host.settle();
        rows(first.get()).scrollToPosition(20);
        rows(first.get());
        first.pause().stop().destroy();
        host.settle();

        Podcast13121 second = launch();
        LinearLayoutManager layout = (LinearLayoutManager) rows(second).getLayoutManager();
        assertEquals(20, layout.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void aFeedThatCantBeFetchedStopsTheSpinnerAndRefreshRetries() {
        server.reply("/feed.xml", 500, "text/plain", "down");
        Podcast13121 activity = launch();
        assertEquals(0, rows(activity).getAdapter() == null ? 0 : rows(activity).getAdapter().getItemCount());
        assertNull(menuItem(activity, R.id.refresh).getActionView());

        server.reply("/feed.xml", 200, "application/rss+xml", "<rss version=\"2.0\"><channel>"
                + "<item><title>Back</title><enclosure url=\"" + EPISODE_1 + "\"/></item></channel></rss>");
        activity.onOptionsItemSelected(menuItem(activity, R.id.refresh));
        host.settle();
        assertEquals("Back", rowText(activity, 0, R.id.title_text));
    }
}
