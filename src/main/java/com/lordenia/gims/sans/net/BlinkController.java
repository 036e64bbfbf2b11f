/*
 * Runs a step on the main thread's looper, then reposts itself after delayMillis for as long as
 * running stays set.
 */
package com.lordenia.gims.sans.net;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every delayMillis while running is set.
 */
final class BlinkController {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis = 500;
    final Runnable runnable;
    boolean running;

    BlinkController(final Runnable step) {
        runnable = new Runnable() {
            @Override
            public void run() {
                step.run();
                // A run that is already posted still does its step once after running is cleared,
                // then the chain stops.
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
