package com.google.android.now;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link ServiceConnection} that hands out the connected {@link IBinder}s through an internal queue.
 */
class BlockingServiceConnection implements ServiceConnection {
    private static final String TAG = "BlockingServiceConnection";
    private boolean bound = false;
    /**
     * Keeps track if a binder has been taken before.
     */
    private AtomicBoolean binderTaken = new AtomicBoolean(false);
    /**
     * Holds at most the newest binder. A reconnect replaces any binder not yet taken.
     */
    private final BlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>();
    /**
     * Called when a connection to the Service has been established, with the
     * {@link android.os.IBinder} of the communication channel to the
     * Service.
     *
     * @param name    The concrete component name of the service that has
     *                been connected.
     * @param service The IBinder of the Service's communication channel.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Clearing before adding keeps only the latest binder, so getService() never returns one from an
        // earlier connection.
        bound = true;
        binderQueue.clear();
        binderQueue.add(service);
    }

    /**
     * Called when a connection to the Service has been lost.
     *
     * @param name The concrete component name of the service whose
     *             connection has been lost.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The flag stays set because the binding is still registered until unbound. A binder
        // already queued stays there for getService().
    }

    /**
     * Waits until a binder is returned and returns it. Cannot be used twice. Do
     * not call this from the main thread.
     *
     * @throws InterruptedException if thread was interrupted while waiting for the
     *         binder.
     */
    public IBinder getService() throws InterruptedException {
        // One-shot: a second call throws even while the first is still blocked in take().
        if (binderTaken.get()) {
            throw new IllegalStateException();
        }
        binderTaken.set(true);
        // Blocks with no timeout until onServiceConnected queues a binder.
        return binderQueue.take();
    }

    /**
     * Unbinds from the service on the main thread.
     */
    public void unbindServiceIfConnected(final Context context) {
        // The connected check runs when the runnable executes on the main thread, not at call
        // time. Unbinding is skipped if the service has never connected by then.
        Runnable unbinder = new Runnable() {
            @Override
            public void run() {
                if (bound) {
                    context.unbindService(BlockingServiceConnection.this);
                } else {
                    Log.w("BlockingServiceConnection", "Service not connected before unbinding");
                }
            }
        };

        new Handler(Looper.getMainLooper()).post(unbinder);
    }
}
