/*
 * Provides an ExecutionManager whose pool is a ScalableThreadPoolExecutor sized by a core and a
 * maximum thread count, which come either from constructor arguments or from configuration keys.
 * The sizes are assigned after the super constructor returns and are read only when getExecutor
 * first calls createExecutorService, so the lazy creation of the executor is what makes them
 * visible there. If building that executor throws, an unbounded cached pool is used instead.
 */
package de.taldania.pd.common.multithreading;

import de.taldania.pd.common.configuration.ConfigurationService;
import de.taldania.pd.common.observer.ApplicationObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionManagerScaled extends ExecutionManager {

    /**
     * Logs under ExecutionManager's logger, so this class's messages appear under the base class
     * name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutionManager.class);

    /**
     * Passed to the pool as the keep-alive of idle threads, in seconds.
     */
    private static final long THREAD_KEEP_ALIVE_TIME = 60L;

    /**
     * Configuration keys read by the constructors that take a ConfigurationService.
     */
    public static final String MAXIMUM_POOL_SIZE = "multithreading.maximumPoolSize";
    public static final String CORE_POOL_SIZE = "multithreading.corePoolSize";

    private int maximumPoolSize;
    private int corePoolSize;

    public ExecutionManagerScaled(String typeName, int maximumPoolSize, int corePoolSize) {
        // Uses a 5-second shutdown wait and no observers.
        this(typeName, new ArrayList<ApplicationObserver>(), maximumPoolSize, corePoolSize, 5);
    }

    public ExecutionManagerScaled(String typeName, List<ApplicationObserver> observer, int maximumPoolSize, int corePoolSize, int awaitTerminationSec) {
        super(typeName, observer);
        this.maximumPoolSize = maximumPoolSize;
        this.corePoolSize = corePoolSize;
        setAwaitTerminationSec(awaitTerminationSec);
    }

    public ExecutionManagerScaled(String typeName, int maximumPoolSize, int corePoolSize,
            int awaitTerminationSec) {
        this(typeName, new ArrayList<ApplicationObserver>(), maximumPoolSize, corePoolSize,
                awaitTerminationSec);
    }

    public ExecutionManagerScaled(String typeName, ConfigurationService configurationService, List<ApplicationObserver> observer) {
        super(typeName, observer);
        this.maximumPoolSize = configurationService.getInt(MAXIMUM_POOL_SIZE);
        this.corePoolSize = configurationService.getInt(CORE_POOL_SIZE);
        setAwaitTerminationSec(configurationService.getInt(AWAIT_TERMINATION_TIMEOUT_SEC_KEY));

    }

    public ExecutionManagerScaled(String typeName, ConfigurationService configurationService) {
        this(typeName, configurationService, new ArrayList<ApplicationObserver>());
    }

    @Override
    ExecutorService createExecutorService(String typeName) {
        try {
            LOGGER.debug("Creating new scalable exeuction manager named: {}, corePoolSize: {}, maximumPoolSize: {}", typeName, corePoolSize, maximumPoolSize );
            return  new ScalableThreadPoolExecutor(corePoolSize, maximumPoolSize, THREAD_KEEP_ALIVE_TIME, TimeUnit.SECONDS, createThreadFactory(typeName));
        } catch (Exception e ) {
            // The fallback ignores corePoolSize and maximumPoolSize but keeps the named threads
            // with the restart handler.
            LOGGER.debug("Cannot create new scalable execution manager named {}. Cached thread pool will be used", typeName, e);
            return Executors.newCachedThreadPool(createThreadFactory(typeName));
        }
    }

}
