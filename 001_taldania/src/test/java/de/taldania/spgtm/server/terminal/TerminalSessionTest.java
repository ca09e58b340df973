/*
 * Tests 3270 terminal sessions on the shared test server: LU negotiation with a requested name,
 * without one and with a name already in use; the binary cursor address reader; the display and
 * session commands; and the error messages shown on the screen. Each test logs on with its own LU
 * name through logon, which also checks that the screen names USER1.
 */
package de.taldania.spgtm.server.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.taldania.spgtm.mfs.CursorPosition;
import de.taldania.spgtm.server.TestServer;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TerminalSessionTest {

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    private static Tn3270Client logon(String lu) throws Exception {
        Tn3270Client terminal = Tn3270Client.loggedOn(lu, "USER1");
        assertTrue(terminal.text().contains("User:    USER1"), terminal.text());
        return terminal;
    }

    @Test
    void negotiatesWithAndWithoutRequestedLuAndRejectsADuplicate() throws Exception {
        try (Tn3270Client named = Tn3270Client.connect(TestServer.TERMINAL_PORT, "TESTLU01");
                Tn3270Client auto = Tn3270Client.connect(TestServer.TERMINAL_PORT, null)) {
            assertEquals("TESTLU01", named.getLuName());
            assertTrue(named.text().contains("TRX Engine - Login"), named.text());
            assertTrue(named.text().contains("Luname: TESTLU01"), named.text());
            // Without a requested LU the server picks a name of eight hex digits.
            assertTrue(auto.getLuName().matches("[0-9A-F]{8}"), auto.getLuName());
            assertTrue(auto.text().contains("Luname: " + auto.getLuName()), auto.text());

            try (Tn3270Client duplicate = new Tn3270Client(TestServer.TERMINAL_PORT, "TESTLU01")) {
                // The duplicate request for TESTLU01 gets no screen but a reject with reason 1;
                // requestAgain then asks for another LU on the same client and gets its login
                // screen.
                assertNull(duplicate.readScreen());
                assertEquals(1, duplicate.getRejectReason(), "DEVICE-IN-USE");
                String screen = duplicate.requestAgain("TESTLU09");
                assertTrue(screen.contains("Luname: TESTLU09"), screen);
            }
        }
    }

    @Test
    void binaryCursorAddressAbove127IsRead() {
        // The low byte 0x90 is -112 as a signed Java byte; the asserted row 2 and column 65 come
        // only if it is read as 144.
        CursorPosition cursor = CursorPosition.from3270DataStream(ByteBuffer.wrap(new byte[] {0x00, (byte) 0x90}));
        assertEquals(2, cursor.getRow());
        assertEquals(65, cursor.getColumn());
    }

    @Test
    void displayCommandsAnswerOnTheScreen() throws Exception {
        try (Tn3270Client terminal = logon("TESTLU02")) {
            String stat = terminal.command("/DIS STAT");
            assertTrue(stat.contains("SessCount:") && stat.contains("MPSCount:"), stat);
            // The header line of the transaction table is enough to show the command ran.
            assertTrue(terminal.command("/DIS TRAN ALL").contains("TRX      PGM      SPA    CLASS"));
            String sessions = terminal.command("/DIS SESS ALL");
            // The session list line starts with the LU and then the user.
            assertTrue(sessions.matches("(?s).*TESTLU02 +USER1 .*"), sessions);
            assertTrue(terminal.command("/DIS USER USER1").contains("TESTLU02"));
            assertTrue(terminal.command("/DIS FMT").contains("SAMPLEO"));
            assertTrue(terminal.command("/DIS CONV BUSY").contains("Working MPS instances"));
            assertTrue(terminal.command("/DIS MPS").contains("MPS-COUNT"));
            assertTrue(terminal.command("/?").contains("Supported IMS Commands"));
        }
    }

    @Test
    void sessionCommandsFormatsTraceAndClear() throws Exception {
        try (Tn3270Client terminal = logon("TESTLU03")) {
            String format = terminal.command("/FOR SAMPLEO");
            assertTrue(format.contains("SAMPLE TRANSACTION") && format.contains("NAME:"), format);
            // After CLEAR the screen holds nothing but blanks.
            assertEquals("", terminal.clear().trim(), "CLEAR shows the empty start screen");
            assertTrue(terminal.command("/TRACE ON").contains("TRACE IS ON"));
            assertTrue(terminal.command("/TRACE OFF").contains("TRACE IS OFF"));
            assertTrue(terminal.command("/SESS").contains("Luname:  TESTLU03"));
            assertTrue(terminal.command("/SIGN OFF").contains("TRX Engine - Login"));
        }
    }

    @Test
    void errorsShowOnTheScreen() throws Exception {
        try (Tn3270Client terminal = logon("TESTLU04")) {
            assertTrue(terminal.command("/XYZ").contains("unsupported IMS Command: /XYZ"));
            // clear between commands gives an empty screen for the next command typed.
            terminal.clear();
            assertTrue(terminal.command("NOTRAN").contains("unknown destination: NOTRAN"));
            terminal.clear();
            // /KILL naming an unknown LU gets an error message instead of closing any session.
            assertTrue(terminal.command("/KILL NOSUCHLU").contains("LUN NOSUCHLU not found"));
            terminal.clear();
            assertTrue(terminal.command("/DIS TRAN NOTRAN").contains("unknown transaction: NOTRAN"));
        }
    }
}
