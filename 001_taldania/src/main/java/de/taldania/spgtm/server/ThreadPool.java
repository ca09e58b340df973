package de.taldania.spgtm.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one process-wide pool for session I/O, accepts and periodic tasks. Its tasks block, so it
 * grows with them instead of queueing.
 */
public class ThreadPool
{
    private static final ThreadPool INSTANCE = new ThreadPool();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private ThreadPool()
    {
    }

    public static ThreadPool getInstance()
    {
        return INSTANCE;
    }

    public void execute(Runnable task)
    {
        executor.execute(task);
    }

    public void shutdown()
    {
        executor.shutdownNow();
    }
}
