package de.taldania.spgtm.server.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * An IMS Connect client for the tests: a request is the total length, the IRM prefix (LL 80,
 * client id at 24, LTERM at 52, user at 60 and password at 76 of the message), segments
 * LL ZZ TRANCODE data, and the end segment 00 04 00 00.
 */
public final class ImsConnectClient {

    public static final int PORT = 9999;

    private ImsConnectClient() {
    }

    private static byte[] text(String value, int length) {
        return String.format("%-" + length + "." + length + "s", value).getBytes(StandardCharsets.ISO_8859_1);
    }

    public static void send(Socket socket, String user, String password, String... trancodeAndData) throws Exception {
        ByteArrayOutputStream segments = new ByteArrayOutputStream();
        for (int i = 0; i < trancodeAndData.length; i += 2) {
            byte[] data = (String.format("%-8s", trancodeAndData[i]) + trancodeAndData[i + 1]).getBytes(StandardCharsets.ISO_8859_1);
            segments.write(ByteBuffer.allocate(4).putShort((short) (4 + data.length)).putShort((short) 0).array());
            segments.write(data);
        }
        segments.write(new byte[] {0, 4, 0, 0});
        ByteBuffer message = ByteBuffer.allocate(4 + 80 + segments.size());
        message.putInt(message.capacity()).putShort((short) 80);
        message.put(24, text("CLIENT01", 8)).put(52, text("ICLTERM1", 8)).put(60, text(user, 8)).put(76, text(password, 8));
        message.position(84);
        message.put(segments.toByteArray());
        new DataOutputStream(socket.getOutputStream()).write(message.array());
    }

    /** Reads one reply: return code, then the data between LL/RC and the *CSMOKY* end segment. */
    public static String reply(Socket socket) throws Exception {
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
}
