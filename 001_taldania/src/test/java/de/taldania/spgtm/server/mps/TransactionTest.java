/*
 * Runs the sample programs from 3270 terminals against the shared test server, each test on its
 * own LU name so sessions and samplelog rows do not mix. Checks cover screen answers, the
 * transaction and IMS log files, forwarding by CHNG, ISRT and PURG, ROLB and ROLL, a
 * conversation's SPA across sessions, class limits, the SAMPINIT init transaction from
 * TestServer's settings and a start transaction after logon.
 */
package de.taldania.spgtm.server.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.taldania.spgtm.admin.ConfigData;
import de.taldania.spgtm.admin.ConfigurationHandler;
import de.taldania.spgtm.monitoring.TrxStatistics;
import de.taldania.spgtm.monitoring.WorkloadMonitor;
import de.taldania.spgtm.server.TestServer;
import de.taldania.spgtm.server.terminal.Tn3270Client;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Transactions typed on a terminal run the README example's program SAMPLE through the MPS
 * sessions and the runtime stand-in.
 */
class TransactionTest {

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    /**
     * Ordered by text so the list comparison does not depend on insert order.
     */
    private static List<String> samplelog(String terminal) throws Exception {
        return TestServer.rows("select text from speedgtm.samplelog where terminal = ? order by text", terminal);
    }

    /**
     * Joins every log file in dir, skipping .lck lock files; the files come in whatever order the
     * directory stream gives.
     */
    private static String logs(String dir) throws Exception {
        StringBuilder text = new StringBuilder();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(dir))) {
            for (Path file : files) {
                if (!file.toString().endsWith(".lck")) {
                    text.append(Files.readString(file));
                }
            }
        }
        return text.toString();
    }

    @Test
    void sampleTransactionAnswersWithItsOutputScreenAndIsLogged() throws Exception {
        try (Tn3270Client terminal = Tn3270Client.loggedOn("TESTTX01", "TXUSER")) {
            // The first SAMPLE screen answers HELLO with no name yet.
            String screen = terminal.command("SAMPLE");
            assertTrue(screen.contains("TRANSACTION:      SAMPLE") && screen.contains("ANSWER:           HELLO "), screen);
            screen = terminal.type("WORLD").enter();
            assertTrue(screen.contains("ANSWER:           HELLO WORLD"), screen);
            // The input field is erased before NEXT is typed, so its earlier content is not sent
            // along.
            screen = terminal.eraseField().type("NEXT").enter();
            assertTrue(screen.contains("ANSWER:           GN QD"), screen);
        }
        ConfigurationHandler settings = ConfigurationHandler.getInstance();
        String trxLog = logs(settings.getTrxLogDir());
        assertTrue(trxLog.contains("start: SAMPLE in order of terminal TESTTX01"), trxLog);
        assertTrue(trxLog.contains("stop: SAMPLE in order of terminal TESTTX01"), trxLog);
        String imsLog = logs(settings.getImsLogDir());
        // An O record for SAMPLE with user, terminal and format SAMPFMT carrying HELLO WORLD; it
        // exists because TestServer turns ImsLogEnabled on.
        assertTrue(imsLog.matches("(?s).*;O;\\d+;SAMPLE;TXUSER;TESTTX01;TESTTX01;SAMPFMT;.*HELLO WORLD.*"), imsLog);
    }

    @Test
    void chngIsrtAndPurgForwardToTheSecondTransactionAtOnce() throws Exception {
        try (Tn3270Client terminal = Tn3270Client.loggedOn("TESTTX02", "TXUSER")) {
            terminal.command("SAMPLE");
            long start = System.currentTimeMillis();
            String screen = terminal.type("FORWARD").enter();
            long took = System.currentTimeMillis() - start;
            assertTrue(screen.contains("ANSWER:           HELLO FORWARDED BY SAMPLE"), screen);
            assertTrue(took < 2500, "answered after " + took + " ms, before SAMPLE ended");
        }
        String imsLog = logs(ConfigurationHandler.getInstance().getImsLogDir());
        assertTrue(imsLog.matches("(?s).*;I;\\d+;SAMPFWD;TXUSER;TESTTX02;TESTTX02;SAMPFMT;SAMPFWD +FORWARDED BY SAMPLE.*"), imsLog);
    }

    @Test
    void rolbRollsBackAndRollEndsTheTransactionWithoutCommit() throws Exception {
        try (Tn3270Client terminal = Tn3270Client.loggedOn("TESTTX03", "TXUSER")) {
            terminal.command("SAMPLE");
            assertTrue(terminal.type("ROLB").enter().contains("ANSWER:           ROLLED BACK"));
            // After ROLB only the ROLB-2 row remains for this terminal.
            assertEquals(List.of("ROLB-2"), samplelog("TESTTX03"));

            String screen = terminal.eraseField().type("ROLL").enter();
            assertTrue(screen.contains("Error executing transaction SAMPLE with program SAMPLE"), screen);
            // ROLL ends with the error screen and adds no row, so the table still holds only
            // ROLB-2.
            assertEquals(List.of("ROLB-2"), samplelog("TESTTX03"));
        }
    }

    @Test
    void conversationKeepsItsSpaUntilANewTerminalSession() throws Exception {
        try (Tn3270Client terminal = Tn3270Client.loggedOn("TESTCV01", "TXUSER")) {
            assertTrue(terminal.command("SAMPCONV").contains("ANSWER:           CALL 1 "));
            assertTrue(terminal.enter().contains("ANSWER:           CALL 2 "));
            assertTrue(terminal.enter().contains("ANSWER:           CALL 3 "));
        }
        // A new session on the same LU starts the conversation again at CALL 1.
        try (Tn3270Client terminal = Tn3270Client.loggedOn("TESTCV01", "TXUSER")) {
            String screen = terminal.command("SAMPCONV");
            assertTrue(screen.contains("ANSWER:           CALL 1 "), screen);
            screen = terminal.eraseField().type("END").enter();
            // END makes SAMPCONV answer CALL 2 END with the SAMPLE transaction shown.
            assertTrue(screen.contains("CALL 2 END") && screen.contains("TRANSACTION:      SAMPLE "), screen);
        }
    }

    @Test
    void classLimitsBlockQueueOrRun() throws Exception {
        try (Tn3270Client first = Tn3270Client.loggedOn("TESTTX05", "TXUSER"); Tn3270Client second = Tn3270Client.loggedOn("TESTTX06", "TXUSER")) {
            // SAMPBLK is refused at once because its class 9 has no MPS.
            assertTrue(first.command("SAMPBLK").contains("no mps available for class 9"));
            first.clear();

            first.command("SAMPONE");
            second.command("SAMPONE");
            long start = System.currentTimeMillis();
            // submit sends without waiting for the screen, so both calls are in flight before
            // either answer is read.
            first.type("SLEEP").submit();
            second.type("SLEEP").submit();
            assertTrue(first.readScreen().contains("SLEPT"));
            assertTrue(second.readScreen().contains("SLEPT"));
            long took = System.currentTimeMillis() - start;
            // The total reaches 3800 ms only if the second call waited for the first, as class 2
            // runs one call at a time.
            assertTrue(took >= 3800, "class 2 runs one at a time, both took " + took + " ms");
        }
    }

    @Test
    void initTransactionRanAtStartAndReadItsMessage() throws Exception {
        TrxStatistics init = null;
        long end = System.currentTimeMillis() + 10000;
        // Polls the workload statistics for up to ten seconds until SAMPINIT shows an execution.
        while (init == null && System.currentTimeMillis() < end) {
            for (TrxStatistics statistics : WorkloadMonitor.getInstance().getTrxStatistics()) {
                if (statistics.getName().equals("SAMPINIT") && statistics.getExecuted() > 0) {
                    init = statistics;
                }
            }
            Thread.sleep(100);
        }
        assertTrue(init != null, "SAMPINIT ran");
        assertEquals(0, init.getAborted());
    }

    @Test
    void startTransactionRunsAfterLogon() throws Exception {
        ConfigData settings = ConfigurationHandler.getInstance().getConfigData();
        // The setting is shared by the whole server, so finally resets it to null before other
        // tests log on.
        settings.setStartTrx("SAMPLE");
        try (Tn3270Client terminal = Tn3270Client.connect(TestServer.TERMINAL_PORT, "TESTTX07")) {
            String screen = terminal.logon("TXUSER", "secret");
            assertTrue(screen.contains("ANSWER:           HELLO "), screen);
        } finally {
            settings.setStartTrx(null);
        }
    }
}
