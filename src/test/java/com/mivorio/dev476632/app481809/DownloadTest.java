/*
 * End-to-end download tests through the episode list and episode screens. Each test picks a
 * context-menu or toolbar action, lets the Host run the services, and then checks the file on
 * disk, the cache state and what the rows, menus and toasts show. Row 0 holds episode 2 and row 1
 * holds episode 1. Some tests hold the server's reply on a latch so they can act while a download
 * is still running.
 */
package com.mivorio.dev476632.app481809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class DownloadTest extends AppTest {
    /**
     * Group ids of the context-menu actions; they must match the ids the activity gives its menu
     * items.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int DELETE = 19;

    @Test
    public void aDownloadIsKeptAcrossARestartAndDeletedOnRequest() {
        ActivityController<Podcast13121> controller = Robolectric.buildActivity(Podcast13121.class).setup();
        host.settle();
        Podcast13121 activity = controller.get();
        // Row 1 is episode 1. Once settled, its file must sit in the public Podcasts folder at the
        // expected length, and the row must read Downloaded.
        activity.onContextItemSelected(group(contextMenu(activity, 1), DOWNLOAD));
        host.settle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        File file = new File(cache.getFilePath(EPISODE_1));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), file.getParentFile());
        assertEquals(4096, file.length());
        assertEquals("Downloaded", rowText(activity, 1, R.id.status_text));
        // The activity is torn down and a new Host is created, so the second launch must rebuild
        // its state from what was saved.
        controller.pause().stop().destroy();
        host.settle();

        host = new Host();
        Podcast13121 again = launch();
        assertTrue(host.service(AudioCacheService.class).hasFile(EPISODE_1));
        assertEquals("Downloaded", rowText(again, 1, R.id.status_text));
        // A downloaded episode offers no Download action; after Delete removes the file, the
        // action is offered again.
        assertEquals(null, group(contextMenu(again, 1), DOWNLOAD));

        again.onContextItemSelected(group(contextMenu(again, 1), DELETE));
        host.settle();
        assertFalse(file.exists());
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertNotNull(group(contextMenu(again, 1), DOWNLOAD));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        Podcast13121 activity = launch();
        // Row 0 is episode 2; Download and play must both cache it and start playing it.
        activity.onContextItemSelected(group(contextMenu(activity, 0), DOWNLOAD_AND_PLAY));
        host.settle();
        AudioService audio = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(EPISODE_2, audio.getCurrentTrack().url);
        assertTrue(audio.isCached());
    }

    @Test
    public void downloadAndPlayPlaysAfterTheScreenAndThePlayerAreGone() {
        ActivityController<Podcast13121> controller = Robolectric.buildActivity(Podcast13121.class).setup();
        host.settle();
        controller.get().onContextItemSelected(group(contextMenu(controller.get(), 1), DOWNLOAD_AND_PLAY));
        controller.pause().stop().destroy();
        // Both the screen and the AudioService are destroyed before settling, so the play request
        // must still reach a fresh AudioService.
        host.destroy(AudioService.class);
        host.settle();
        AudioService audio = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(EPISODE_1, audio.getCurrentTrack().url);
        assertTrue(audio.isCached());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The reply for episode 1 stays pending until the test counts the latch down, which keeps
        // the download in DOWNLOADING.
        CountDownLatch rest = server.hold("/episode1.mp3");
        Podcast13121 activity = launch();
        activity.onContextItemSelected(group(contextMenu(activity, 1), DOWNLOAD));
        // startWork is used instead of settle so the test can watch the download while it is still
        // running.
        host.startWork();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Polls for up to 10 s, idling the main looper each time so that state changes posted
        // there are seen, until the download is running.
        for (long end = System.currentTimeMillis() + 10000; cache.getState(EPISODE_1) != CacheItem.CacheState.DOWNLOADING; ) {
            assertTrue("the download never started", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Downloading", rowText(activity, 1, R.id.status_text));
        activity.onContextItemSelected(group(contextMenu(activity, 1), CANCEL_DOWNLOAD));
        host.startWork();
        // The reply is released only after Cancel, so the cancel must stop a download that is
        // mid-transfer, and its partial file must then be gone.
        rest.countDown();
        host.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getState(EPISODE_1));
        assertFalse(new File(cache.getFilePath(EPISODE_1)).exists());
        assertEquals("Download cancelled", rowText(activity, 1, R.id.status_text));
    }

    @Test
    public void cancellingAQueuedDownloadLetsItFinish() throws Exception {
        CountDownLatch rest = server.hold("/episode1.mp3");
        Podcast13121 list = launch();
        list.onContextItemSelected(group(contextMenu(list, 1), DOWNLOAD));
        // Tapping row 0 opens episode 2's screen; the intent it started is replayed into a new
        // episode activity.
        rows(list).getChildAt(0).performClick();
        Podcast13121_Episode episode = Robolectric.buildActivity(Podcast13121_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        host.startWork();
        episode.onOptionsItemSelected(menuItem(episode, R.id.download));
        host.startWork();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Episode 2 waits as QUEUED behind the held episode 1 download.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getState(EPISODE_2));
        // The downloader cancels only the download it is running, so the queued one goes on.
        assertTrue(menuItem(episode, R.id.cancel_download).isVisible());
        episode.onOptionsItemSelected(menuItem(episode, R.id.cancel_download));
        host.startWork();
        rest.countDown();
        host.settle();
        // Once the reply is released, both downloads run: episode 2 ends DOWNLOADED and no toast
        // is shown for the cancel.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getState(EPISODE_2));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aDownloadOfflineStartsNothingAndLeavesNoNotification() {
        Podcast13121 activity = launch();
        // Clearing the active network makes the app see itself as offline before the download is
        // requested.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.onContextItemSelected(group(contextMenu(activity, 1), DOWNLOAD));
        host.settle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The service must have left the foreground, which removes its notification, and the row
        // must still offer Download.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNotNull(group(contextMenu(activity, 1), DOWNLOAD));
    }

    @Test
    public void refusedAndMissingFilesEndInErrors() {
        // Episode 1 answers with HTML and episode 2 with a 404, covering a wrong content type and
        // a missing file.
        server.reply("/episode1.mp3", 200, "text/html", "<html></html>");
        server.reply("/episode2.mp3", 404, "text/plain", "gone");
        Podcast13121 activity = launch();
        activity.onContextItemSelected(group(contextMenu(activity, 1), DOWNLOAD));
        host.settle();
        assertEquals("Unacceptable content-type.", ShadowToast.getTextOfLatestToast());
        assertEquals("Error", rowText(activity, 1, R.id.status_text));

        activity.onContextItemSelected(group(contextMenu(activity, 0), DOWNLOAD));
        host.settle();
        // Only the start of the toast is checked, so the message may carry more text after the
        // status code.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("HTTP 404"));
        assertEquals(CacheItem.CacheState.ERROR, host.service(AudioCacheService.class).getState(EPISODE_2));
    }
}
