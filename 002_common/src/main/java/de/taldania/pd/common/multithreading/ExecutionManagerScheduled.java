/*
 * Runs ManagedTask instances periodically on a single-thread scheduled executor, so all schedules
 * of one manager take turns on that one thread. scheduleSequential hands each run to
 * executeScheduledTaskRun, which registers the task with manageExecution and calls it directly.
 * The resulting ScheduledFuture is kept under the task id in runningSchedules. When a scheduled
 * task fails often enough to reach its cancel count, handleTaskFail cancels its schedule through
 * stopSchedule.
 */
package de.taldania.pd.common.multithreading;

import de.taldania.pd.common.configuration.ConfigurationService;
import de.taldania.pd.common.observer.ApplicationObserver;
import de.taldania.pd.common.observer.ProcedureState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionManagerScheduled extends ExecutionManager{

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutionManagerScheduled.class);

    /**
     * Futures of active schedules keyed by prefixed task id; stopSchedule removes entries and
     * sendRunningInfo reports their number.
     */
    private final Map<String, ScheduledFuture<?>> runningSchedules = new ConcurrentHashMap<>();



    public ExecutionManagerScheduled(String typeName, ConfigurationService configurationService, List<ApplicationObserver> observer) {
		super(typeName, observer);
		setAwaitTerminationSec(configurationService.getInt(AWAIT_TERMINATION_TIMEOUT_SEC_KEY));
	}
	
	public ExecutionManagerScheduled(String typeName, ConfigurationService configurationService) {
		this(typeName, configurationService, new ArrayList<ApplicationObserver>());
	}

    @Override
    ExecutorService createExecutorService(String typeName) {
        // The thread is named typeName_scheduler-1 and carries the base class restart handler.
        return Executors.newSingleThreadScheduledExecutor(createThreadFactory(typeName + "_scheduler"));
    }

    public void scheduleSequential(final ManagedTask<Void> taskToBeScheduled, long initialDelay, long period,
            TimeUnit timeUnit) {
        // At a fixed rate, a run that lasts longer than the period delays the next one, and runs
        // of the same task never overlap.
        ScheduledFuture<?> tScheduleFuture = getScheduledExecutorService().scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        executeScheduledTaskRun(taskToBeScheduled);
                    }
                }, initialDelay, period, timeUnit);
        // Setting the manager first gives getId its "typeName::" prefix, and stopSchedule and
        // handleTaskFail look up the schedule under that same prefixed key.
        taskToBeScheduled.setExecutingManager(this);
        runningSchedules.put(taskToBeScheduled.getId(), tScheduleFuture);
    }

    private void executeScheduledTaskRun(ManagedTask<Void> scheduledTask) {
        try {
            // Each run registers the task in runningTasks again, and its DONE or FAIL notification
            // removes it through processTaskEnd.
            manageExecution(scheduledTask);
            scheduledTask.call();
        } catch(ManagedTaskException e) {
            LOGGER.debug(e.getMessage(), e);
        }

    }

    /**
     *
     * @param schedulTask the scheduled task to stop
     * @return true on success otherwise false
     */
    public boolean stopSchedule(ManagedTask<Void> schedulTask) {
        String id = schedulTask.getId();
        if(runningSchedules.containsKey(id)) {
            // cancel(true) also interrupts a run in progress.
            runningSchedules.get(id).cancel(true);
            runningSchedules.remove(id);
            LOGGER.info("Schedule {} stopped", id);
            return true;
        } else {
            LOGGER.info("Schedule {} could not be stopped because it is not known to this ExecutionManager", id);
            return false;
        }
    }
    
    
    @Override
    public void handleTaskFail(String taskId, String detail) {
        // Runs from notify on FAIL while the task is still in runningTasks; the super call may end
        // the JVM before the schedule is checked.
        super.handleTaskFail(taskId, detail);

        ManagedTask task = runningTasks.get(taskId);
        // The schedule is cancelled only once errorCount has reached cancelCount; tasks started
        // through execute are not in runningSchedules and are left alone.
        if (task.shouldBeCanceled() && taskIsSchedule(task)) {
            LOGGER.error("Error in managed task: {}:{}:{},  schedule of task will be canceled!", getTypeName(), task.getId(), detail);
            stopSchedule(task);
        }
    }

    private boolean taskIsSchedule(ManagedTask<?> task) {
        return runningSchedules.containsKey(task.getId());
    }

    @Override
    void sendRunningInfo() {
        // Same report as the base class, extended by the number of active schedules.
        notifyAll(getTypeName(), ProcedureState.RUNNING, "Tasks: "+runningTasks.size()+" Schedules: "+runningSchedules.size());
    }

    public Map<String, ScheduledFuture<?>> getRunningSchedules() {
        // Returns the live map, not a copy.
        return runningSchedules;
    }

    public ScheduledExecutorService getScheduledExecutorService() {
		// The cast holds because createExecutorService always builds a scheduled executor.
		return (ScheduledExecutorService) getExecutor();
	}

}
