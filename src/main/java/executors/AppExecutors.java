/*
 * Holds one process-wide cached pool, which adds a thread for each concurrent task and reuses idle
 * threads.
 */
package executors;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class AppExecutors {
    /** The shared background executor; its idle threads end after a minute. */
    public static final Executor ioExecutor = Executors.newCachedThreadPool();
}
