/*
 * Schedules a repeating task on the main looper: start posts the first tick at once, and each tick
 * reposts itself 500 ms later while running stays true.
 */
package com.prideno.a_zaman;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(); the screens use it
 * to blink the current time while a track is paused.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    /**
     * The running check ends a chain whose tick was already dequeued when stop ran. The guard in
     * start keeps a second chain from being posted.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
