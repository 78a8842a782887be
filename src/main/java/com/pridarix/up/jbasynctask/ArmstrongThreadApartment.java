/*
 * Runs tasks on one dedicated HandlerThread per instance. start launches the thread and binds a
 * Handler to its looper; posting before start or after stop returns false because the handler is
 * null.
 */
package com.pridarix.up.jbasynctask;

import android.os.Handler;
import android.os.HandlerThread;

class ArmstrongThreadApartment extends IArmstrongThreading {
    private Handler handler;
    private HandlerThread thread = new HandlerThread(newThreadName() + " (Apartment)");

    @Override
    void start() {
        // HandlerThread.getLooper waits until the thread has prepared its looper, so the handler
        // is bound to a live looper.
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    void stop() {
        // Quitting the looper and dropping the thread means an instance serves one start and stop
        // cycle.
        handler = null;
        if (thread != null && thread.getLooper() != null) {
            thread.getLooper().quit();
            thread = null;
        }
    }

    @Override
    boolean post(Runnable task) {
        return handler != null && handler.post(task);
    }

    @Override
    boolean postDelayed(Runnable task, long delay) {
        // delay is given in seconds
        return handler != null && handler.postDelayed(task, (1000 * delay));
    }

    @Override
    boolean remove(Runnable task) {
        if (handler != null) {
            handler.removeCallbacks(task);
            // A removed task never runs to stop its apartment, so the removal stops it.
            stop();
            return true;
        } else {
            return false;
        }
    }
}
