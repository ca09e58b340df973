import com.heirloomcomputing.ecs.exec.Context;
import com.heirloomcomputing.ecs.exec.Variable;
import com.heirloomcomputing.ecs.exec.parameterList;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The README example's transaction program, in the form of a COBOL program compiled to Java: the
 * server calls setup(Context), then call(boolean[], Object[]) with the I/O PCB and the alternate
 * PCB; every DL/I call is CALL 'CBLTDLI' USING function, PCB and areas, through the Context.
 *
 * Messages are LL ZZ, the transaction code (8) and the text: SAMPLEI carries a NAME (20), the
 * answer goes out with MOD SAMPLEO and an ANSWER (40). The NAME chooses what the program does:
 * FORWARD (CHNG and ISRT to SAMPFWD, PURG), ROLB, ROLL, SLEEP, NEXT (GN after GU, answers the
 * status code of the I/O PCB), else it greets the name. For
 * transaction SAMPCONV (SPA size &gt; 0) GU reads the SPA, GN the message, and the program counts
 * the inputs of the conversation in its SPA; END ends the conversation.
 */
public class SAMPLE {

    private static final Charset TEXT = StandardCharsets.ISO_8859_1;
    private static final String CONVERSATION = "SAMPCONV";

    private Context context;

    // WORKING-STORAGE
    private final byte[] inputArea = new byte[64];
    private final byte[] messageArea = new byte[64];
    private final byte[] outputArea = new byte[52];

    public void setup(Context context) {
        this.context = context;
    }

    public void call(boolean[] byReference, Object[] parameters) throws Throwable {
        byte[] ioPcb = (byte[]) parameters[0];
        byte[] altPcb = (byte[]) parameters[1];

        cbltdli("GU", ioPcb, inputArea);
        if (CONVERSATION.equals(text(inputArea, 6, 8))) {
            converse(ioPcb);
            return;
        }
        String trancode = text(inputArea, 4, 8);
        String name = text(inputArea, 12, 20);
        switch (name) {
            case "FORWARD":
                cbltdli("CHNG", altPcb, field("SAMPFWD", 8));
                cbltdli("ISRT", altPcb, message("SAMPFWD", "FORWARDED BY " + trancode, 20));
                cbltdli("PURG", altPcb);
                Thread.sleep(3000);
                break;
            case "ROLB":
                log(ioPcb, "ROLB-1");
                cbltdli("ROLB", ioPcb);
                log(ioPcb, "ROLB-2");
                answer(ioPcb, trancode, "ROLLED BACK");
                break;
            case "ROLL":
                log(ioPcb, "ROLL");
                answer(ioPcb, trancode, "NOT SENT");
                cbltdli("ROLL");
                break;
            case "SLEEP":
                Thread.sleep(2000);
                answer(ioPcb, trancode, "SLEPT");
                break;
            case "NEXT":
                cbltdli("GN", ioPcb, messageArea);
                answer(ioPcb, trancode, "GN " + text(ioPcb, 10, 2));
                break;
            default:
                answer(ioPcb, "SAMPFWD".equals(trancode) ? "SAMPLE" : trancode, name.isEmpty() ? "HELLO" : "HELLO " + name);
        }
    }

    /** SPA: LL (2), 4 bytes, the transaction code (8), then the count of inputs (4). */
    private void converse(byte[] ioPcb) throws Throwable {
        cbltdli("GN", ioPcb, messageArea);
        String name = text(messageArea, 12, 20);
        ByteBuffer spa = ByteBuffer.wrap(inputArea);
        int count = spa.getInt(14) + 1;
        spa.putInt(14, count);
        if ("END".equals(name)) {
            System.arraycopy(field("", 8), 0, inputArea, 6, 8);
        }
        cbltdli("ISRT", ioPcb, inputArea);
        answer(ioPcb, "END".equals(name) ? "SAMPLE" : CONVERSATION, "CALL " + count + ("END".equals(name) ? " END" : ""));
    }

    private void answer(byte[] ioPcb, String trancode, String text) throws Throwable {
        System.arraycopy(message(trancode, text, 40), 0, outputArea, 0, outputArea.length);
        cbltdli("ISRT", ioPcb, outputArea, field("SAMPLEO", 8));
    }

    /** Writes a row for the terminal of the I/O PCB with the connection that the server hands over. */
    private void log(byte[] ioPcb, String text) throws SQLException {
        Connection connection = context.getJDBCConnection("trxengine");
        if (connection != null) {
            try (PreparedStatement insert = connection.prepareStatement("insert into samplelog (terminal, text) values (?, ?)")) {
                insert.setString(1, text(ioPcb, 0, 8));
                insert.setString(2, text);
                insert.executeUpdate();
            }
        }
    }

    private void cbltdli(String function, byte[]... areas) throws Throwable {
        Variable[] arguments = new Variable[areas.length + 1];
        arguments[0] = new Variable(field(function, 4));
        for (int i = 0; i < areas.length; i++) {
            arguments[i + 1] = new Variable(areas[i]);
        }
        context.call("CBLTDLI", new parameterList(arguments));
    }

    private static byte[] message(String trancode, String text, int length) {
        ByteBuffer message = ByteBuffer.allocate(12 + length);
        message.putShort((short) (12 + length)).putShort((short) 0);
        message.put(field(trancode, 8)).put(field(text, length));
        return message.array();
    }

    private static byte[] field(String value, int length) {
        return String.format("%-" + length + "." + length + "s", value).getBytes(TEXT);
    }

    private static String text(byte[] area, int offset, int length) {
        return new String(area, offset, length, TEXT).replace('\0', ' ').trim();
    }
}
