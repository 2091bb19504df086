/*
 * Keeps a context and an intent and starts the activity only when run, so the start can wait until
 * whatever holds this Runnable is done.
 */
package com.mivorio.dev476632.app481809;

import android.content.Context;
import android.content.Intent;

/** Starts a screen when run: what an ad lets happen once it is done. */
class DeferredIntentAction implements Runnable {
    private final Context context;
    private final Intent intent;

    DeferredIntentAction(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
