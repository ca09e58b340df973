/*
 * Wraps a subclass's execute in call, which records the start time, names the current thread after
 * the task id and reports STARTING, then DONE, WARN or FAIL to its observers, such as a manager
 * that subscribed in manageExecution. Failures other than ManagedWarnException raise errorCount,
 * and the managers compare it with cancelCount and stopAppCount to skip the task or end the
 * application. asRestartableServiceRunnable adapts call for executeService by turning a failure
 * into a ServiceFailedException that carries the task id.
 */
package de.taldania.pd.common.multithreading;

import de.taldania.pd.common.observer.ApplicationObserver;
import de.taldania.pd.common.observer.ApplicationStateSubject;
import de.taldania.pd.common.observer.ProcedureState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ManagedTask<R> extends ApplicationStateSubject implements Callable<R> {

    /**
     * Notification details are cut to at most this many characters.
     */
    private static final int OBSERVER_MESSAGE_MAX_LENGTH = 150;
    private static final Logger LOGGER = LoggerFactory.getLogger(ManagedTask.class);

    /**
     * Counts failures since creation or the last resetErrorCounter; warnings are not counted.
     */
    private int errorCount = 0;
    /**
     * Thresholds compared with errorCount; any value of 0 or below, like the default -1, turns the
     * check off.
     */
    int cancelCount = -1;
    int stopAppCount = -1;

    /**
     * Milliseconds at the start of the latest call; the manager subtracts this from its clock to
     * get durations.
     */
    private long executionStartTime;

    /**
     * Set by a manager before it registers the task, and it changes what getId returns.
     */
    private ExecutionManager executingManager;

    public ManagedTask() {
		super(new ArrayList<ApplicationObserver>());
	}

	public ManagedTask(List<ApplicationObserver> observers) {
		super(observers);
	}

	@Override
	public R call() throws ManagedTaskException {
		try {
			setExecutionStartTime(System.currentTimeMillis());
			// The thread is renamed "Idle" only after success; on failure it keeps the task id as
			// its name.
			Thread.currentThread().setName(this.getId());
			notifyAll(ProcedureState.STARTING, getName());
			R result = execute();
			notifyAll(ProcedureState.DONE, "");
            Thread.currentThread().setName("Idle");
            return result;
		} catch (ManagedWarnException warnE) {
            LOGGER.error(warnE.getMessage(), warnE);
            // Newlines become spaces so the detail stays on one line; a warning reaches observers
            // as WARN and leaves errorCount unchanged.
            notifyAll(ProcedureState.WARN, cutMsg(warnE.getMessage().replace("\n", " ").replace("\r", " ")));
			throw warnE;
		} catch (Exception e) {
			throw handleError(e);
		}
	}

    private ManagedTaskException handleError(Exception e) {
        // Logs once, on the failure that raises errorCount to cancelCount: with cancelCount 3 that
        // is the third failure, when errorCount is still 2 here. With cancelCount -1 this never
        // matches.
        if(errorCount == cancelCount-1) {
            LOGGER.error("Task reached skip count and will not be executed again until cancelCount is increased {}", this);
        }

        errorCount++;

        LOGGER.warn("Error count: errors={}", errorCount);
        LOGGER.error(e.getMessage(), e);

        // The exception is returned to call, which throws it after observers have received FAIL.
        ManagedTaskException me = ManagedTaskException.fromCause(e);
        notifyAll(ProcedureState.FAIL, cutMsg(me.getCauseMessage().replace("\n", " ").replace("\r", " ")));

        return me;
    }

    public void cancelAfterFails(int errors) {
        this.cancelCount = errors;
    }

    /**
     * Return true if {@link #cancelCount} is set > 0 and  errorCount >= cancelCount
     *
     * @return  whether this task should be executed depending on the task error count
     */
    public boolean shouldBeCanceled() {
        return cancelCount > 0 && errorCount >= cancelCount;
    }

    /**
     * True when one more failure would cancel the task: with cancelCount 3 and errorCount 2, the
     * next failure reaches 3.
     */
    public boolean shouldBeCanceledIfExceptionOccurs() {
        return ((cancelCount > 0) && (errorCount + 1 >= cancelCount) );
    }

    
    public String getCurrentErrorStatus() {
        // For cancelCount 3, stopAppCount -1 and two errors this gives "Cc 3 Sc -1 Ec 2".
        return String.format("Cc %d Sc %d Ec %d", cancelCount, stopAppCount,  errorCount);
    }

    public void resetErrorCounter() {
        errorCount = 0;
    }

    public void stopAppAfterFails(int errors) {
        this.stopAppCount = errors;
    }
    
    boolean shouldAppBeStopped() {
        return stopAppCount > 0 && errorCount >= stopAppCount;
    }
    
    private static String cutMsg(String msg) {
        return StringUtils.left(msg, OBSERVER_MESSAGE_MAX_LENGTH);
    }

    public abstract R execute() throws ManagedTaskException;

    public abstract void stop();

    public abstract String getName();

    public String getId() {
        ExecutionManager executionManager = getExecutingManager();
        // The hash code keeps ids of two instances with the same name apart; once a manager is set
        // the id becomes typeName::name_hash, so ids used as keys must be taken after
        // setExecutingManager.
        String res = getName()+"_"+this.hashCode();
        if( executionManager != null) {
            res = executionManager.getTypeName() + "::" + res;
        }
        return res;
    }

    protected void notifyAll(ProcedureState state, String detail) {
        notifyAll(getId(), state, detail);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE).append(getId()).toString();
    }

    long getExecutionStartTime() {
        return executionStartTime;
    }

    private void setExecutionStartTime(long executionStartTime) {
        this.executionStartTime = executionStartTime;
    }

    Runnable asRestartableServiceRunnable() {
        return new Runnable() {
            @Override
        public void run() {
                try {
                    call();
                } catch (ManagedTaskException e) {
                    // An unchecked ServiceFailedException can leave run and reach the pool
                    // thread's uncaught-exception handler, which restarts the service by this id.
                    throw new ServiceFailedException(getId(), e);
                }
            }
        };
    }


    public ExecutionManager getExecutingManager() {
        return executingManager;
    }

    public void setExecutingManager(ExecutionManager executingManager) {
        this.executingManager = executingManager;
    }
}
