/*
 * Repeats a task every 500 ms on the main looper: start schedules the first tick, each tick runs
 * the task and then reschedules itself, and stop removes the pending tick.
 */
package com.mivorio.dev476632.app481809;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second on the main thread, between start and stop. */
class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // Removing first keeps a second start from leaving two self-rescheduling chains running
        // side by side.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
