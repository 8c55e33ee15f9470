/*
 * Stand-in for the profile installer's direct executor: it runs each task in place.
 */
package profile;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
