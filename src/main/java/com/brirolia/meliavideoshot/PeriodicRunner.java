package com.brirolia.meliavideoshot;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second, from start() until stop(). The screens
 * use it to blink the elapsed time while paused.
 */
public class PeriodicRunner {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public PeriodicRunner(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    /** Starts the ticks, or restarts them if they already run. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
