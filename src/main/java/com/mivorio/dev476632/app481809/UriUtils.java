/*
 * Small helpers over Uri that decide where a link opens and how it is shown; they keep no state.
 */
package com.mivorio.dev476632.app481809;

import android.net.Uri;

/** How the web screens read the links a page follows. */
final class UriUtils {
    private static final int DISPLAY_LENGTH = 40;

    private UriUtils() {
    }

    /** A link to one of the app's own screens: mivorio://Screen/page. */
    static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** The link as a reader would write it, escapes decoded. */
    static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    static String shortenForDisplay(String text) {
        // Text over 40 characters is cut to 39 plus an ellipsis, so the result is exactly 40
        // characters; e.g. a 50-character link shows its first 39.
        return text.length() <= DISPLAY_LENGTH ? text : text.substring(0, DISPLAY_LENGTH - 1) + "…";
    }

    /** tel://555 and tel:555 both give tel:555. */
    static Uri getPhoneUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.fromParts("tel", number, null);
    }

    /** Web pages stay in the WebView; other schemes go to other apps. */
    static boolean shouldOpenInternally(Uri uri) {
        String scheme = uri.getScheme();
        // The scheme comparison is case sensitive, so a link whose scheme is written "HTTP" would
        // be handed to another app.
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }
}
