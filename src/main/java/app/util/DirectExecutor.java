package app.util;

import java.util.concurrent.Executor;

/**
 * A simple Executor that runs the given Runnable immediately on the current thread.
 *
 */
final class DirectExecutor implements Executor {

    /** Singleton instance. */
    public static final DirectExecutor INSTANCE = new DirectExecutor();

    /** Private constructor to prevent instantiation. */
    private DirectExecutor() {
    }

    @Override
    public void execute(Runnable runnable) {
        runnable.run();
    }
}
