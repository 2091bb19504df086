package com.mivorio.dev476632.app481809;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Reads what is known of a track off the main thread and hands it to its callback. */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastMetadata> {

    interface Callback {
        void onTaskFinished(ShoutcastMetadata metadata);
    }

    private final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        callback.onTaskFinished(metadata);
    }

    /** The title and bitrate tags of the retriever's file; empty() when it has no title. */
    static ShoutcastMetadata readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null || title.length() == 0) {
            return ShoutcastMetadata.empty();
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        metadata.title = title;
        metadata.status = 1;
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            try {
                metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                // left at 0
            }
        }
        return metadata;
    }
}
