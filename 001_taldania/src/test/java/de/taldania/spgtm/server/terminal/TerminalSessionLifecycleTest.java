/*
 * Tests the terminal session life cycle against the shared server: one admin terminal kills
 * another, then logs off, logs on and recalls; a format file moved into the MFS folder shows up in
 * /DIS FMT without a restart; and an idle session is closed by the server after a shortened
 * timeout.
 */
package de.taldania.spgtm.server.terminal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.taldania.spgtm.admin.ConfigData;
import de.taldania.spgtm.admin.ConfigurationHandler;
import de.taldania.spgtm.server.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TerminalSessionLifecycleTest {

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    @Test
    void killLogoffRecallAndDemoFormat() throws Exception {
        try (Tn3270Client victim = Tn3270Client.loggedOn("TESTLU11", "USER2"); Tn3270Client admin = Tn3270Client.loggedOn("TESTLU12", "USER2")) {
            admin.command("/KILL TESTLU11");
            assertTrue(victim.isClosedByServer());
            // The killed LU is gone from the session list.
            assertFalse(admin.command("/DIS SESS ALL").contains("TESTLU11"));
            admin.clear();

            String demo = admin.command("/FOR SAMPLEO DEMO");
            // DEMO fills the format's fields with X placeholders instead of data.
            assertTrue(demo.contains("TRANSACTION:      XXXXXXXX ") && demo.contains("NAME:             XXXXXXXXXXXXXXXXXXXX "), demo);
            admin.clear();
            assertTrue(admin.command("/LOGOFF").contains("TRX Engine - Login"));
            admin.logon("USER2", "secret");
            // /RCL right after a fresh logon shows the login screen.
            assertTrue(admin.command("/RCL").contains("TRX Engine - Login"));
        }
    }

    @Test
    void mfsSourceMovedIntoMfsPathIsListedWithoutRestart() throws Exception {
        Path hot = TestServer.MFS.resolve("HOT.mfs");
        // Written next to the folder first and then moved in, so the folder never holds a
        // half-written HOT.mfs; the names are replaced so its formats do not clash with SAMPLE's.
        Path written = Files.writeString(TestServer.MFS.resolveSibling("HOT.mfs"), Files.readString(Paths.get("mfs", "SAMPLE.mfs"))
                .replace("SAMPFMT", "HOTFMT").replace("SAMPLEO", "HOTOUT").replace("SAMPLEI", "HOTIN"));
        Files.move(written, hot, StandardCopyOption.REPLACE_EXISTING);
        try (Tn3270Client terminal = Tn3270Client.loggedOn("TESTLU14", "USER2")) {
            long end = System.currentTimeMillis() + 20000;
            String formats = terminal.command("/DIS FMT");
            // Polls /DIS FMT every half second for up to twenty seconds, clearing the screen
            // before each new command.
            while (!formats.contains("HOTOUT") && System.currentTimeMillis() < end) {
                Thread.sleep(500);
                terminal.clear();
                formats = terminal.command("/DIS FMT");
            }
            assertTrue(formats.contains("HOTOUT"), formats);
        } finally {
            // Deletes the copied format file whatever the outcome of the check.
            Files.delete(hot);
        }
    }

    @Test
    void idleTerminalIsClosedAfterSessionTimeout() throws Exception {
        ConfigData settings = ConfigurationHandler.getInstance().getConfigData();
        int timeout = settings.getSessionTimeout();
        // The shared setting is lowered for this session and restored in finally; the check
        // expects the close 55 to 80 seconds after logon.
        settings.setSessionTimeout(1);
        try (Tn3270Client terminal = Tn3270Client.loggedOn("TESTLU15", "USER2")) {
            long start = System.currentTimeMillis();
            assertTrue(terminal.isClosedByServer());
            long idle = System.currentTimeMillis() - start;
            assertTrue(idle >= 55000 && idle < 80000, "closed after " + idle + " ms");
        } finally {
            settings.setSessionTimeout(timeout);
        }
    }
}
