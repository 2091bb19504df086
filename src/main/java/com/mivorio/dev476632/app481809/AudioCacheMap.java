/*
 * Keeps the download record of each url in an access-ordered LinkedHashMap, so reads and writes
 * move an item to the newest end and eviction in put starts from the least recently used one.
 * Setters create a record on first touch and stamp its modified time, and mergeFrom compares these
 * times to keep the newer record. load parses a JSON array from the app's private files and save
 * writes the same fields back, and both stop early when their Cancelable is cancelled. Methods
 * lock the map itself. statusListener is called outside that lock, while mapListener fires from
 * put with the lock held.
 */
package com.mivorio.dev476632.app481809;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, by url. Past its capacity it drops the least recently used
 * unpinned item, deleting its download. It is saved to and loaded from the app's files.
 */
public class AudioCacheMap {

    /**
     * Told when eviction removes a download, with the result of File.delete. It runs while this
     * map's lock is held.
     */
    public interface MapListener {
        void onFileDeleted(String fileName, String path, boolean success);
    }

    /**
     * With capacity 0, every put keeps the new item and drops every other unpinned one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheSource.CacheStatusListener statusListener;
    public MapListener mapListener;

    private final int capacity;
    /**
     * The third argument, true, orders entries by access rather than insertion, so even the get in
     * a getter makes that entry the most recent.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, MapListener mapListener) {
        this.capacity = capacity;
        this.mapListener = mapListener;
    }

    public synchronized boolean contains(String fileName) {
        return items.containsKey(fileName);
    }

    /**
     * True when the track's download finished (the item is pinned or marked downloaded, whatever
     * its playback state) and its file is still there.
     */
    public synchronized boolean hasFile(String fileName) {
        CacheItem item = items.get(fileName);
        // A record that is downloaded or pinned counts. The empty-path check comes before the file
        // system is asked.
        return item != null && (item.downloaded || item.pinned)
                && item.path.length() > 0 && new File(item.path).exists();
    }

    public synchronized String getPath(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String fileName, String path) {
        getOrCreate(fileName).path = path != null ? path : "";
    }

    public synchronized CacheItem getItem(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState(String fileName, CacheItem.CacheState state) {
        boolean changed;
        // The change is decided under the lock. The listener is called after the lock is released,
        // and only on a real change, so setting the same state twice notifies once.
        synchronized (this) {
            CacheItem item = getOrCreate(fileName);
            changed = item.state != state;
            item.state = state;
        }
        CacheSource.CacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(fileName, state);
        }
    }

    public synchronized int getProgress(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String fileName, int progress) {
        getOrCreate(fileName).progress = progress;
    }

    /**
     * The two calls take the lock separately, so another thread can see the new progress before
     * the new state.
     */
    public void setProgress(String fileName, int progress, CacheItem.CacheState state) {
        setProgress(fileName, progress);
        setState(fileName, state);
    }

    public synchronized void setPinned(String fileName, boolean pinned) {
        getOrCreate(fileName).pinned = pinned;
    }

    public synchronized void setDownloaded(String fileName, boolean downloaded) {
        getOrCreate(fileName).downloaded = downloaded;
    }

    /** Where downloads are written: the shared podcasts folder. */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /** A path in the download folder that no file has yet, named after the url. */
    public String createTempPath(String fileName) {
        // If the guessed name is episode.mp3 and that file exists, 1_episode.mp3 is tried, then
        // 2_episode.mp3, until a name is free. Nothing reserves the path after it is returned.
        String name = URLUtil.guessFileName(fileName, null, null);
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    /** The url whose download is at path, or "". */
    public synchronized String getCacheKey(String path) {
        // This is a linear scan. Iterating values does not change the access order. If two items
        // share a path, the one found first in access order wins.
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return item.fileName;
            }
        }
        return "";
    }

    /** Takes the other map's items that this one lacks or holds in an older form. */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        // The other map's items are copied out under its lock and merged under this one. The two
        // locks are never held together, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                CacheItem mine = items.get(item.fileName);
                // On equal modified times this map's item is kept. put stores a copy, so later
                // changes in one map do not show in the other, and each put may evict.
                if (mine == null || mine.modified < item.modified) {
                    put(copy(item));
                }
            }
        }
    }

    /**
     * Every item is parsed before the lock is taken and only then put, so a parse error or a
     * cancel leaves the map as it was.
     */
    public void load(Context context, String fileName, Cancelable task) throws IOException {
        String text = TextFiles.read(context.getFileStreamPath(fileName));
        try {
            JSONArray array = new JSONArray(text);
            List<CacheItem> loaded = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                if (task != null && task.isCancelled()) {
                    return;
                }
                JSONObject o = array.getJSONObject(i);
                // url is required, and a missing one throws a JSONException that is rethrown below
                // as an IOException. The other fields fall back to "", NONE, false and 0.
                CacheItem item = new CacheItem(o.getString("url"));
                item.path = o.optString("path");
                // An unknown state name makes valueOf throw IllegalArgumentException, which is why
                // that exception is caught as well.
                item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
                item.downloaded = o.optBoolean("downloaded");
                item.pinned = o.optBoolean("pinned");
                item.progress = o.optInt("progress");
                item.modified = o.optLong("modified");
                loaded.add(item);
            }
            synchronized (this) {
                for (CacheItem item : loaded) {
                    // Items are put in file order, and save writes them least recently used first,
                    // so the access order survives a save and load. If more items are loaded than
                    // the capacity allows, the last ones in the file and the pinned ones remain.
                    put(item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + fileName, e);
        }
    }

    public void save(Context context, String fileName, Cancelable task) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The array is built under the lock and the file is written after the lock is
            // released. A cancel partway returns without writing anything.
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    if (task != null && task.isCancelled()) {
                        return;
                    }
                    JSONObject o = new JSONObject();
                    o.put("url", item.fileName);
                    o.put("path", item.path);
                    o.put("state", item.state.name());
                    o.put("downloaded", item.downloaded);
                    o.put("pinned", item.pinned);
                    o.put("progress", item.progress);
                    o.put("modified", item.modified);
                    array.put(o);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        TextFiles.write(context.getFileStreamPath(fileName), array.toString());
    }

    private CacheItem getOrCreate(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem(fileName);
            put(item);
        }
        // Every setter touch refreshes modified, even when the value is unchanged, and mergeFrom
        // relies on this time.
        item.modified = System.currentTimeMillis();
        return item;
    }

    /**
     * Eviction walks from the least recently used entry and skips pinned items and the item just
     * added. The map therefore stays above capacity when too few items are unpinned.
     */
    private void put(CacheItem item) {
        items.put(item.fileName, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > capacity && eldest.hasNext()) {
            CacheItem dropped = eldest.next().getValue();
            if (dropped.pinned || dropped == item) {
                continue;
            }
            // Removing through the iterator keeps the walk valid. The record is dropped even when
            // the file delete fails, and the listener is told whether it succeeded.
            eldest.remove();
            File file = new File(dropped.path);
            if (dropped.path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (mapListener != null) {
                    mapListener.onFileDeleted(dropped.fileName, dropped.path, success);
                }
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem(item.fileName);
        copy.path = item.path;
        copy.state = item.state;
        copy.downloaded = item.downloaded;
        copy.pinned = item.pinned;
        copy.progress = item.progress;
        copy.modified = item.modified;
        return copy;
    }
}
