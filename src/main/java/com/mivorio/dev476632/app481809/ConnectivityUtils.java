/*
 * Tells whether any network, or specifically a Wi-Fi or Ethernet one, is connected, and whether
 * external storage is mounted. The network checks reach the process's current application through
 * reflection, so they take no arguments, and they answer false whenever that lookup or the system
 * service is missing.
 */
package com.mivorio.dev476632.app481809;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Network and storage state, read through the running application. */
final class ConnectivityUtils {
    private ConnectivityUtils() {
    }

    /** Some network is connected. */
    static boolean isOnline() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /** A Wi-Fi or wired network is connected, where queued downloads may run. */
    static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        // A connected mobile network passes isOnline but fails here.
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static NetworkInfo getActiveNetwork() {
        Context context;
        try {
            // The callers have no context at hand; the process's application stands in for it.
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // A reflection failure, like a null application below, reads as "no active network",
            // so both checks return false.
            return null;
        }
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
