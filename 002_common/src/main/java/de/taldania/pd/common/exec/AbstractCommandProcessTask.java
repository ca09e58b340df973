package de.taldania.pd.common.exec;

import de.taldania.pd.common.multithreading.ManagedTask;
import de.taldania.pd.common.multithreading.ManagedTaskException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.TimeoutException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.io.IOUtils;

/**
 * Runs a command as a ManagedTask. Subclasses execute it and report watchdog kills. The output
 * buffer is closed after every run.
 */
public abstract class AbstractCommandProcessTask extends ManagedTask<CommandResult> {

    /**
     * Return code informing that the watchdog has killed the process
     */
    protected static final int WATCH_DOG_KILL_EXIT_CODE = -999;

    /**
     * The command that was used to create this task
     */
    public final org.apache.commons.exec.CommandLine commandLine;

    /**
     * Timeout in ms
     */
    protected final long timeout;

    /**
     * Output stream containing the redirected output
     */
    protected final ByteArrayOutputStream output;

    /**
     * Used for monitoring and statistics
     */
    public final int expectedRunningTime;

    /**
     * @param commandLine
     *            command line
     * @param timeout
     *            time out for executing the command line
     * @param expectedRunningTime
     *            for monitoring & statistics only
     * @param output
     *            output stream over which the result of {@link #execute()} will be created
     */
    protected AbstractCommandProcessTask(CommandLine commandLine, long timeout, int expectedRunningTime,
            ByteArrayOutputStream output) {
        this.commandLine = commandLine;
        this.timeout = timeout;
        this.expectedRunningTime = expectedRunningTime;
        this.output = output;
    }

    /**
     * Checks if the watch dog has killed the process.
     *
     * @return true if the watch dog killed the process or false if not.
     */
    protected abstract boolean isKilledByWatchDog();

    /**
     * Executes the command
     *
     * @return exit code
     * @throws IOException
     *             communication to process failed
     */
    protected abstract int executeCommand() throws IOException, SQLException;

    @Override
    public CommandResult execute() throws ManagedTaskException {
        int exitValue = -1;

        try {
            exitValue = executeCommand();
        } catch (ExecuteException e) {
            // a watchdog kill is reported as a timeout instead of the ExecuteException
            checkWatchDogKill();

            // The new ExecuteException carries the captured output as its message and keeps the
            // exit value, so callers see what the command printed.
            throw ManagedTaskException
                    .fromCause(new ExecuteException(output.toString(), e.getExitValue()));
        } catch (IOException | SQLException e) {
            // IOException and SQLException from the subclass are passed on as the cause of a
            // ManagedTaskException.
            throw ManagedTaskException.fromCause(e);
        } finally {
            // Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray below
            // still returns the output.
            IOUtils.closeQuietly(output);
        }

        return new CommandResult(exitValue, output.toByteArray());
    }

    @Override
    public void stop() {
        // stopping a running command is not supported
    }

    private void checkWatchDogKill() throws ManagedTaskException {
        if (isKilledByWatchDog()) {
            throw ManagedTaskException.fromCause(new TimeoutException(
                    "Command execution terminated due to timeout, " + "command = "
                            + commandLine.toString() + " timeout = " + timeout));
        }
    }
}
