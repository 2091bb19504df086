/*
 * Builds and starts intents for links: a link whose host names one of the app's screens opens that
 * screen, sms links become a message to their number, and any other url goes to the app that views
 * it.
 */
package com.mivorio.dev476632.app481809;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents for the links the web screens hand on. */
final class IntentUtils {
    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev476632.app481809.NAVIGATION_PAGE";

    private IntentUtils() {
    }

    /**
     * Opens the app's screen that mivorio://Screen/page names, with /page as its NAVIGATION_PAGE.
     * False when the app has no such screen.
     */
    static boolean openAppLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.length() == 0) {
            return false;
        }
        // The host is read as a class name under the app's package, so a link with host Screen
        // targets <package>.Screen.
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        // resolveActivity is null when no declared activity matches, so an unknown host returns
        // false instead of making startActivity throw.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        String page = uri.getEncodedPath();
        // A missing path or a bare "/" adds no extra; "/page" is passed still encoded.
        if (page != null && page.length() > 1) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        activity.startActivity(intent);
        return true;
    }

    /** A message to the number in an sms: or smsto: link. */
    static Intent createSmsIntent(Uri uri, String scheme) {
        // For "smsto:12345" the scheme-specific part "12345" becomes the recipient; the caller's
        // scheme is reused, so sms and smsto links each keep their own.
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, uri.getSchemeSpecificPart(), null));
    }

    /** Opens url in the app that views it; throws ActivityNotFoundException when there is none. */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // A context that is not an activity has no task to start into, and startActivity needs
            // NEW_TASK from it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
