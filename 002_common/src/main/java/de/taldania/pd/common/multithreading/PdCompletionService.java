package de.taldania.pd.common.multithreading;

import com.google.common.util.concurrent.Futures;

import java.util.Iterator;
import java.util.List;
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
    private final Iterator<ManagedTask<V>> submittedTasksItr;

    private ManagedTask<V> relatedTask;

    public PdCompletionService(CompletionService<V> completionService, List<ManagedTask<V>> submittedTasks) {
        internalService = completionService;
        submittedTasksItr = submittedTasks.iterator();
    }

    @Override
    public boolean hasNext() {
        return submittedTasksItr.hasNext();
    }

    @Override
    public Future<V> next() {
        try {
            if (submittedTasksItr.hasNext()) {
                relatedTask = submittedTasksItr.next();
                return internalService.take();
            }
            throw new NoSuchElementException();
        } catch (InterruptedException e) {
            // An interruption is returned as a failed future rather than thrown, so the caller
            // sees it when calling get.
            return Futures.<V>immediateFailedFuture(e);
        }
    }

    /**
     * The task picked by the latest next call, or null before the first call.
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
