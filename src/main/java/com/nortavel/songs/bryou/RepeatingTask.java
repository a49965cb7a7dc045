package com.nortavel.songs.bryou;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every interval while it is running. The owner starts it by
 * posting tick with the handler and setting running, and stops it by removing tick and clearing
 * running.
 */
final class RepeatingTask {

    /** Half a second between ticks. */
    final long interval = 500L;
    final Handler handler = new Handler(Looper.getMainLooper());
    boolean running;
    final Runnable tick;

    RepeatingTask(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
