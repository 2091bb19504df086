/*
 * Holds a playlist's tracks, its current position and its shuffle and repeat modes, and moves that
 * position forward and back. Builder assembles a playlist from loose fields: it derives the id
 * from the package name and the playlist name, and copies the track list. The playlist manager
 * uses the Builder both when expanding the track arrays and when reading a saved file. Only next,
 * previous and setCurrentIndex move currentIndex. PlaylistAdapter reads playerState to label the
 * current row. checkState lets callers insist that playlists are passed around on the main thread
 * only.
 */
package com.mivorio.dev476632.app481809;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, and the shuffle and repeat modes that decide
 * which track comes next.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Ordering { MANUAL }

    /** MANUAL is a next or previous asked for by the user; AUTO follows the end of a track. */
    public enum AdvanceMode { MANUAL, AUTO }

    /**
     * One generator shared by every playlist, used only for shuffle picks.
     */
    private static final Random random = new Random();

    /** Stays the same when the playlist is rebuilt under the same name. */
    public String id;
    public String name;
    /** Asset folder of ASSET tracks; null or empty for the asset root. */
    public String folder;
    /**
     * Copied by the Builder and written to and read from the saved JSON by name, so renaming a
     * constant breaks saved files.
     */
    public Ordering ordering = Ordering.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String sourceType;
    public String detailActivity;
    public List<AudioItem> tracks = new ArrayList<>();
    public long timestamp;
    /**
     * The adapter uses this only for the current row; Playing, Paused and Preparing show a label
     * there.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Class of the screen that shows a track of this playlist, and its simple name. */
    public String className;
    public String shortClassName;

    /**
     * -1 means no current track: getCurrentTrack then returns null and next starts from the first
     * track.
     */
    private int currentIndex = -1;

    public static class Builder {
        public enum Status { BUILDING, CANCELLED, DONE }

        private final Context context;
        public String name = "";
        public Status status = Status.BUILDING;
        public ArrayList<AudioItem> tracks;
        public long createdMillis;
        public Ordering ordering = Ordering.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClass;

        public Builder(Context context) {
            this.context = context;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // A package name p and a name of Talks give p:Talks. Two builds under one name get
            // equal ids, which is how isSamePlaylist still matches a playlist after it has been
            // re-expanded or reloaded.
            playlist.id = context.getPackageName() + ":" + name;
            playlist.name = name;
            // The list is copied, so later changes to the builder's list don't reach the playlist.
            // Null tracks leave the playlist's own empty list in place.
            if (tracks != null) {
                playlist.tracks = new ArrayList<>(tracks);
            }
            playlist.timestamp = createdMillis;
            playlist.ordering = ordering;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.detailActivity = detailActivityClass;
            playlist.className = detailActivityClass;
            if (detailActivityClass != null) {
                // a.b.DetailScreen gives DetailScreen. A name without a dot gives lastIndexOf -1,
                // so the whole string is kept.
                playlist.shortClassName = detailActivityClass.substring(detailActivityClass.lastIndexOf('.') + 1);
            }
            return playlist;
        }
    }

    /** True when the app's track list holds a podcast feed that the playlist manager expands. */
    public static boolean isExpandable(Context context) {
        // The string array holds AudioItem.Type names; any entry equal to PODCAST is enough to
        // return true.
        for (String type : context.getResources().getStringArray(R.array.Podcast13121_track_types)) {
            if (AudioItem.Type.PODCAST.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** Playlists are handed between the screens and the audio service on the main thread only. */
    public static void checkState() {
        // Throws instead of returning, so a call made from a worker thread fails loudly before the
        // shared playlist is touched.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are shared on the main thread");
        }
    }

    public int size() {
        // tracks is public and can be set to null, so every index check goes through this guard.
        return tracks == null ? 0 : tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The track at index, or null. */
    public AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getTrackUrl(int index) {
        AudioItem item = getTrack(index);
        // Gives an empty string rather than null for an index outside the list.
        return item != null ? item.url : "";
    }

    public int indexOf(String url) {
        for (int i = 0; i < size(); i++) {
            // Returns the first match, so duplicate urls always resolve to the earliest index.
            if (tracks.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isCurrent(int index) {
        // The -1 check keeps isCurrent(-1) false while nothing is current.
        return index != -1 && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    /** Same playlist, whatever its tracks are now. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && EqualityUtils.equal(id, other.id);
    }

    /**
     * Moves to the next track and returns its index, or -1, leaving the index as it was, when
     * there is none: at the end with repeat off, or with no tracks. Repeating one track stays on
     * it only when a track ends (AUTO), not when the user asks for the next one.
     */
    public int next(AdvanceMode mode) {
        int count = size();
        if (count == 0) {
            return -1;
        }
        int index;
        // Repeating one track applies only when a track ends by itself and a valid track is
        // current; a MANUAL next under ONE_TRACK falls through to the shuffle or sequential rules
        // below.
        if (mode == AdvanceMode.AUTO && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            index = currentIndex;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            // Any other track, each as likely
            index = isValidIndex(currentIndex) ? random.nextInt(count - 1) : random.nextInt(count);
            // Shifting past the current index makes every other track equally likely and never
            // repeats the current one. With 5 tracks and current 2, nextInt(4) yields 0 to 3, and
            // 2 and 3 become 3 and 4, so each of 0, 1, 3 and 4 has a chance of 1 in 4. A shuffle
            // pick never returns -1, so shuffling does not stop at the end even with repeat off. A
            // single track falls through to the sequential rules.
            if (isValidIndex(currentIndex) && index >= currentIndex) {
                index++;
            }
        } else if (currentIndex + 1 < count) {
            // With no current track (-1) this gives 0, the first track.
            index = currentIndex + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Wraps from the last track to the first; ONE_TRACK reaches here on a MANUAL next and,
            // like OFF, wraps no further.
            index = 0;
        } else {
            return -1;
        }
        currentIndex = index;
        return index;
    }

    /** Moves to the previous track, wrapping to the last one only when repeating all tracks. */
    public int previous() {
        int count = size();
        if (count == 0) {
            return -1;
        }
        // Ignores shuffle mode, so previous always steps back through list order.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // From the first track, or from -1 when nothing is current, repeat-all jumps to the
            // last track.
            currentIndex = count - 1;
        } else {
            // Otherwise it stays on the first track. Unlike next, this never returns -1 once there
            // are tracks, and a -1 index becomes 0.
            currentIndex = 0;
        }
        return currentIndex;
    }
}
