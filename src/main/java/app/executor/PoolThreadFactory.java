/*
 * Names the threads of the shared four-thread pool, numbered from 1.
 */
package app.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class PoolThreadFactory implements ThreadFactory {
    public final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "belreren-pool-" + count.incrementAndGet());
    }
}
