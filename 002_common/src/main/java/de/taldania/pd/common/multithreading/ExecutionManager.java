/*
 * Runs ManagedTask instances on an ExecutorService that each subclass supplies through
 * createExecutorService and that getExecutor builds lazily on first use. The execute methods and
 * executeService first pass a task through checkForCancel, which may end the JVM or skip the task
 * by its error count. manageExecution then records the task in runningTasks under its id and
 * subscribes this manager to its notifications. The task's FAIL and DONE notifications come back
 * through notify, which logs the duration, lets handleTaskFail decide whether to stop the
 * application and then removes the task. Services started with executeService are resubmitted from
 * the pool threads' uncaught-exception handler when they fail, and stop shuts the executor down,
 * first gracefully with a timeout and then forcibly.
 */
package de.taldania.pd.common.multithreading;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;

import de.taldania.pd.common.Clock;
import de.taldania.pd.common.DefaultClock;
import de.taldania.pd.common.observer.ApplicationObserver;
import de.taldania.pd.common.observer.ApplicationStateSubject;
import de.taldania.pd.common.observer.ProcedureState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExecutionManager extends ApplicationStateSubject implements ApplicationObserver {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutionManager.class);

    /**
     * Key under which the subclasses read the shutdown wait in seconds from a
     * ConfigurationService.
     */
    public static final String AWAIT_TERMINATION_TIMEOUT_SEC_KEY = "multithreading.await_termination_timeout_sec";


    /**
     * Source of the current time for getMillisSinceStart, which subtracts the task's recorded
     * start time from it.
     */
    private Clock clock = new DefaultClock();

    /**
     * Services submitted through executeService, kept so the uncaught-exception handler can find a
     * failed service by id and resubmit it; this class adds entries but never removes them.
     */
    private Set<ManagedTask<Void>> knownServices = ConcurrentHashMap.newKeySet();
	/**
	 * All currently running tasks, reference of these tasks can be used to gather information
	 * about the running task using the task id
	 */
    final Map<String, ManagedTask<?>> runningTasks = new ConcurrentHashMap<>();

	private final String typeName;
	/**
	 * Seconds that gracefulShutdown waits for termination before stop forces it; 5 unless a
	 * subclass or caller sets another value.
	 */
	private int awaitTerminationSec = 5;

	/**
	 * Installed on every thread made by createThreadFactory, it receives exceptions that escape a
	 * Runnable passed to execute, which is how a failing service reaches restartServiceIfNeeded.
	 */
	private final class RestartServicesExceptionHandler implements
			Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread th, Throwable t) {
			if(t instanceof ServiceFailedException) {
				ServiceFailedException serviceFailedException= (ServiceFailedException) t;
				this.restartServiceIfNeeded(serviceFailedException);
			} else if (!(t instanceof ManagedTaskException)){
				LOGGER.error("Uncaught exception in {}", th, t);
			}
		}

		private void restartServiceIfNeeded(
				ServiceFailedException serviceFailedException) {
			// Matches by id; a matching service that has reached its cancel count stays stopped,
			// and nothing is restarted once the executor is shut down, so the handler never
			// submits to a closed pool.
			for(ManagedTask<Void> managedTask: knownServices) {
				if(serviceFailedException.getServiceId().equals(managedTask.getId())) {
	                if (managedTask.shouldBeCanceled()) {
                        LOGGER.info("Service {} will not be restarted due to error count", managedTask.getId());
	                } else {
                        if(isRunning()) {
                            LOGGER.info("Restarting service:{}", managedTask.getId());
                            // The restart goes through executeService again, so checkForCancel
                            // re-checks the error counts and the task is registered in
                            // runningTasks anew.
                            executeService(managedTask);
                        } else {
                            LOGGER.info("Service {} will not be restarted. The ExecutionManager is not running", managedTask.getId());
                        }
                    }
				}
			}
		}
	}

    /**
     * Terminates the JVM; package visible so it can be replaced.
     */
    Function<Void, Void> exitAppFunction = new Function<Void, Void>() {
        @Override
        public Void apply(Void aVoid) {
            System.exit(-1);
            return null;
        }
    };

	/**
	 * Passes the observers to ApplicationStateSubject and announces STARTING with the type name as
	 * both id and detail; the executor does not exist yet at this point.
	 */
	public ExecutionManager(String typeName, List<ApplicationObserver>  observer) {
		super(observer);
		this.typeName = typeName;
                notifyAll(typeName, ProcedureState.STARTING, typeName);
	}

    public ExecutionManager(String typeName) {
        this(typeName, new ArrayList<ApplicationObserver>());
    }

    /**
     * Called once, lazily, from getExecutor, so subclasses may read fields they assign after the
     * super constructor returns.
     */
    abstract ExecutorService createExecutorService(String typeName);

    /**
     * Threads are named typeName-1, typeName-2 and so on and carry the restart handler; an
     * executor built without this factory would not route service failures to that handler.
     */
    protected ThreadFactory createThreadFactory(String typeName) {
        return new BasicThreadFactory.Builder().uncaughtExceptionHandler(new RestartServicesExceptionHandler())
                .namingPattern(typeName+"-%d").build();
    }

	/**
	 * Returns an already cancelled Future when the task has reached its cancel count; with submit,
	 * any exception from the task is held in the returned Future instead of reaching the
	 * uncaught-exception handler.
	 */
	public <R> Future<R> execute(ManagedTask<R> taskToBeExecuted) {
        if (checkForCancel(taskToBeExecuted)) {
            manageExecution(taskToBeExecuted);
            return getExecutor().submit(taskToBeExecuted);
        } else {
            return Futures.immediateCancelledFuture();
        }
	}

    /**
     * Executes the provided task as a service that is restarted when it fails, unless its error count
     * forbids it or this manager is no longer running.
     *
     * @param taskToBeExecuted the service task
     */
    public void executeService(ManagedTask<Void> taskToBeExecuted) {
        if (checkForCancel(taskToBeExecuted)) {
            manageExecution(taskToBeExecuted);
            knownServices.add(taskToBeExecuted);
            // execute, unlike submit, lets the ServiceFailedException thrown by the wrapper escape
            // to the thread's uncaught-exception handler, which performs the restart; submit would
            // trap it in a Future.
            getExecutor().execute(taskToBeExecuted.asRestartableServiceRunnable());
        }
	}

	/**
	 * Submits every task not skipped by its cancel count to one ExecutorCompletionService and maps
	 * each returned Future to its task in submission order, so the PdCompletionService can relate
	 * results to tasks; skipped tasks are absent from the map.
	 */
	public <R> PdCompletionService<R> execute(List<? extends ManagedTask<R>> tasksToBeExecuted) {
		ExecutorCompletionService<R> completionService = new ExecutorCompletionService<R>(getExecutor());

        Map<Future<R>, ManagedTask<R>> submittedTasks = new LinkedHashMap<>();
		for (ManagedTask<R> t : tasksToBeExecuted) {
            if (checkForCancel(t)) {
                manageExecution(t);
                synchronized (this) {
                    submittedTasks.put(completionService.submit(t), t);
                }
            }
		}
        return new PdCompletionService<R>(completionService, submittedTasks);
	}

    /**
     * Called from notify on FAIL before processTaskEnd removes the task, so the lookup still finds
     * it; ends the JVM through exitAppFunction once errorCount has reached stopAppCount.
     */
    void handleTaskFail(String taskId, String detail) {
        ManagedTask<?> task = runningTasks.get(taskId);
        if(task.shouldAppBeStopped()) {
            LOGGER.error("Error in managed task: {}:{}:{}, App will be stopped!", typeName, task.getId(), detail);
            exitAppFunction.apply(null);
        }
    }

    /**
     * The stop-app threshold is checked first, so a task that has reached both thresholds ends the
     * JVM rather than being skipped; returns true if exitAppFunction returns.
     */
    private boolean checkForCancel(ManagedTask<?> task) {
        if (task.shouldAppBeStopped()) {
            LOGGER.error("Shutdown due to error count in {}", task);
            exitAppFunction.apply(null);
        } else if (task.shouldBeCanceled()) {
            LOGGER.trace("Skipping task due to error count {}", task);
            return false;
        }
        return true;
    }

    /**
     * Executes the provided tasks and waits for each task to be finished before the next task may be started.
     * Up to maxParallelTasks tasks may be active at any given time.
     *
     * @param tasks            the tasks to be executed
     * @param maxParallelTasks the maximum number of tasks to be active at any given time
     *
     * @return a list of Futures
     *
     * @throws InterruptedException if the executing thread has been interrupted before all tasks could be completed
     */
	public <R> List<Future<R>> executeAndWait(List<? extends ManagedTask<R>> tasks, int maxParallelTasks) throws InterruptedException {
		// Example: 5 tasks with a limit of 2. Ramp-up submits 2, the loop three times takes one
		// result and submits one more, and phase-out takes the last 2, giving 5 Futures in
		// completion order. With 2 tasks and a limit of 4, all tasks start at once and the loop is
		// skipped. These tasks are not checked against their error counts.
		int maxParallelExecutions = Math.min(tasks.size(), maxParallelTasks);

        ExecutorCompletionService<R> completionService = new ExecutorCompletionService<R>(getExecutor());

        LinkedList<ManagedTask<R>> tasksToBeExecuted = new LinkedList<ManagedTask<R>>(tasks);
		List<Future<R>> resultOfTasks = new ArrayList<Future<R>>();

        rampUpExecution(maxParallelExecutions, completionService, tasksToBeExecuted);
        maintainMaxParallelExecution(completionService, tasksToBeExecuted, resultOfTasks);
        phaseOutExecution(maxParallelExecutions, completionService, resultOfTasks);

		return resultOfTasks;
	}

    /**
     * Pops from the head, so tasks start in list order; maxParallel is at most the list size, so
     * pop always finds an element.
     */
    private <R> void rampUpExecution(int maxParallel, ExecutorCompletionService<R> completionService, LinkedList<ManagedTask<R>> tasksToBeExecuted) {
        for(int i = 0; i < maxParallel; i++) {
            ManagedTask<R> task = tasksToBeExecuted.pop();
            manageExecution(task);
            completionService.submit(task);
        }
    }

    private <R> void maintainMaxParallelExecution(ExecutorCompletionService<R> completionService, LinkedList<ManagedTask<R>> tasksToBeExecuted, List<Future<R>> resultOfTasks) throws InterruptedException {
        while ( !tasksToBeExecuted.isEmpty() )
        {
            resultOfTasks.add(completionService.take()); //take blocks, no active waiting
            // Each completed task frees exactly one slot, so the number in flight stays at the
            // ramp-up count until the queue is empty.
            ManagedTask<R> task = tasksToBeExecuted.pop();
            manageExecution(task);
            completionService.submit(task);
        }
    }

    /**
     * Exactly runningTaskCount tasks are still in flight when the queue empties, so this many take
     * calls collect every remaining result.
     */
    private static <R> void phaseOutExecution(int runningTaskCount, ExecutorCompletionService<R> completionService, List<Future<R>> resultOfTasks) throws InterruptedException {
        for (int i=0; i < runningTaskCount; i++) {
            resultOfTasks.add(completionService.take());
        }
	}

	/**
	 * setExecutingManager must run before put because getId adds the "typeName::" prefix only once
	 * a manager is set, and the task's later notifications carry that prefixed id; synchronized
	 * with processTaskEnd so registrations, removals and count reports do not interleave.
	 */
	synchronized <R> void manageExecution(ManagedTask<R> t) {
        t.setExecutingManager(this);
		runningTasks.put(t.getId(), t);

		t.registerObserver(this);
		LOGGER.trace("New Task added for execution {}", t);

        sendRunningInfo();
	}

	/**
	 * Unsubscribes from the finished task, drops it from runningTasks and reports the new count.
	 */
	private synchronized void processTaskEnd(String taskName) {
		LOGGER.trace("Internal executor ({}) state: {}", typeName, getExecutor());
	        runningTasks.get(taskName).deregisterObserver(this);
   	        runningTasks.remove(taskName);

                sendRunningInfo();
	}

    /**
     * Package-visible so ExecutionManagerScheduled can add its schedule count to this report.
     */
    void sendRunningInfo() {
        notifyAll(typeName, ProcedureState.RUNNING, "Tasks: "+runningTasks.size());
    }

	/**
	 * After an interruption the executor is forced down and the thread's interrupt flag is set
	 * again so callers still see it; observers get DONE on every path.
	 */
	public void stop() {
		try {
			if(!gracefulShutdown()) {
				forceShutdown();
            }
		} catch (InterruptedException e) {
			handleShutdownInterruption(e);
			Thread.currentThread().interrupt();
		}
		notifyAll(typeName, ProcedureState.DONE, "");
	}

	private boolean gracefulShutdown() throws InterruptedException {
        LOGGER.debug("Closing {} executors...", typeName);
        // Shutting down before stopping tasks makes isRunning false, so the restart handler no
        // longer resubmits services that fail while stopping.
        getExecutor().shutdown();
        
        // Iterates over a copy because finishing tasks leave runningTasks concurrently.
        for (ManagedTask<?> executable: getRunningTasksList()) {
            executable.stop();
            LOGGER.debug("Request shutdown of {}", executable.getId());
        }
        LOGGER.debug("Awaiting termination of {} (Timeout is set to {} seconds)", typeName, awaitTerminationSec);
        boolean didShutdown = getExecutor().awaitTermination(awaitTerminationSec, TimeUnit.SECONDS);
        if(didShutdown) {
            LOGGER.debug("All {} have been shutdown gracefully", typeName);
        }
        return didShutdown;
    }
    

	public String getTypeName() {
		return typeName;
	}

	private void handleShutdownInterruption(InterruptedException e) {
        LOGGER.error("Interrupted while awaiting {} shutdown", typeName, e);
		for(ManagedTask<?> task : getRunningTasksList()) {
            LOGGER.debug("{}:{} will now be interrupted", typeName, task.getId());
        }

        getExecutor().shutdownNow();
	}

	/**
	 * Turns false as soon as shutdown is requested, not only after termination; on a new manager
	 * this call creates the executor.
	 */
	public boolean isRunning() {
		return !getExecutor().isTerminated() && !getExecutor().isShutdown();
	}



    private Collection<ManagedTask<?>> getRunningTasksList() {
        return new ArrayList<>(runningTasks.values());
    }

    private void forceShutdown() {
        for(ManagedTask<?> task : getRunningTasksList()) {
            LOGGER.debug("{}:{} did not shutdown gracefully in time and will now be interrupted", typeName, task.getId());
        }

        getExecutor().shutdownNow();
    }

	/**
	 * The duration is logged before processTaskEnd removes the task, because afterwards
	 * getMillisSinceStart finds nothing, and on FAIL handleTaskFail runs before the removal for
	 * the same reason. Other states, such as WARN, are ignored.
	 */
	@Override
	public void notify(String id, ProcedureState procedureState, String detail) {
		switch (procedureState) {
			case STARTING:
				LOGGER.trace("Starting {}:{}:{}", typeName, id, detail);
					break;
			case FAIL:
                LOGGER.warn("Failed: {}:{} detail: {} duration: {} milliseconds", typeName, id, detail, getMillisSinceStart(id));
                handleTaskFail(id, detail);
                processTaskEnd(id);
				break;
			case DONE:
			    LOGGER.trace("Finished {}:{} detail:{} duration: {} milliseconds", typeName, id, detail, getMillisSinceStart(id));
				processTaskEnd(id);
					break;
				default:
					break;
			}
	}

	/**
	 * Example: a start time of 1000 and a clock of 1450 give 450; -1 marks an id that is not in
	 * runningTasks.
	 */
	private long getMillisSinceStart(String id) {
		if (runningTasks.containsKey(id)) {
			return clock.now().getTime() - runningTasks.get(id).getExecutionStartTime();
		}
		return -1;
	}

    /**
     * Creates the executor on the first call and returns the same instance afterwards.
     */
    public ExecutorService getExecutor() {
        if(executor == null) {
            executor = createExecutorService(typeName);
        }
        return executor;
    }

    private ExecutorService executor;

	public int getAwaitTerminationSec() {
		return awaitTerminationSec;
	}

    public void setAwaitTerminationSec(int awaitTerminationSec) {
        this.awaitTerminationSec = awaitTerminationSec;
    }

    @Override
    public String toString() {
        // Printing creates the executor if none exists yet.
        return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE).append(getExecutor()).toString();
    }
}
