package com.mivorio.dev687069.app841757;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread every half second, the first one half a second after
 * start(), until stop().
 */
public class DelayedBlinkRunner {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public DelayedBlinkRunner(Runnable step) {
        this.step = step;
    }

    /** Starts blinking; a runner that blinks already goes on as it was. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
