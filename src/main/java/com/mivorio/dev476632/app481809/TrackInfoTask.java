/*
 * Subclasses supply doInBackground; StreamTrackInfoTask does it by calling readTags with a Source
 * that points a MediaMetadataRetriever at the track. AsyncTask then passes the result to the
 * Callback on the main thread in onPostExecute. readTags never throws: every failure comes back as
 * ShoutcastMetadata.empty().
 */
package com.mivorio.dev476632.app481809;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads what is known of a track off the main thread and hands it to its callback. */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastMetadata> {

    interface Callback {
        void onTaskFinished(ShoutcastMetadata metadata);
    }

    /**
     * Called once for each task that finishes; AsyncTask does not run onPostExecute for a
     * cancelled task, so the callback is not told about it.
     */
    private final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        callback.onTaskFinished(metadata);
    }

    /** How a retriever is pointed at the track. */
    interface Source {
        void open(MediaMetadataRetriever retriever) throws IOException;
    }

    /** The title and bitrate tags of the track; empty() when it has no title or can't be read. */
    static ShoutcastMetadata readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.open(retriever);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title == null || title.length() == 0) {
                return ShoutcastMetadata.empty();
            }
            ShoutcastMetadata metadata = new ShoutcastMetadata();
            metadata.title = title;
            // A non-zero status marks the track as up, matching ShoutcastMetadata's rule that 0
            // means down.
            metadata.status = 1;
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitrate != null) {
                // The tag is in bits per second, so 128000 becomes 128 kbps. A non-numeric value
                // throws NumberFormatException, which the catch turns into empty().
                metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            }
            return metadata;
        } catch (IOException | RuntimeException e) {
            return ShoutcastMetadata.empty();
        } finally {
            // release() is wrapped because newer API levels declare it to throw IOException. A
            // failure there cannot change the result already chosen.
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing more to free
            }
        }
    }
}
