/*
 * Runs one task after a delay on a Handler of the calling thread. waitingForTimeout stays true
 * from scheduling until the task finishes or cancel is called.
 */
package com.dallero.deeplink.sdk;

import android.os.Handler;

class TimeoutManager {
    int timeoutInMillis = 1500;

    boolean waitingForTimeout;

    private Handler handler;
    private Runnable runnable;

    public void postDelayed(final Runnable task) {
        waitingForTimeout = true;
        // new Handler() binds to the current thread's Looper, so this must be called on a thread
        // that has one.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The flag is cleared after the task, so it still reads true while the task runs.
                waitingForTimeout = false;
            }
        };
        handler.postDelayed(runnable, timeoutInMillis);
    }

    /**
     * Each postDelayed call replaces handler and runnable, so this removes only the most recent
     * task.
     */
    public void cancel() {
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }
        waitingForTimeout = false;
    }
}
