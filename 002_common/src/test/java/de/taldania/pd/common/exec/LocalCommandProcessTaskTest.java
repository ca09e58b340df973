/*
 * Runs real shell commands through LocalCommandProcessTask, each wrapped in sh -c with an
 * in-memory output stream. The tests check that an accepted exit code yields the captured output,
 * that any other exit code fails with an ExecuteException holding code and output, and that an
 * overrun timeout ends the command early.
 */
package de.taldania.pd.common.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.taldania.pd.common.multithreading.ManagedTaskException;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeoutException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.ExecuteException;
import org.junit.jupiter.api.Test;

class LocalCommandProcessTaskTest {

    private static LocalCommandProcessTask shell(String script, long timeout) {
        // Passing false stops commons-exec from quoting the script, so sh gets it as a single
        // argument exactly as written.
        CommandLine line = new CommandLine("sh").addArgument("-c").addArgument(script, false);
        return new LocalCommandProcessTask(line, timeout, 1, new ByteArrayOutputStream());
    }

    @Test
    void returnsOutputAndAcceptedReturnCode() throws Exception {
        LocalCommandProcessTask task = shell("echo hello; exit 3", 10000);
        // Exit code 3 passes only because it is listed here; the next test shows an unlisted code
        // failing.
        task.setReturnCodes(new int[] {3});
        CommandResult result = task.execute();
        assertEquals(3, result.getReturnCode());
        assertEquals("hello", result.getOutput().trim());
    }

    @Test
    void unexpectedReturnCodeCarriesTheOutput() {
        ManagedTaskException e = assertThrows(ManagedTaskException.class, () -> shell("echo broken; exit 2", 10000).execute());
        ExecuteException cause = (ExecuteException) e.getCause();
        assertEquals(2, cause.getExitValue());
        assertTrue(cause.getMessage().contains("broken"));
    }

    @Test
    void timeoutKillsTheCommand() {
        long start = System.currentTimeMillis();
        // With exec, sleep replaces the shell itself, so ending the launched process ends the
        // sleep; the 5000 ms bound shows the task stopped long before the 10 s sleep.
        ManagedTaskException e = assertThrows(ManagedTaskException.class, () -> shell("exec sleep 10", 300).execute());
        assertTrue(e.getCause() instanceof TimeoutException, String.valueOf(e.getCause()));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
