package de.taldania.pd.common.exec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the command line as a local process through commons-exec.
 */
public class LocalCommandProcessTask extends AbstractCommandProcessTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCommandProcessTask.class);

    /**
     * Hooking up the process watch dog
     */
    private ExecuteWatchdog executeWatchdog;

    /**
     * The return codes that are acceptable
     */
    private int[] okReturnCodes = {0};

    /**
     * Constructor
     * 
     * @param commandLine
     *            The command line to execute
     * @param timeout
     *            The timeout in milliseconds
     * @param expectedRunningTime
     *            Will be used for stats / monitoring only, that's why seconds are good enough
     * @param output
     *            The output stream where all output goes to
     */
    public LocalCommandProcessTask(CommandLine commandLine, long timeout, int expectedRunningTime,
            ByteArrayOutputStream output) {

        super(commandLine, timeout, expectedRunningTime, output);
    }

    /**
     * Actually executes the command line
     *
     * @return The exit code
     * @throws java.io.IOException
     *             Execution failed
     */
    @Override
    protected int executeCommand() throws IOException {
        long startTime = System.currentTimeMillis();
        long runTime = 0;

        DefaultExecutor executor = new DefaultExecutor();
        // Exit values outside this list make execute throw ExecuteException, which the base class
        // turns into a failure.
        executor.setExitValues(okReturnCodes);

        // Kills the child process if the JVM shuts down while it runs.
        executor.setProcessDestroyer(new ShutdownHookProcessDestroyer());
        // A new watchdog per run, in milliseconds. It is kept in the field so isKilledByWatchDog
        // can read it after execute fails.
        ExecuteWatchdog watchDog = new ExecuteWatchdog(timeout);
        executeWatchdog = watchDog;
        executor.setWatchdog(watchDog);
        // Both stdout and stderr go into the same output buffer.
        executor.setStreamHandler(new PumpStreamHandler(output));

        int returnValue = -1;
        try {
            returnValue = executor.execute(commandLine);

        } catch (IOException e) {
            runTime = System.currentTimeMillis() - startTime;
            // returnValue is still -1 here. expectedRunningTime is in seconds and is converted to
            // ms for comparison with the run time.
            LOGGER.warn("Locally executing command [t:" + runTime + "ms exp:" +
                    TimeUnit.SECONDS.toMillis(expectedRunningTime) + "ms tout:" + timeout + "ms retcode:" +
                    returnValue + "] COMMANDLINE=" + commandLine.toString() +
                    " MESSAGE=" + e.getMessage().replace("\n", " ").replace("\r", " "));
            throw e;
        }
        runTime = System.currentTimeMillis() - startTime;
        LOGGER.debug("Locally executing command [t:" + runTime + "ms exp:" +
                TimeUnit.SECONDS.toMillis(expectedRunningTime) + "ms tout:" + timeout + "ms retcode:" +
                returnValue + "] COMMANDLINE=" + commandLine.toString());

        return returnValue;
    }

    /**
     * Checks if the process was killed by the watch dog
     *
     * @return true if the watch dog killed the process
     */
    @Override
    protected boolean isKilledByWatchDog() {
        // False before the first run, since no watchdog exists yet.
        return (executeWatchdog != null) && executeWatchdog.killedProcess();
    }

    /**
     * Creates a name, so that the task can appear as some sort of a sensible name in the config view of the PD.
     * 
     * @return the task name
     */
    @Override
    public String getName() {
        return "Local-Command-Task";
    }

    /**
     * This can add further return codes to the success-return code of 0
     * 
     * @param okReturnCodes
     *            additional return codes that count as success
     */
    public void setReturnCodes(int[] okReturnCodes) {
        // Codes are appended, so 0 stays accepted and repeated calls accumulate. Only calls made
        // before executeCommand take effect.
        this.okReturnCodes = ArrayUtils.addAll(this.okReturnCodes, okReturnCodes);
    }
}
