/*
 * Serves one IMS Connect client connection: receive reads a 4-byte total length, then fills a
 * buffer until the whole message of at most 32768 bytes is in, and processMessages parses it.
 * Parsing takes the LU name and login user from fixed offsets of the request prefix, logs the user
 * in, and splits the data segments into MsgFromConnect objects. Each transaction is checked
 * against the user's groups, and the segments are dispatched only if every one passed. Answers and
 * error texts go back in the same length-prefixed layout, each followed by a fixed 12-byte
 * *CSMOKY* segment; close logs the user off and tells the dispatcher the session is gone.
 */
package de.taldania.spgtm.server.connect;

import de.taldania.spgtm.exception.ConverterException;
import de.taldania.spgtm.exception.IMSException;
import de.taldania.spgtm.ims.CharConverter;
import de.taldania.spgtm.monitoring.WorkloadMonitor;
import de.taldania.spgtm.security.SecurityController;
import de.taldania.spgtm.security.TrxSecurityException;
import de.taldania.spgtm.server.SendException;
import de.taldania.spgtm.server.Session;
import de.taldania.spgtm.server.SessionHandler;
import de.taldania.spgtm.server.mps.Dispatcher;
import de.taldania.spgtm.server.mps.MpsMessage;
import de.taldania.spgtm.server.mps.MpsMsgSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IMSSession extends Session implements MpsMsgSource
{

    /**
     * Largest accepted total length, counting the 4-byte length field itself.
     */
    private static final int MAX_MSG_SIZE = 32768;
    /**
     * Size of the trailing segment written by writeCSM: 2-byte length, 2-byte zero field and 8
     * characters.
     */
    private static final short SEGMENT_HEADER_SIZE = 12;
    /**
     * Return codes placed in the second header field of the first outgoing segment: 0 for answers,
     * 1 for error texts.
     */
    private static final short RETC_MSG_RECEIVED = 0;
    private static final short RETC_MSG_ERROR = 1;
    private static Logger logger = Logger.getLogger(IMSSession.class.getName());
    /**
     * Placeholders until the first message sets them from its prefix; each later message
     * overwrites them.
     */
    private String luName = "CONNECT";
    private String user = "UNKNOWN";
    /**
     * Holds one inbound message at a time: limit 0 means no message is in progress, remaining
     * space means one is partly read. It is replaced by a larger buffer when a message exceeds its
     * capacity.
     */
    private ByteBuffer buffer;
    /**
     * Segments of the current message, collected before any is dispatched and cleared after each
     * message.
     */
    private List<MsgFromConnect> messages;

    public IMSSession(SocketChannel channel, SessionHandler<IMSSession> sessionHandler) throws IOException
    {
        super(channel, sessionHandler);
        buffer = ByteBuffer.allocate(2 * 1024);
        // A zero limit makes the first receive call start by reading a length field.
        buffer.limit(0);
        messages = new ArrayList<MsgFromConnect>();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("IMS connection from: " + getRemoteAddress());
        }
    }

    @Override
    public String getName()
    {
        return luName;
    }

    @Override
    public String getUser()
    {
        return user;
    }

    @Override
    public void sendErrorMsg(String message)
    {
        try {
            // 4-byte total, 2-byte segment length, 2-byte return code, the text and the 12-byte
            // trailer; the arithmetic counts one byte per character. Example: *REQSTS* gives 8 + 8
            // + 12 = 28 bytes with a segment length of 12.
            int totalLength = 8 + message.length() + SEGMENT_HEADER_SIZE; // message size + datasegments
            ByteBuffer sendBuf = ByteBuffer.allocate(totalLength);
            sendBuf.putInt(totalLength);
            sendBuf.putShort((short) (4 + message.length()));
            sendBuf.putShort(RETC_MSG_ERROR);
            sendBuf.put(CharConverter.toTransactionMonitor(message));

            writeCSM(sendBuf);
            // flip sets the limit to the bytes written, so send transmits exactly the assembled
            // message.
            sendBuf.flip();
            send(sendBuf);
        } catch (IOException e) {
            logger.log(Level.WARNING, "can't send error message\"" + message + "\"to " + getRemoteAddress(), e);
            // A failed error reply closes the session, which also logs the user off.
            close();
        }
    }

    private static void writeCSM(ByteBuffer buffer)
    {
        buffer.putShort(SEGMENT_HEADER_SIZE);
        buffer.putShort((short) 0);
        buffer.put(CharConverter.toTransactionMonitor("*CSMOKY*"));
    }

    /**
     * msgBuf starts with a 4-byte header whose first field is the data length; that field is
     * copied, the second is replaced by return code 0, and the rest follows unchanged before the
     * trailer.
     */
    @Override
    public void processMpsAnswer(String trxName, String outputDescriptor, ByteBuffer msgBuf, int id) throws ConnectSendException
    {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("sending answer to " + getRemoteAddress());
        }

        try {
            String logText = null;
            // The log text is the data after the 4-byte header, taken before the reads below move
            // msgBuf's position.
            logText = CharConverter.getTransactionMonitorLogString(Arrays.copyOfRange(msgBuf.array(), msgBuf.position() + 4, msgBuf.position() + msgBuf.remaining()));

            // Example: a msgBuf with limit 54 (4-byte header, 50 data bytes) yields 4 + 54 + 12 =
            // 70 bytes; the header's 4 bytes are replaced by the same-sized length and return
            // code.
            int totalLength = 4 + msgBuf.limit() + SEGMENT_HEADER_SIZE; // message size + datasegments
            ByteBuffer sendBuf = ByteBuffer.allocate(totalLength);
            sendBuf.putInt(totalLength);
            sendBuf.putShort(msgBuf.getShort()); // data length
            msgBuf.getShort(); // skip the second header field
            sendBuf.putShort(RETC_MSG_RECEIVED); // retcode
            sendBuf.put(msgBuf);

            writeCSM(sendBuf);
            sendBuf.flip();
            send(sendBuf);

            WorkloadMonitor.getInstance().logIMSOutput(trxName, user, "", getName(), "", logText, id);

        } catch (IOException e) {
            // Unlike sendErrorMsg, a send failure here does not close the session; it is wrapped
            // and thrown to the caller.
            throw new ConnectSendException("can't send to " + getRemoteAddress(), e);
        }
    }

    /**
     * Called with buffer flipped over one complete message at position 0. Failures are answered to
     * the client rather than thrown: a TrxSecurityException as *REQSTS*, anything else as DFS001
     * with its message; the connection is not closed here.
     */
    private void processMessages() throws ConnectReceiveException, IMSException, ConverterException
    {
        try {
            // The prefix length follows the 4-byte total length and must cover at least the 80
            // bytes read below; prefixLen 80, for example, needs at least 84 bytes in the message.
            short prefixLen = buffer.getShort(4);
            if (prefixLen < 80) {
                throw new ConnectReceiveException("prefix too short " + prefixLen);
            }
            if (buffer.remaining() < prefixLen + 4) {
                throw new ConnectReceiveException("prefix length " + prefixLen + " > message length " + buffer.remaining());
            }

            // retrieve lun
            luName = CharConverter.fromTransactionMonitor(Arrays.copyOfRange(buffer.array(), 52, 60)).trim();
            // An empty LU name at offset 52 falls back to the 8 bytes at offset 24, then to
            // TRXENGEN.
            if (luName.isEmpty()) {
                luName = CharConverter.fromTransactionMonitor(Arrays.copyOfRange(buffer.array(), 24, 32)).trim();
                if (luName.isEmpty()) {
                    luName = "TRXENGEN";
                }
            }

            // retrieve userid and set security context
            SecurityController sc = SecurityController.getInstance();
            // The user id comes from bytes 60 to 67, the second login argument from bytes 76 to
            // 83.
            user = CharConverter.fromTransactionMonitor(Arrays.copyOfRange(buffer.array(), 60, 68));
            sc.login(user, CharConverter.fromTransactionMonitor(Arrays.copyOfRange(buffer.array(), 76, 84)).trim());

            // Data segments start right after the prefix; with prefixLen 80 the first one is at
            // offset 84.
            buffer.position(prefixLen + 4);

            short msgLen;
            // Each segment's 2-byte length is read without moving the position and includes its
            // own header; lengths of 12 or more are data segments, so the loop stops at the first
            // shorter one.
            while ((msgLen = buffer.getShort(buffer.position())) >= 12) {
                if (buffer.remaining() < msgLen) {
                    throw new ConnectReceiveException("LL of data segment > message length " + msgLen);
                }

                // Copies the whole segment, header included, and advances to the next length
                // field.
                byte[] dataSeg = new byte[msgLen];
                buffer.get(dataSeg);

                MsgFromConnect message = new MsgFromConnect(this, dataSeg);
                // Authorization is checked per segment before anything is dispatched, so one
                // rejected transaction discards the whole message.
                if (!sc.checkGroup(user, message.getTrx())) {
                    throw new TrxSecurityException("user " + user + " isn't authorized to execute " + message.getTrx());
                }
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(String.format("message of %d bytes received for trx: %s ", msgLen, message.getTrx()));
                }

                messages.add(message);
            }

            // Only a length of 4 is accepted as the closing segment; any other short length
            // rejects the message, again before dispatch.
            if (msgLen != 4) {
                throw new ConnectReceiveException("invalid data segment size " + msgLen);
            }

            for (MpsMessage mpsMsg : messages) {
                Dispatcher.getInstance().dispatchMessage(mpsMsg);
            }

        } catch (TrxSecurityException secEx) {
            sendErrorMsg("*REQSTS*");
        } catch (Exception e) {
            logger.log(Level.WARNING, "error", e);
            sendErrorMsg("DFS001 " + e.getMessage());
        } finally {
            // Cleared on every outcome, so segments from a failed message never reach the next
            // one.
            messages.clear();
        }
    }

    /**
     * Reads whatever the channel delivers into the remaining space; a message is processed only
     * once the buffer is full, then reset to limit 0 so the next receive reads a new length.
     */
    private void readAndProcessMessage(ReadableByteChannel channel) throws IOException, ConnectReceiveException, TrxSecurityException, SendException, IMSException, ConverterException
    {
        if (channel.read(buffer) < 0) {
            throw new ConnectReceiveException("socket has been closed by remote side");
        } else if (buffer.remaining() == 0) {
            buffer.flip();
            processMessages();
            buffer.limit(0);
            buffer.position(0);
        }
    }

    @Override
    public void receive(ReadableByteChannel channel) throws Exception
    {
        // Remaining space means a message is partly read, so reading continues into it.
        if (buffer.remaining() > 0) {
            readAndProcessMessage(channel);
            return;
        } else {

            // Limit 4 restricts this read to the total-length field.
            buffer.limit(4);
            try {
                int bytesRead = channel.read(buffer); // buffer empty -> read msg length
                if (bytesRead < 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine(getRemoteAddress() + " has been disconnected");
                    }
                    close();
                    return;
                } else if (bytesRead < 4) {
                    // Fewer than 4 bytes of the length field are rejected here rather than
                    // completed on a later call.
                    throw new ConnectReceiveException("< 4 bytes received");
                }
            } catch (IOException ex) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(getRemoteAddress() + " has been disconnected");
                }
                close();
                return;
            }

            // The length counts itself; values outside 0 to 32768 are rejected with an exception
            // to the caller.
            int msgSize = buffer.getInt(0);
            if (msgSize < 0 || msgSize > MAX_MSG_SIZE) {
                throw new ConnectReceiveException("invalid message length " + msgSize);
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format("start reading a new message of %d bytes", msgSize));
            }
            // A message larger than the current capacity gets a new buffer of exactly that size,
            // with the length rewritten so the position is 4 as in the old buffer; the larger
            // buffer is kept for later messages.
            if (buffer.capacity() < msgSize) {
                buffer = ByteBuffer.allocate(msgSize);
                buffer.putInt(msgSize);
            } else {
                // Otherwise only the limit moves, keeping the 4 length bytes in place; msgSize
                // 300, for example, leaves 296 bytes to read.
                buffer.limit(msgSize);
            }
            readAndProcessMessage(channel);
        }
    }

    /**
     * As for a terminal: the user is logged off, and the MPS work of this connection ends.
     */
    @Override
    public void close()
    {
        SecurityController.getInstance().logoff(user);
        Dispatcher.getInstance().terminalDisconnected(this);
        super.close();
    }

    @Override
    public String getCurrentFormatName()
    {
        return "";
    }

}
