package com.mivorio.dev476632.app481809;

import android.net.Uri;

/** Prepares the links that the web screens hand to other apps. */
final class IntentFactory {
    private IntentFactory() {
    }

    /** The link in its normal form (lower-case scheme); the tag names the caller's kind of link. */
    static Uri prepareUri(Uri uri, int tag) {
        return uri.normalizeScheme();
    }

    /** The link that another app opens for this one. */
    static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
