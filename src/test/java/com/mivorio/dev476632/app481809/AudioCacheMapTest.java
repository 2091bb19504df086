/*
 * Tests of AudioCacheMap on its own, with no service running. They cover eviction past the
 * capacity, when an entry counts as having a file, saving and loading, state-change reports and
 * merging. The download helper fakes a finished download: it creates an empty file at the map's
 * temp path, then records the path, the downloaded flag and the DOWNLOADED state.
 */
package com.mivorio.dev476632.app481809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private static File download(AudioCacheMap map, String url) throws IOException {
        String path = map.createTempPath(url);
        File file = new File(path);
        // The parent folder is made first because createNewFile would otherwise fail; the assert
        // checks that nothing already existed at that path.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setPath(url, path);
        map.setDownloaded(url, true);
        map.setState(url, CacheItem.CacheState.DOWNLOADED);
        return file;
    }

    @Test
    public void pastItsCapacityTheOldestUnpinnedDownloadGoes() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, and a listener that records each deletion, adding " failed" when its success
        // flag is false.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + (success ? "" : " failed")));
        File pinned = download(map, "http://h/1.mp3");
        map.setPinned("http://h/1.mp3", true);
        File old = download(map, "http://h/2.mp3");
        // The third download passes capacity 2. The pinned first entry is skipped, so the second,
        // the oldest unpinned one, is evicted: its file is deleted and its key removed.
        download(map, "http://h/3.mp3");
        assertEquals(List.of("http://h/2.mp3"), deleted);
        assertFalse(old.exists());
        assertTrue(pinned.exists());
        assertTrue(map.hasFile("http://h/1.mp3"));
        assertFalse(map.contains("http://h/2.mp3"));
    }

    @Test
    public void aDownloadCountsOnlyWhileItsFileIsThere() throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A queued entry has a path but no file on disk, so hasFile is false for it.
        map.setPath("http://h/q.mp3", map.createTempPath("http://h/q.mp3"));
        map.setState("http://h/q.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(map.hasFile("http://h/q.mp3"));
        File file = download(map, "http://h/d.mp3");
        assertTrue(map.hasFile("http://h/d.mp3"));
        // getCacheKey maps a file path back to its url.
        assertEquals("http://h/d.mp3", map.getCacheKey(file.getPath()));
        // Deleting the file behind the map's back, with no call to the map, makes hasFile false
        // again.
        assertTrue(file.delete());
        assertFalse(map.hasFile("http://h/d.mp3"));
    }

    @Test
    public void theMapIsSavedAndLoadedBack() throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        download(map, "http://h/a.mp3");
        // The PAUSED state and progress 12000 must both survive the save and load round trip.
        map.setProgress("http://h/a.mp3", 12000, CacheItem.CacheState.PAUSED);
        map.save(context, "test_cache.dat", new CancellationSignal());

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(context, "test_cache.dat", new CancellationSignal());
        assertEquals(CacheItem.CacheState.PAUSED, loaded.getState("http://h/a.mp3"));
        assertEquals(12000, loaded.getProgress("http://h/a.mp3"));
        assertEquals(map.getPath("http://h/a.mp3"), loaded.getPath("http://h/a.mp3"));

        try {
            // A null signal is passed here. A name that was never saved must raise
            // FileNotFoundException rather than give an empty map.
            new AudioCacheMap().load(context, "missing.dat", null);
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
            // no such map
        }
    }

    @Test
    public void stateChangesAreReportedOnceAndMergesKeepTheNewerItem() throws InterruptedException {
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap();
        map.statusListener = (url, state) -> changes.add(state.name());
        map.setState("http://h/a.mp3", CacheItem.CacheState.QUEUED);
        // Setting QUEUED a second time is not reported, so the listener sees changes rather than
        // calls.
        map.setState("http://h/a.mp3", CacheItem.CacheState.QUEUED);
        map.setState("http://h/a.mp3", CacheItem.CacheState.DOWNLOADING);
        assertEquals(List.of("QUEUED", "DOWNLOADING"), changes);

        AudioCacheMap newer = new AudioCacheMap();
        // The sleep makes the newer map's entries later in time than map's, because mergeFrom
        // keeps whichever item is newer.
        Thread.sleep(5);
        newer.setState("http://h/a.mp3", CacheItem.CacheState.ERROR);
        newer.setState("http://h/b.mp3", CacheItem.CacheState.READY);
        map.mergeFrom(newer);
        assertEquals(CacheItem.CacheState.ERROR, map.getState("http://h/a.mp3"));
        assertEquals(CacheItem.CacheState.READY, map.getState("http://h/b.mp3"));
        // Merging an empty map changes nothing, so the ERROR entry stays in newer.
        newer.mergeFrom(new AudioCacheMap());
        assertEquals(CacheItem.CacheState.ERROR, newer.getState("http://h/a.mp3"));
    }
}
