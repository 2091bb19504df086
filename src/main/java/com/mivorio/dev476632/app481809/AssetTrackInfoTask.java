package com.mivorio.dev476632.app481809;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset. */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return ShoutcastMetadata.empty();
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (IOException | RuntimeException e) {
                // nothing more to free
            }
        }
    }
}
