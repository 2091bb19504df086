/*
 * Declares a broadcast receiver whose onReceive does nothing with any intent it gets.
 */
package com.mivorio.dev476632.app481809;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
