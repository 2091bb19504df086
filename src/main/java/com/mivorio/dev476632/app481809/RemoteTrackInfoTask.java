/*
 * An asynchronous task that fetches a live stream's Shoutcast status page and turns it into
 * ShoutcastMetadata. doInBackground derives the status url from the stream url and reads the body,
 * stopping early if the task is cancelled. It then passes the text to parseStatusPage, which
 * strips tags and splits the seven comma fields. Any failure along the way gives
 * ShoutcastMetadata.empty(), never an exception.
 */
package com.mivorio.dev476632.app481809;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's Shoutcast status page, 7.html at the stream server's root:
 * "current,status,peak,max,unique,bitrate,song title" inside the page's body.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String> {

    /** Gets the stream's status, or empty() when the server gives none. */
    interface Callback extends TrackInfoTask.Callback {
    }

    RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        Uri stream = Uri.parse(urls[0]);
        String statusUrl = stream.buildUpon().encodedPath("/7.html").query(null).fragment(null).build().toString();
        try {
            HttpURLConnection connection = HttpDownloader.openConnection(statusUrl, "text/html", "Mozilla/5.0", 10000, 10000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Stops reading once the task is cancelled; the partial body is still parsed and
                // usually yields empty().
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    body.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            // ISO-8859-1 maps every byte to one character, so decoding never fails on odd bytes.
            return parseStatusPage(new String(body.toByteArray(), StandardCharsets.ISO_8859_1));
        } catch (IOException | RuntimeException e) {
            // Network errors and runtime errors such as an unparsable url both end here as
            // empty().
            return ShoutcastMetadata.empty();
        }
    }

    /** empty() when the page does not hold the seven fields. */
    static ShoutcastMetadata parseStatusPage(String page) {
        // Tags are removed before splitting: <html><body>12,1,40,100,9,128,Band - Song,
        // Live</body></html> becomes 12,1,40,100,9,128,Band - Song, Live.
        String text = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 leaves commas after the sixth field inside the title, so the example's
        // title is Band - Song, Live.
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return ShoutcastMetadata.empty();
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            // The first six fields must all be integers; a single bad field discards the whole
            // page.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return ShoutcastMetadata.empty();
        }
        // Trimmed but otherwise kept as the page gives it, so HTML entities such as &amp; are not
        // decoded.
        metadata.title = fields[6].trim();
        return metadata;
    }
}
