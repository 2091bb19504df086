/*
 * Opens HTTP connections that turn error statuses into exceptions, checks the answer's content
 * type, and streams the body into a file. A caller opens with openConnection, may test
 * hasContentType, then gives the same connection to downloadToFile, which always disconnects it.
 * The callback sets how often progress is reported and can cancel at each report, after which the
 * file is deleted.
 */
package com.mivorio.dev476632.app481809;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** HTTP downloads into files, reporting progress to a callback that can cancel them. */
final class HttpDownloader {

    interface DownloadCallback {
        /** Returns true to cancel the download. */
        boolean onProgress(long progressBytes);

        /** Bytes read between two progress reports. */
        int getChunkSize();

        /** The length the server announced, or -1. */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Connects and checks the answer: an HTTP error status throws, with the status in its
     * message, FileNotFoundException for 404 and 410.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        // The cast holds for http and https urls; other schemes give a connection that is not an
        // HttpURLConnection, and the cast throws ClassCastException.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        // HttpURLConnection follows redirects only within one protocol, so an http-to-https
        // redirect comes back as a 3xx status.
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // Sends the request and blocks until the status line arrives or a timeout expires; -1
        // means the answer was not valid HTTP.
        int status = connection.getResponseCode();
        // Any 4xx or 5xx status counts; 2xx and unfollowed 3xx answers are returned to the caller.
        if (status >= 400) {
            String message = "HTTP " + status + " " + connection.getResponseMessage() + ": " + url;
            // Disconnects here because the caller never receives a connection it could close.
            connection.disconnect();
            // FileNotFoundException is an IOException subclass, so callers can tell a missing
            // resource (404, 410) from other failures.
            if (status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_GONE) {
                throw new FileNotFoundException(message);
            }
            throw new IOException(message);
        }
        return connection;
    }

    /** True when the answer's content type, parameters aside, is one of types. */
    static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // "audio/mpeg; charset=UTF-8" becomes "audio/mpeg", then is compared ignoring case.
        String mimeType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /** Writes the body to file; a cancelled download leaves no file behind. */
    static void downloadToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        // getContentLengthLong is -1 when the server sends no length.
        callback.setTotalBytes(connection.getContentLengthLong());
        File parent = file.getParentFile();
        if (parent != null) {
            // The mkdirs result is not checked; if the folder is still missing, opening the
            // FileOutputStream below throws FileNotFoundException.
            parent.mkdirs();
        }
        long done = 0;
        long lastReport = 0;
        boolean cancelled = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                // Reports once at least a chunk has arrived since the last report: with a
                // 65536-byte chunk and full 16384-byte reads, reports come at 65536, 131072 and so
                // on. Shorter reads move each report to the first total past the step, and a chunk
                // of 0 or less reports after every read.
                if (done - lastReport >= callback.getChunkSize()) {
                    lastReport = done;
                    if (callback.onProgress(done)) {
                        cancelled = true;
                        break;
                    }
                }
            }
            if (!cancelled) {
                // A last report with the full total lets the callback see completion, and a true
                // answer here still cancels, deleting the finished file.
                cancelled = callback.onProgress(done);
            }
        } finally {
            // The streams are closed by try-with-resources before this runs, so the file is closed
            // by the time it may be deleted.
            connection.disconnect();
        }
        if (cancelled) {
            // Reached only without an exception; an IOException while reading skips this and
            // leaves the partial file.
            file.delete();
        }
    }
}
