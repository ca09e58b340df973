package de.taldania.spgtm.server.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.taldania.spgtm.server.TestServer;
import de.taldania.spgtm.server.mps.Dispatcher;
import de.taldania.spgtm.server.mps.MPSHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An IMS Connect client sends requests to ImsConnectPort: total length, the IRM prefix (LL 80,
 * client id at 24, LTERM at 52, user at 60 and password at 76 of the message), segments
 * LL ZZ TRANCODE data, and the end segment 00 04 00 00.
 */
class IMSSessionTest {

    private static final int PORT = 9999;

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    private static byte[] text(String value, int length) {
        return String.format("%-" + length + "." + length + "s", value).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void send(Socket socket, String... trancodeAndData) throws Exception {
        ByteArrayOutputStream segments = new ByteArrayOutputStream();
        for (int i = 0; i < trancodeAndData.length; i += 2) {
            byte[] data = (String.format("%-8s", trancodeAndData[i]) + trancodeAndData[i + 1]).getBytes(StandardCharsets.ISO_8859_1);
            segments.write(ByteBuffer.allocate(4).putShort((short) (4 + data.length)).putShort((short) 0).array());
            segments.write(data);
        }
        segments.write(new byte[] {0, 4, 0, 0});
        ByteBuffer message = ByteBuffer.allocate(4 + 80 + segments.size());
        message.putInt(message.capacity()).putShort((short) 80);
        message.put(24, text("CLIENT01", 8)).put(52, text("ICLTERM1", 8)).put(60, text("ICUSER", 8)).put(76, text("secret", 8));
        message.position(84);
        message.put(segments.toByteArray());
        new DataOutputStream(socket.getOutputStream()).write(message.array());
    }

    /** Reads one reply: return code, then the data between LL/RC and the *CSMOKY* end segment. */
    private static String reply(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int total = in.readInt();
        byte[] body = new byte[total - 4];
        in.readFully(body);
        ByteBuffer reply = ByteBuffer.wrap(body);
        int ll = reply.getShort();
        int returnCode = reply.getShort();
        String data = new String(body, 4, ll - 4, StandardCharsets.ISO_8859_1);
        assertEquals(ll + 12, body.length);
        assertEquals("*CSMOKY*", new String(body, ll + 4, 8, StandardCharsets.ISO_8859_1));
        assertEquals(12, reply.getShort(ll));
        return returnCode + ":" + data.trim();
    }

    @Test
    void runsTheSampleTransactionAndAnswersErrorsOnTheSameConnection() throws Exception {
        try (Socket socket = TestServer.connect(PORT)) {
            send(socket, "SAMPLE", "WORLD");
            assertEquals("0:SAMPLE  HELLO WORLD", reply(socket));

            send(socket, "NOTRAN", "X");
            assertEquals("1:DFS001 unknown destination NOTRAN", reply(socket));

            send(socket, "SAMPLE", "FIRST", "SAMPLE", "SECOND");
            Set<String> replies = new HashSet<>(Set.of(reply(socket), reply(socket)));
            assertEquals(Set.of("0:SAMPLE  HELLO FIRST", "0:SAMPLE  HELLO SECOND"), replies);
        }
    }

    @Test
    void closedConnectionEndsItsMpsWork() throws Exception {
        int mpsCount = MPSHandler.getInstance().getMPSCount();
        Socket running = TestServer.connect(PORT);
        Socket waiting = TestServer.connect(PORT);
        send(running, "SAMPONE", "SLEEP");
        Thread.sleep(300);
        send(waiting, "SAMPONE", "SLEEP");
        long end = System.currentTimeMillis() + 5000;
        while (Dispatcher.getInstance().getWaitingMsgCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, Dispatcher.getInstance().getWaitingMsgCount());
        assertEquals(1, Dispatcher.getInstance().getBusyCount());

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
        try (Socket socket = TestServer.connect(PORT)) {
            send(socket, "SAMPONE", "AFTER");
            assertEquals("0:SAMPONE HELLO AFTER", reply(socket));
        }
    }
}
