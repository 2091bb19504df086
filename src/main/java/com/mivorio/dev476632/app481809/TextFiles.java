/*
 * Reads and writes whole files as UTF-8 strings. read collects every byte before decoding, so a
 * character split across two buffer reads still decodes correctly.
 */
package com.mivorio.dev476632.app481809;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The app's saved UTF-8 files: the cache maps and the playlist. */
final class TextFiles {
    private TextFiles() {
    }

    /** The whole file; FileNotFoundException when there is none. */
    static String read(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Written beside the old file and renamed over it, so a failed write leaves the old one. */
    static void write(File file, String text) throws IOException {
        // The temp file sits in the same directory as the target, so the rename stays on one file
        // system.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // renameTo reports failure by returning false, which is turned into an IOException; the
        // .tmp file is then left where it is.
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }
}
