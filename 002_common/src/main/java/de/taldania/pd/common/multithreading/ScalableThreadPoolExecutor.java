package de.taldania.pd.common.multithreading;

import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool that starts new threads up to maximumPoolSize before it queues a task; a plain
 * ThreadPoolExecutor only grows once its queue is full.
 */
public class ScalableThreadPoolExecutor extends ThreadPoolExecutor {

    public ScalableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new ScalingQueue(), threadFactory, new ForceQueuePolicy());
    }

    /**
     * Accepts an offered task only when an idle thread takes it at once, so the pool adds a thread
     * instead.
     */
    private static final class ScalingQueue extends LinkedTransferQueue<Runnable> {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean offer(Runnable task) {
            return tryTransfer(task);
        }

        void enqueue(Runnable task) {
            super.offer(task);
        }
    }

    /**
     * With every thread busy, the task waits in the queue; after shutdown it is rejected.
     */
    private static final class ForceQueuePolicy implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
            if (executor.isShutdown()) {
                throw new RejectedExecutionException("Executor has been shut down");
            }
            ((ScalingQueue) executor.getQueue()).enqueue(task);
        }
    }
}
