/*
 * Reads the tags of a packaged asset on a background task. The descriptor's offset and length
 * point the retriever at the asset's bytes inside the package. Any IOException raised in the
 * block, including one from closing the descriptor, gives ShoutcastMetadata.empty().
 */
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
    protected ShoutcastMetadata doInBackground(final AssetFileDescriptor... files) {
        // Only the first descriptor is read, so at least one must be passed. The try block closes
        // it once the tags are read.
        try (AssetFileDescriptor file = files[0]) {
            return readTags(new Source() {
                @Override
                public void open(MediaMetadataRetriever retriever) {
                    // An asset descriptor points into the package file, not at a file of its own,
                    // so the offset and length are needed.
                    retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            });
        } catch (IOException e) {
            return ShoutcastMetadata.empty();
        }
    }
}
