/*
 * Provides an ExecutionManager backed by an unbounded cached thread pool whose threads come from
 * the base class factory, so services still restart when they fail. The constructors that take a
 * ConfigurationService read the shutdown wait from it, while the others keep the default of 5
 * seconds.
 */
package de.taldania.pd.common.multithreading;

import de.taldania.pd.common.configuration.ConfigurationService;
import de.taldania.pd.common.observer.ApplicationObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutionManagerCached extends ExecutionManager {

    public ExecutionManagerCached(String typeName) {
        super(typeName);
    }

    public ExecutionManagerCached(String typeName, List<ApplicationObserver> observer) {
        super(typeName, observer);
    }

    public ExecutionManagerCached(String typeName, ConfigurationService configurationService) {
        super(typeName, new ArrayList<ApplicationObserver>());
        setAwaitTerminationSec(configurationService.getInt(AWAIT_TERMINATION_TIMEOUT_SEC_KEY));
    }

    public ExecutionManagerCached(String typeName, ConfigurationService configurationService, List<ApplicationObserver> observer) {
        super(typeName, observer);
        setAwaitTerminationSec(configurationService.getInt(AWAIT_TERMINATION_TIMEOUT_SEC_KEY));
    }

    @Override
    ExecutorService createExecutorService(String typeName) {
        // Idle threads are reused, and new ones are created as needed with no upper limit.
        return Executors.newCachedThreadPool(createThreadFactory(typeName));
    }
}
