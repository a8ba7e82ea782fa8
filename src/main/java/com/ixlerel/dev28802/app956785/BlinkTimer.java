/*
 * Runs a given tick on the main thread every 500 ms from start() until stop(), to blink a view,
 * through a runnable that runs the tick and then posts itself again. start() clears any pending
 * post first, so calling it twice still leaves one chain, and the first tick comes 500 ms after
 * start(), not at once.
 */
package com.ixlerel.dev28802.app956785;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second between start and stop, to blink a view.
 */
public class BlinkTimer {

    private static final int INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
