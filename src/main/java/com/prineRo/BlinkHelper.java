/*
 * Calls a callback every INTERVAL_MILLIS on the main looper from start until stop; both may be
 * called any number of times.
 */
package com.prineRo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread twice a second between start() and stop(), for views that
 * blink while playback is paused.
 */
public class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    /**
     * Posts itself again after each run, so one post keeps the cycle going until it is removed.
     */
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHelper(Runnable blink) {
        this.blink = blink;
    }

    public void start() {
        // Removing first keeps repeated start calls from stacking cycles and doubling the rate;
        // the first blink comes one interval after start.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
