/*
 * Runs readTags on the AsyncTask worker thread with a Source that opens only the first url passed
 * to execute; the empty header map sends no extra request headers.
 */
package com.mivorio.dev476632.app481809;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a file at a url. */
class StreamTrackInfoTask extends TrackInfoTask<String> {

    StreamTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(final String... urls) {
        return readTags(new Source() {
            @Override
            public void open(MediaMetadataRetriever retriever) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
        });
    }
}
