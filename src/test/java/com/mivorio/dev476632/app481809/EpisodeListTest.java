/*
 * Tests of the episode list screen: loading the feed, refreshing it, reusing the saved playlist on
 * a second launch, sharing, keeping the scroll position, a failed fetch, and stopping the screen
 * while cache syncs are running. Each test uses the server's default two-episode feed unless it
 * sets a reply first. Where a test stands for a fresh start of the app, it creates a new Host.
 */
package com.mivorio.dev476632.app481809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EpisodeListTest extends AppTest {

    @Test
    public void launchShowsTheFeedsEpisodes() {
        Podcast13121 activity = launch();
        // The default feed has two episodes, and episode 2 is shown first.
        assertEquals(2, rows(activity).getAdapter().getItemCount());
        assertEquals("Episode 2: Second", rowText(activity, 0, R.id.title_text));
        assertEquals("Episode 1: First", rowText(activity, 1, R.id.title_text));
        // Loading also saves the playlist file that a later launch reads back.
        assertTrue(activity.getFileStreamPath("Podcast13121_playlist.json").exists());
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        Podcast13121 activity = launch();
        // The new feed holds only episode 3, so the list must be replaced rather than added to.
        server.reply("/feed.xml", 200, "application/rss+xml", "<rss version=\"2.0\"><channel><title>T</title>"
                + "<item><title>Episode 3</title><enclosure url=\"" + FeedServer.BASE + "/episode3.mp3\"/></item>"
                + "</channel></rss>");
        activity.onOptionsItemSelected(menuItem(activity, R.id.refresh));
        host.settle();
        assertEquals(1, rows(activity).getAdapter().getItemCount());
        assertEquals("Episode 3", rowText(activity, 0, R.id.title_text));
        // A null action view means the refresh spinner has been taken down.
        assertNull(menuItem(activity, R.id.refresh).getActionView());
    }

    @Test
    public void aSecondLaunchLoadsTheSavedPlaylist() {
        ActivityController<Podcast13121> first = Robolectric.buildActivity(Podcast13121.class).setup();
        host.settle();
        first.pause().stop().destroy();
        host.settle();
        // The fetch count is taken after the first run, so the second launch can be shown to fetch
        // nothing.
        int fetches = server.hits("/feed.xml");

        Podcast13121 second = launch();
        assertEquals(fetches, server.hits("/feed.xml"));
        assertEquals("Episode 1: First", rowText(second, 1, R.id.title_text));
    }

    @Test
    public void leavingTheListWhileItSyncsTheCacheLetsTheSyncEnd() throws Exception {
        // A first start saves a download in the cache file.
        ActivityController<Podcast13121> first = Robolectric.buildActivity(Podcast13121.class).setup();
        host.settle();
        // Group 12 is the Download action in the row's context menu.
        first.get().onContextItemSelected(group(contextMenu(first.get(), 0), 12));
        host.settle();
        first.pause().stop().destroy();
        host.settle();

        // The next start syncs the cache on connecting and again once the saved cache is loaded;
        // the screen stops while those syncs are still running.
        host = new Host();
        List<Runnable> syncs = new ArrayList<>();
        // Every AsyncTask the second launch starts is captured instead of run, so the test can run
        // each one by hand on its own thread.
        ShadowPausedAsyncTask.overrideExecutor(syncs::add);
        ActivityController<Podcast13121> second = Robolectric.buildActivity(Podcast13121.class).setup();
        host.settle();
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        List<Thread> workers = new ArrayList<>();
        // The service's map is locked, obtained by reflection, while the captured syncs start.
        // Each worker is left BLOCKED, so the screen is stopped while the syncs are still in
        // progress.
        Object map = ReflectionHelpers.getField(host.service(AudioCacheService.class), "currentMap");
        synchronized (map) {
            for (Runnable sync : syncs) {
                Thread worker = new Thread(() -> {
                    try {
                        sync.run();
                    } catch (Throwable e) {
                        failures.add(e);
                    }
                });
                worker.start();
                workers.add(worker);
                // Waits until the worker has either ended or is BLOCKED on a monitor before
                // starting the next one.
                while (worker.isAlive() && worker.getState() != Thread.State.BLOCKED) {
                    Thread.sleep(5);
                }
            }
            second.pause().stop();
        }
        // Leaving the synchronized block lets the syncs go on after the stop; each one gets up to
        // 10 s to end.
        for (Thread worker : workers) {
            worker.join(10000);
        }
        // More than one sync must have been captured, and none of them may have thrown.
        assertTrue(syncs.size() > 1);
        assertEquals(new ArrayList<Throwable>(), failures);
    }

    @Test
    public void shareSendsTheEpisodeListenedTo() {
        Podcast13121 activity = launch();
        activity.onContextItemSelected(group(contextMenu(activity, 0), 4));
        String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // Group 4 shares the row's episode. The text names the feed and a date, so only its prefix
        // is checked, and it ends with the episode url.
        assertTrue(text, text.startsWith("Listening to Episode 2: Second (Local Podcast, Stand-in Host, Dec"));
        assertTrue(text, text.endsWith(" " + EPISODE_2));

        // Group 14 is chosen on row 1 before the toolbar Share, which must then name episode 1.
        activity.onContextItemSelected(group(contextMenu(activity, 1), 14));
        host.settle();
        activity.onOptionsItemSelected(menuItem(activity, R.id.share));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Episode 1: First " + EPISODE_1, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theListPositionIsKept() {
        StringBuilder feed = new StringBuilder("<rss version=\"2.0\"><channel>");
        // Sixty items make the list taller than one screen, so scrolling to position 20 moves the
        // first visible row.
        for (int i = 0; i < 60; i++) {
            feed.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"")
                    .append(FeedServer.BASE).append("/e").append(i).append(".mp3\"/></item>");
        }
        server.reply("/feed.xml", 200, "application/rss+xml", feed.append("</channel></rss>").toString());
        ActivityController<Podcast13121> first = Robolectric.buildActivity(Podcast13121.class).setup();
        host.settle();
        RecyclerView list = first.get().findViewById(R.id.recycler);
        list.scrollToPosition(20);
        // Idling the looper for a second lets the scroll and the layout run before the position is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int shown = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(shown > 0);
        first.pause().stop().destroy();
        host.settle();

        Podcast13121 second = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView again = second.findViewById(R.id.recycler);
        // The second launch must restore the same first fully visible row.
        assertEquals(shown, ((LinearLayoutManager) again.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void aFeedThatCantBeFetchedStopsTheSpinnerAndRefreshRetries() {
        server.reply("/feed.xml", 500, "text/plain", "down");
        Podcast13121 activity = launch();
        // While the feed fails the adapter may not exist yet, so a null adapter counts as zero
        // rows.
        assertEquals(0, rows(activity).getAdapter() == null ? 0 : rows(activity).getAdapter().getItemCount());
        assertNull(menuItem(activity, R.id.refresh).getActionView());

        server.reply("/feed.xml", 200, "application/rss+xml", "<rss version=\"2.0\"><channel>"
                + "<item><title>Back</title><enclosure url=\"" + EPISODE_1 + "\"/></item></channel></rss>");
        // Refresh retries the fetch and picks up the feed, which now works.
        activity.onOptionsItemSelected(menuItem(activity, R.id.refresh));
        host.settle();
        assertEquals("Back", rowText(activity, 0, R.id.title_text));
    }
}
