/*
 * Provides a shared holder whose lock depends on the constructor mode. Mode 1 creates a plain
 * Object lock and also builds a four-thread pool with PoolThreadFactory. Any other mode nests a
 * fresh mode-1 holder as its lock.
 */
package app.executor;

import java.util.concurrent.Executors;

import permission.PermissionChecker;

public final class SharedExecutorHolder extends PermissionChecker {

    public static volatile SharedExecutorHolder instance;

    public final Object lock;

    // Mode 1 owns a plain lock object; any other mode delegates to a mode-1 instance.
    public SharedExecutorHolder(int mode) {
        super();
        switch (mode) {
            case 1:
                this.lock = new Object();
                Executors.newFixedThreadPool(4, new PoolThreadFactory());
                break;
            default:
                this.lock = new SharedExecutorHolder(1);
                break;
        }
    }
}
