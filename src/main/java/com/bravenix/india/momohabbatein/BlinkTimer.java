/*
 * Repeats a task on the main looper every INTERVAL_MS while started: start() posts the one
 * self-rescheduling tick, each tick runs the task and posts itself again, and stop() clears the
 * flag and drops the pending tick.
 */
package com.bravenix.india.momohabbatein;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
public class BlinkTimer {

    static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick that still runs after stop() neither runs the task nor posts itself again.
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** A second start while running keeps the one schedule. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
