package com.cyrevik.samir_albashiri;

import android.os.Handler;

/**
 * Runs a task every intervalMillis while running: one post of runnable keeps it going.
 */
final class BlinkTimer {

    final Handler handler = new Handler();

    final long intervalMillis = 500L;

    boolean running;

    /**
     * Checked after the task runs, so clearing running inside the task stops the next post.
     */
    final Runnable runnable;

    BlinkTimer(final Runnable task) {
        runnable = new Runnable() {

            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
