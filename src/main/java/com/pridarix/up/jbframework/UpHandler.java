/*
 * Main-thread Handler that holds back every message while paused and replays it on resume. Owners
 * implement IUpHandler and call pause, resume and clearPending from their lifecycle.
 * dispatchMessage checks the paused flag under a lock, and when paused it stores a copy of the
 * message on a stack. resume empties the stack into the front of the queue. The static helpers
 * post through an IUpHandler and report failure when its handler does not exist yet.
 */
package com.pridarix.up.jbframework;

import android.os.Handler;
import android.os.Message;

import com.pridarix.framework.utils.JBLog;

import java.util.Stack;

public class UpHandler extends Handler {
    private static final String TAG = UpHandler.class.getSimpleName();
    /**
     * handleMessage runs msg.obj as a Runnable only for messages with this what value.
     */
    public static final int WHAT_RUNNABLE = 1;			// Internally used message ID

    public interface IUpHandler {
        Handler getHandler();
    }

    /**
     * Copies of messages that arrived while paused. The stack returns the newest first, and resume
     * puts each at the front of the queue: A, B, C pushed come out C, B, A and end up queued as A,
     * B, C, ahead of anything already waiting.
     */
    private Stack<Message> pendingMessages = new Stack<Message>();
    /**
     * Guards the paused flag between dispatchMessage and pause/resume.
     */
    private Object lock = new Object();
    private boolean paused = false;

    protected void pause() {
        synchronized(lock) {
            paused = true;
        }
    }

    protected void resume() {
        synchronized(lock) {
            paused = false;
        }

        // Drained after the flag is cleared, so replayed messages are dispatched normally rather
        // than pushed back onto the stack.
        while (!pendingMessages.empty()) {
            Message message = pendingMessages.pop();
            if (message.getCallback() != null) {
                JBLog.info(TAG, "Resuming runnable: " + message.getCallback().getClass().getName());
            } else {
                JBLog.info(TAG, "Resuming message: " + (message.obj != null ? message.obj.getClass().getSimpleName() : "what=" + message.what));
            }
            sendMessageAtFrontOfQueue(message);
        }
    }

    protected void clearPending() {
        pendingMessages.removeAllElements();
    }

    @Override
    public void handleMessage(Message msg) {
        // The cast runs before what is checked, so every message reaching here must carry a
        // Runnable or null in obj.
        final Runnable delayed = (Runnable) msg.obj;
        switch( msg.what ) {
            case WHAT_RUNNABLE:
                delayed.run();
                break;

            default:
                break;
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Replaces Handler's own routing: a message posted with a Runnable runs that Runnable
        // directly, and every other message goes to handleMessage.
        synchronized(lock) {
            if (paused) {
                if (msg.getCallback() != null) {
                    JBLog.info(TAG, "Queuing runnable: " + msg.getCallback().getClass().getName());
                } else {
                    JBLog.info(TAG, "Queuing message: " + (msg.obj != null ? msg.obj.getClass().getSimpleName() : "what=" + msg.what));
                }
                // A copy is stored because the looper recycles the original message once dispatch
                // returns.
                pendingMessages.push(Message.obtain(msg));
                return;
            }
        }
        if (msg.getCallback() != null) {
            runCallback(msg);
        } else {
            handleMessage(msg);
        }
    }

    private static void runCallback(Message message) {
        message.getCallback().run();
    }

    /**
     * Returns false without posting when the owner has no handler yet; otherwise returns the
     * result of Handler.post.
     */
    public static boolean post(IUpHandler handler, Runnable runnable) {
        boolean posted;
        final Handler uiHandler = handler.getHandler();
        if (uiHandler == null) {
            JBLog.error(handler.getClass().getSimpleName(), "Failed to post delayed runnable, handler is null");
            posted = false;
        }
        else {
            posted = uiHandler.post(runnable);
        }
        return posted;
    }

    public static boolean postDelayed(IUpHandler handler, Runnable runnable, long milliseconds) {
        boolean posted;
        final Handler uiHandler = handler.getHandler();
        if (uiHandler == null) {
            JBLog.error(handler.getClass().getSimpleName(), "Failed to post delayed runnable, handler is null");
            posted = false;
        }
        else {
            // The delay counts from posting; if the handler is paused when the delay ends, the
            // runnable is held until resume.
            posted = uiHandler.postDelayed(runnable, milliseconds);
        }
        return posted;
    }

    public static void removeCallbacks(IUpHandler handler, Runnable runnable) {
        final Handler uiHandler = handler.getHandler();
        if (uiHandler == null) {
            JBLog.error(handler.getClass().getSimpleName(), "Failed to remove callbacks, handler is null");
        }
        else {
            // Only removes runnables still in the looper queue; copies already held on the pending
            // stack are not affected and still run on resume.
            uiHandler.removeCallbacks(runnable);
        }
    }
}
