/*
 * Broadcast receiver that ignores every intent it receives, since onReceive returns at once.
 */
package com.mivorio.dev476632.app481809;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        return;
    }
}
