/*
 * Executor that posts each runnable to an Android Handler, so it runs later on that handler's
 * thread instead of the caller's.
 */
package galmerio;

import android.os.Handler;

import java.util.concurrent.Executor;

class HandlerExecutor implements Executor
{
    final context owner;
    final Handler handler;
    
    HandlerExecutor(final context owner, final Handler handler) {
        super();
        this.owner = owner;
        this.handler = handler;
    }
    
    @Override
    public void execute(final Runnable runnable) {
        this.handler.post(runnable);
    }
}
