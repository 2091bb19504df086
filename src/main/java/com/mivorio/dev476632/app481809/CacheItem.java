/*
 * Holds the cache's record of one track: its local file, download and pin flags, saved position
 * and a state whose label the rows show. All fields but the url are public and writable, and one
 * shared item stands for "no record".
 */
package com.mivorio.dev476632.app481809;

import android.content.Context;

/** What the cache knows of one track, kept under its url. */
public class CacheItem {

    public enum CacheState {
        /**
         * Label id 0 marks NONE, which getLabel turns into an empty string instead of looking up a
         * resource.
         */
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /** Text shown for the state; empty for NONE. */
        public String getLabel(Context context) {
            return labelId == 0 ? "" : context.getString(labelId);
        }
    }

    /**
     * One shared instance: a change to its public fields is seen by every caller of empty().
     */
    private static final CacheItem EMPTY = new CacheItem("");

    /** The url the item is kept under. */
    public final String fileName;
    /** Local file of the download; empty before one is planned. */
    public String path = "";
    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /** Pinned items are never dropped to make room. */
    public boolean pinned;
    /** Saved playback position, in ms. */
    public int progress;
    public long modified;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
