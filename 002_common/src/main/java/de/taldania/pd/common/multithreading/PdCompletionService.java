package de.taldania.pd.common.multithreading;

import com.google.common.util.concurrent.Futures;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.Future;

import javax.naming.OperationNotSupportedException;

/**
 * Yields one completed future per submitted task. The task list, not the service, decides how many
 * times next can be called.
 */
public class PdCompletionService<V> implements Iterator<Future<V>> {

    private final CompletionService<V> internalService;
    private final Map<Future<V>, ManagedTask<V>> submittedTasks;
    private final Iterator<ManagedTask<V>> submittedTasksItr;

    private ManagedTask<V> relatedTask;

    public PdCompletionService(CompletionService<V> completionService, Map<Future<V>, ManagedTask<V>> submittedTasks) {
        internalService = completionService;
        this.submittedTasks = submittedTasks;
        submittedTasksItr = submittedTasks.values().iterator();
    }

    @Override
    public boolean hasNext() {
        return submittedTasksItr.hasNext();
    }

    @Override
    public Future<V> next() {
        try {
            if (submittedTasksItr.hasNext()) {
                submittedTasksItr.next();
                Future<V> completed = internalService.take();
                relatedTask = submittedTasks.get(completed);
                return completed;
            }
            throw new NoSuchElementException();
        } catch (InterruptedException e) {
            // An interruption is returned as a failed future rather than thrown, so the caller
            // sees it when calling get; the thread keeps its interrupt status.
            Thread.currentThread().interrupt();
            return Futures.<V>immediateFailedFuture(e);
        }
    }

    /**
     * The task whose future the latest next call returned, or null before the first call.
     */
    public ManagedTask<V> producingTask() {
        return relatedTask;
    }

    @Override
    public void remove() {
        // Removal is always rejected.
        throw new IllegalStateException(new OperationNotSupportedException());

    }

}
