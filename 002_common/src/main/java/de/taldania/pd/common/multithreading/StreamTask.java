/*
 * Runs a list of input tasks through the execution manager and, for each result that arrives,
 * builds fresh sink tasks from each sink prototype's factory and runs them too. Input tasks run
 * either one after another or all at once through a completion service that yields results in
 * finishing order. Sinks either run and are awaited one by one, or are submitted as a batch whose
 * completion service is kept in sinkCompletionServices until execute drains it at the end. The
 * stop flag is checked before each submission and ends the run quietly through StoppedException.
 * Two flags decide whether a failed input task or sink aborts the run or is logged and skipped.
 */
package de.taldania.pd.common.multithreading;

import com.google.common.base.Optional;

import de.taldania.pd.common.observer.ApplicationObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the input tasks and feeds the result of each finished input task into new instances of the sinks,
 * sequentially or in parallel. After all input tasks have been processed, the stream waits until all sinks
 * started in parallel have finished.
 *
 * @param <R> Type of the result of the input tasks and will be forwarded to the sinks
 */
public class StreamTask<R> extends ManagedTask<Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamTask.class);

    private final List<? extends ManagedTask<R>> inputTasks;
    private final List<? extends TasksSink<R>> sinks;

    /**
     * Atomic so that a stop request made from another thread is seen by the loops running inside
     * execute.
     */
    private final AtomicBoolean stop = new AtomicBoolean(false);

    private boolean doSinksSequentially = false;
    private boolean doTasksSequentially = false;

    private boolean failOnInputTaskFail = false;
    private boolean failOnSinkFail = false;

    private String name = "Stream";

    /**
     * One completion service per input result whose sinks ran in parallel; it fills while inputs
     * are processed and is drained by awaitSinkTaskTermination, so execute returns only after
     * those sinks have finished or failed.
     */
    private final List<PdCompletionService<Void>> sinkCompletionServices = new ArrayList<>();

    private final ExecutionManager executionManager;

    public StreamTask(List<? extends ManagedTask<R>> inputTasks, List<? extends TasksSink<R>> sinks, ExecutionManager executionManager) {
        this.inputTasks = inputTasks;
        this.sinks = sinks;
        this.executionManager = executionManager;
    }

    public StreamTask(String name, List<? extends ManagedTask<R>> inputTasks, List<? extends TasksSink<R>> sinks, ExecutionManager executionManager, List<ApplicationObserver> observer) {
        super(observer);
        this.name = name;
        this.inputTasks = inputTasks;
        this.sinks = sinks;
        this.executionManager = executionManager;
    }

    @Override
    public Void execute() throws ManagedTaskException {
        // A stop ends the run with a null result rather than an error, but it also skips
        // awaitSinkTaskTermination, so sinks already submitted are not awaited; any other
        // exception, including an input or sink failure rethrown by callFutureGet, becomes a
        // ManagedTaskException.
        try {
            if (isDoTasksSequentially()) {
                executeInputTasksSequentially();
            } else {
                executeInputTasksParallel();
            }
            // Runs only after every input result has been handed to the sinks, because parallel
            // sink batches are registered during that loop.
            awaitSinkTaskTermination();
        } catch (StoppedException stopE) {
            LOGGER.debug("Stream {} was stopped", this);
        } catch (Exception e) {
            throw ManagedTaskException.fromCause(e);
        }
        return null;
    }

    /**
     * Takes each batch in turn and its futures in completion order; with failOnSinkFail the first
     * failed sink throws and later batches are not awaited. Clearing lets a later execute start
     * without leftover batches.
     */
    private void awaitSinkTaskTermination() throws InterruptedException, ExecutionException {
        for (PdCompletionService<Void> completionService : sinkCompletionServices) {
            while (completionService.hasNext()) {
                callFutureGet(completionService.next(), isFailOnSinkFail());
            }
        }
        sinkCompletionServices.clear();
    }

    /**
     * An absent Optional, from a null result or from a failure ignored while failOnInputTaskFail
     * is false, means no sinks are run for this input.
     */
    private void executeSinks(Future<R> resultOfOneTaskFuture, String sourceTaskName) throws InterruptedException, ExecutionException {
        Optional<R> resultOption = callFutureGet(resultOfOneTaskFuture, isFailOnInputTaskFail());
        executeSinkSequentiallyOrParallel(resultOption, sourceTaskName);
    }

    protected void executeSinkSequentiallyOrParallel(Optional<R> resultOption, String sourceTaskName) throws InterruptedException, ExecutionException{
        if (resultOption.isPresent()) {
            if (isDoSinksSequentially()) {
                executeSinksSequentially(resultOption.get(), sourceTaskName);
            } else {
                executeSinksParallel(resultOption.get(), sourceTaskName);
            }
        }
    }

    private void executeInputTasksSequentially() throws InterruptedException, ExecutionException {
        for (ManagedTask<R> inputTask : getInputTasks()) {
            checkStop();
            // The returned future is awaited at once, so the next input task starts only after
            // this one's result is in and its sinks have run or, in parallel mode, been submitted.
            executeSinks(executionManager.execute(inputTask), inputTask.getName());
        }
    }

    private void executeSinksSequentially(R resultOfOneTask, String sourceTaskName) throws InterruptedException, ExecutionException {
        for (TasksSink<R> proto : getSinkPrototypes()) {
            checkStop();
            // Each sink instance is built by the prototype's factory from the pair of result and
            // source task name, and is awaited before the next prototype is used.
            callFutureGet(executionManager.execute(proto.getSinkFactory().apply(Pair.of(resultOfOneTask, sourceTaskName))),
                    isFailOnSinkFail());
        }
    }

    private void executeInputTasksParallel() throws InterruptedException, ExecutionException {
        checkStop();
        List<? extends ManagedTask<R>> currentInputTasks = new ArrayList<>(getInputTasks());
        // Submits all input tasks together; the returned completion service yields each finished
        // future in completion order.
        PdCompletionService<R> taskResultIt = executionManager.execute(currentInputTasks);
        while (taskResultIt.hasNext()) {
            checkStop();
            // producingTask has to be read right after next, because the following next call
            // replaces it.
            executeSinks(taskResultIt.next(), taskResultIt.producingTask().getName());
        }
    }

    private void checkStop() throws StoppedException {
        if (getStop().get()) {
            throw new StoppedException();
        }
    }

    private void executeSinksParallel(final R resultOfOneTask, String sourceTaskName) throws InterruptedException, ExecutionException {
        checkStop();
        // Each input result gets its own batch, one sink instance per prototype, whose completion
        // service is only stored here and awaited later.
        sinkCompletionServices.add(executionManager.execute(getSinkInstances(resultOfOneTask, sourceTaskName)));
    }

    private ArrayList<TasksSink<R>> getSinkInstances(R resultOfOneTask, String sourceTaskName) {
        ArrayList<TasksSink<R>> sinkInstances = new ArrayList<>();
        for (TasksSink<R> sinkPrototype : getSinkPrototypes()) {
            sinkInstances.add(sinkPrototype.getSinkFactory().apply(Pair.of(resultOfOneTask, sourceTaskName)));
        }
        return sinkInstances;
    }

    /**
     * Calls get on the given future. An interruption is always rethrown; an execution failure only if
     * failOnException is set, otherwise it is logged and an absent Optional is returned.
     *
     * @param future
     * @return {@link Optional}
     * @throws InterruptedException
     * @throws ExecutionException
     */
    private static <T> Optional<T> callFutureGet(Future<T> future, boolean failOnException) throws InterruptedException, ExecutionException {
        try {
            // fromNullable turns a null result, such as a sink's Void, into an absent Optional.
            return Optional.fromNullable(future.get());
        } catch (InterruptedException | ExecutionException e) {
            // A failed future that PdCompletionService returns after an interrupted wait throws
            // ExecutionException here, so it follows failOnException rather than the interrupt
            // rule.
            if (failOnException || e instanceof InterruptedException) {
                throw e;
            } else {
                LOGGER.error("This exception will be ignored by this Stream, hence it will continue the execution: " + e.getMessage(), e);
                return Optional.absent();
            }
        }
    }

    @Override
    public void stop() {
        // Only raises the flag; this method cancels nothing already submitted, and the loops
        // notice the stop at their next checkStop.
        getStop().set(true);
    }

    @Override
    public String getName() {
        return name;
    }

    protected List<? extends ManagedTask<R>> getInputTasks() {
        return inputTasks;
    }

    public List<? extends TasksSink<R>> getSinkPrototypes() {
        return sinks;
    }

    private AtomicBoolean getStop() {
        return stop;
    }

    public boolean isDoTasksSequentially() {
        return doTasksSequentially;
    }

    /**
     * These flags are read while execute runs, so they should be set before the task starts.
     */
    public void setDoTasksSequentially(boolean doTasksSequentially) {
        this.doTasksSequentially = doTasksSequentially;
    }

    public boolean isDoSinksSequentially() {
        return doSinksSequentially;
    }

    public void setDoSinksSequentially(boolean doSinksSequentially) {
        this.doSinksSequentially = doSinksSequentially;
    }

    public boolean isFailOnInputTaskFail() {
        return failOnInputTaskFail;
    }

    public void setFailOnInputTaskFail(boolean failOnInputTaskFail) {
        this.failOnInputTaskFail = failOnInputTaskFail;
    }

    public boolean isFailOnSinkFail() {
        return failOnSinkFail;
    }

    public void setFailOnSinkFail(boolean failOnSinkFail) {
        this.failOnSinkFail = failOnSinkFail;
    }
}
