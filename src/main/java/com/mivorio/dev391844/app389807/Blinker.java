/*
 * Runs an action on the main thread every 500 ms until stopped: each tick runs the action and then
 * reposts itself.
 */
package com.mivorio.dev391844.app389807;

import android.os.Handler;
import android.os.Looper;

public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable action) {
        tick = new Runnable() {
            public void run() {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Dropping pending ticks first keeps a second start from running two chains; the first
        // tick runs at once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
