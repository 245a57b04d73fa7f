package com.pelvedex.unofficial;

import android.os.Handler;
import android.os.Looper;

/**
 * A repeating timer on the main thread. Callers start it by posting tick after interval and
 * setting running, and stop it by removing tick and clearing running. While running, each tick
 * runs the action and posts itself again after interval.
 */
public class Blinker {

    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long interval = 500L;
    public final Runnable tick;

    public Blinker(final Runnable action) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
