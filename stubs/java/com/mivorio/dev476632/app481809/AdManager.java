package com.mivorio.dev476632.app481809;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens front: it shows no ad. A banner leaves its container
 * empty, and an interstitial runs the deferred action at once, as after an ad is closed.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadBanner(Activity activity, LinearLayout container) {
    }

    static void showInterstitial(Activity activity, Runnable deferredAction) {
        deferredAction.run();
    }

    static void resetState() {
    }
}
