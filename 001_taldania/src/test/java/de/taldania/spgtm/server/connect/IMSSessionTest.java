/*
 * Sends IMS Connect requests built by ImsConnectClient to the shared test server's port. One test
 * sends a good, an unknown and a two-transaction request over a single socket; the other leaves
 * one SAMPONE call running and one queued, closes both sockets and checks that the dispatcher
 * drains and the MPS pool returns to its earlier size.
 */
package de.taldania.spgtm.server.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.taldania.spgtm.server.TestServer;
import de.taldania.spgtm.server.mps.Dispatcher;
import de.taldania.spgtm.server.mps.MPSHandler;

import static de.taldania.spgtm.server.connect.ImsConnectClient.reply;
import static de.taldania.spgtm.server.connect.ImsConnectClient.send;

import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * IMS Connect clients run transactions on ImsConnectPort.
 */
class IMSSessionTest {

    private static final int PORT = ImsConnectClient.PORT;

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    @Test
    void runsTheSampleTransactionAndAnswersErrorsOnTheSameConnection() throws Exception {
        try (Socket socket = TestServer.connect(PORT)) {
            send(socket, "ICUSER", "secret", "SAMPLE", "WORLD");
            // reply gives the return code, a colon and the trimmed data; 0 marks a transaction
            // that answered normally.
            assertEquals("0:SAMPLE  HELLO WORLD", reply(socket));

            send(socket, "ICUSER", "secret", "NOTRAN", "X");
            // The unknown trancode answers with return code 1, and the connection stays usable for
            // the next request.
            assertEquals("1:DFS001 unknown destination NOTRAN", reply(socket));

            send(socket, "ICUSER", "secret", "SAMPLE", "FIRST", "SAMPLE", "SECOND");
            // The two replies may arrive in either order, so they are compared as a set.
            Set<String> replies = new HashSet<>(Set.of(reply(socket), reply(socket)));
            assertEquals(Set.of("0:SAMPLE  HELLO FIRST", "0:SAMPLE  HELLO SECOND"), replies);
        }
    }

    @Test
    void closedConnectionEndsItsMpsWork() throws Exception {
        // Baseline for the pool check at the end of the test.
        int mpsCount = MPSHandler.getInstance().getMPSCount();
        Socket running = TestServer.connect(PORT);
        Socket waiting = TestServer.connect(PORT);
        send(running, "ICUSER", "secret", "SAMPONE", "SLEEP");
        // The pause lets the first SLEEP take an MPS before the second arrives, so the asserts
        // below can expect one waiting message and one busy MPS.
        Thread.sleep(300);
        send(waiting, "ICUSER", "secret", "SAMPONE", "SLEEP");
        long end = System.currentTimeMillis() + 5000;
        while (Dispatcher.getInstance().getWaitingMsgCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, Dispatcher.getInstance().getWaitingMsgCount());
        assertEquals(1, Dispatcher.getInstance().getBusyCount());

        // Closing the sockets must drop the queued message and end the running call within the one
        // second polled below.
        waiting.close();
        running.close();
        end = System.currentTimeMillis() + 1000;
        while ((Dispatcher.getInstance().getWaitingMsgCount() > 0 || Dispatcher.getInstance().getBusyCount() > 0)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0, Dispatcher.getInstance().getWaitingMsgCount());
        assertEquals(0, Dispatcher.getInstance().getBusyCount());

        Thread.sleep(2500);
        assertEquals(mpsCount, MPSHandler.getInstance().getMPSCount());
        assertEquals(mpsCount, Dispatcher.getInstance().getIdleCount());
        // The port still serves SAMPONE after the two connections were cut.
        try (Socket socket = TestServer.connect(PORT)) {
            send(socket, "ICUSER", "secret", "SAMPONE", "AFTER");
            assertEquals("0:SAMPONE HELLO AFTER", reply(socket));
        }
    }
}
