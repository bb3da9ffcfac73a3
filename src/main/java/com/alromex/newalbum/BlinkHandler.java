package com.alromex.newalbum;

import android.os.Handler;

/**
 * Runs a blink step every interval while running is set. The owner posts runnable once and sets
 * running; clearing running, or removing the callbacks, ends the blinking.
 */
final class BlinkHandler {
    final Handler handler = new Handler();
    final Runnable runnable;
    final long interval = 500L;
    boolean running;

    BlinkHandler(final Runnable step) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                step.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
