package com.almerel.menyentuhqolbi;

import android.os.Handler;

// Runs a runnable again each interval while running: the screen blinks its time label with it
public class Blinker {
    public final Handler handler = new Handler();
    public long interval = 500L;
    public boolean running;
    public final Runnable task;

    /**
     * Nothing starts here: set running and post task. The handler belongs to the constructing
     * thread's looper.
     */
    public Blinker(final Runnable runnable) {
        task = new Runnable() {
            public void run() {
                // Once running is false, the chain ends at the next tick.
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        handler.removeCallbacks(task);
        running = false;
    }
}
