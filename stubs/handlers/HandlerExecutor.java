/*
 * Stand-in for the library's handler executor: an Executor that posts each task to its Handler.
 */
package handlers;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class HandlerExecutor implements Executor {
    public final Handler handler;
    public final int kind;

    public HandlerExecutor(Handler handler, int kind) {
        this.handler = handler;
        this.kind = kind;
    }

    @Override
    public void execute(Runnable command) {
        // A handler whose looper has quit refuses the task.
        if (!handler.post(command)) {
            throw new RejectedExecutionException(handler + " is shutting down");
        }
    }
}
