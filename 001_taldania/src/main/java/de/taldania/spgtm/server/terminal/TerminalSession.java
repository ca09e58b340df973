/*
 * Runs one TN3270E terminal connection: it exchanges Telnet option negotiation through IACHandler,
 * then reads EOR-terminated records, parses the inbound 3270 stream into the fields of the current
 * Format and passes that format's input MSG to IMSHandler. Answers arrive through
 * processMpsAnswer, which picks a format by output descriptor, copies message fields into the
 * format's DFields and builds an outbound stream of SBA/SF/SFE orders, field terminators and a
 * cursor insert, ended by IAC EOR. Both directions share currentMask. imsHandler is only created
 * once negotiation succeeds, so code that uses it depends on that step having happened.
 */
package de.taldania.spgtm.server.terminal;

import de.taldania.spgtm.admin.ConfigurationHandler;
import de.taldania.spgtm.exception.FormatNotFoundException;
import de.taldania.spgtm.exception.IACException;
import de.taldania.spgtm.ims.CharConverter;
import de.taldania.spgtm.ims.IMSHandler;
import de.taldania.spgtm.mfs.CursorPosition;
import de.taldania.spgtm.mfs.DField;
import de.taldania.spgtm.mfs.Format;
import de.taldania.spgtm.mfs.FormatStore;
import de.taldania.spgtm.mfs.LoginFormat;
import de.taldania.spgtm.mfs.MField;
import de.taldania.spgtm.mfs.MSG;
import de.taldania.spgtm.monitoring.WorkloadMonitor;
import de.taldania.spgtm.security.SecurityController;
import de.taldania.spgtm.server.SendException;
import de.taldania.spgtm.server.Session;
import de.taldania.spgtm.server.SessionHandler;
import de.taldania.spgtm.server.mps.Dispatcher;
import de.taldania.spgtm.server.mps.MpsMsgSource;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TerminalSession extends Session implements MpsMsgSource {

    private static final int BUFFER_SIZE = 4096;

    /**
     * Written at the start of every outbound screen: five TN3270E header bytes followed by two
     * more bytes that come before the first order.
     */
    private static final byte[] MASK_DEF_PREFIX = {
        0x00,     // TN3270E header
        0x00,
        0x00,
        0x00,
        0x00,
        (byte) 0xf5,
        0x03
    };

    private static final byte IAC = (byte) 0xff;
    private static final byte EOR = (byte) 0xef;

    /**
     * Telnet IAC followed by EOR ends each outbound record, and the same EOR byte also ends each
     * inbound record.
     */
    private static final byte[] MASK_DEF_SUFFIX = {IAC, EOR};

    public static final byte ORDER_SBA = 0x11;
    public static final byte ORDER_IC = 0x13;
    public static final byte ORDER_SF = 0x1D;
    public static final byte ORDER_SFE = 0x29;

    public static final byte TN3270E_DATA_TYPE_3270 = 0;

    private SocketAddress socketAddress;
    /**
     * Handles option negotiation and holds the LU name, which getLuName and getName return.
     */
    private IACHandler iacHandler = new IACHandler();
    private IMSHandler imsHandler;
    /**
     * The format shown on the terminal. It is replaced when an MPS answer needs a different
     * format, and readMask, sendSysMsg and sendMask all read it, so it must be set before terminal
     * input or answers arrive.
     */
    private Format currentMask;
    private String user;
    private String currentOutputDescriptor;
    private static final Logger LOG = Logger.getLogger(TerminalSession.class.getName());
    /**
     * Once set, handleIAC and receive show the shutdown notification instead of the login mask or
     * normal input handling.
     */
    private boolean shutdownInProgress;

    /**
     * Receive buffer, allocated lazily. It is kept between reads while a record is incomplete and
     * released in receive's finally block otherwise.
     */
    private byte[] bufferArr;
    private ByteBuffer buffer;

    public TerminalSession(SocketChannel channel, SessionHandler<TerminalSession> terminalHandler) throws IOException {
        super(channel, terminalHandler);
        // Negotiation starts as soon as the connection is accepted. The session only becomes
        // usable after the terminal's IAC reply reaches handleIAC.
        iacHandler.sendInitialData(this);
        socketAddress = channel.socket().getRemoteSocketAddress();
        LOG.log(Level.FINE, "terminal connection from: {0}", socketAddress);
    }

    @Override
    public void processMpsAnswer(String trxName, String outputDescriptor, ByteBuffer msgBuf, int id) throws SendException {
        processMpsAnswer(trxName, outputDescriptor, msgBuf, false, id);
    }

    public void processMpsAnswer(String trxName, String outputDescriptor, ByteBuffer msgBuf, boolean demo, int id) throws TerminalSendException {
        // The current format is kept if it already defines this output message. Only otherwise is
        // the format store searched.
        MSG msg = currentMask.getOutputMsg(outputDescriptor);
        if (msg == null) {
            try {
                FormatStore store = ConfigurationHandler.getInstance().getFormatStore();
                currentMask = store.getFormatByOutputMsg(outputDescriptor);
                if(demo) {
                    // In demo mode the newly found format is filled and flagged, so
                    // sendMsgToTerminal fills it again before each send.
                    currentMask.fill();
                    currentMask.setDemoMode(demo);
                }
                msg = currentMask.getOutputMsg(outputDescriptor);
                currentOutputDescriptor = outputDescriptor;
            } catch (FormatNotFoundException e) {
                LOG.log(Level.SEVERE, " FMT with OUTPUT MSG " + outputDescriptor + " not found.", e);
                // The descriptor is cleared and the home mask is shown instead, so nothing from
                // msgBuf is read.
                currentOutputDescriptor = null;
                imsHandler.showHomeMask(" FMT with OUTPUT MSG " + outputDescriptor + " not found.", false);
                return;
            }
        }

        // MPS header skippen
        msgBuf.position(msgBuf.position() + 4);
        msg.read(msgBuf);
        WorkloadMonitor.getInstance().logIMSOutput(trxName, user, getLuName(), getName(), currentMask.getName(),
                msg.getImsLogString(), id);
        sendMsgToTerminal(msg);
    }

    public void sendMsgToTerminal(MSG msg) throws TerminalSendException {
        sendMsgToTerminal(msg, null);
    }

    public void setShutdownInProgress() {
        shutdownInProgress = true;
    }

    /**
     * Copies each message field into the display field of the same name, skipping unnamed display
     * fields and names the message lacks. If sysMsg is non-empty and the format has a
     * system-message field, the text goes into that field. Otherwise the text, which may be null
     * or empty, goes to sendMask, which draws it as a separate field only when it is non-null.
     */
    private void sendMsgToTerminal(MSG msg, String sysMsg) throws TerminalSendException {
        Iterator<DField> it = currentMask.getDFields();
        while (it.hasNext()) {
            DField df = it.next();
            if (df.getName() != null) {
                MField mField = msg.getMField(df.getName());
                if (mField != null) {
                    df.setField(mField, this);
                }

            }
        }

        if (currentMask.isDemoMode()) {
            currentMask.fill();
        }
        DField sysDF = currentMask.getFieldSysMsg();
        if (sysMsg != null && !"".equals(sysMsg) && sysDF != null) {
            sysDF.setStringValue(sysMsg);
            sendMask(currentMask);
        } else {
            sendMask(currentMask, sysMsg);
        }
    }

    private void sendMask(Format format) throws TerminalSendException {
        sendMask(format, null);
    }

    /**
     * Builds the whole screen in one fixed 4096-byte buffer, so a screen that needs more space
     * makes a put throw BufferOverflowException. For each field it writes an SBA order with the
     * field's address, a start-field order with its attributes, and its value.
     */
    private void sendMask(Format format, String sysMsg) throws TerminalSendException {
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

        buffer.put(MASK_DEF_PREFIX);

        Iterator<DField> fields = format.getDFields();
        DField cursorField = null;

        while (fields.hasNext()) {
            DField f = fields.next();

            buffer.put(ORDER_SBA);
            CursorPosition cPos = CursorPosition.fromFMT(f.getRow(), f.getColumn());
            cPos.to3270DataStream(buffer);

            if (f.hasExtendedAttributes()) {
                buffer.put(ORDER_SFE);
                // Counts attribute pairs as the base 3270 pair plus one per two extended bytes.
                // For example, 4 extended bytes give 1 + 4 / 2 = 3.
                buffer.put((byte) (1 + f.getExtendedAttributes().length / 2)); // Anzahl AttributPaare
                buffer.put((byte) 0xc0); // Attribut 1 ist immer 3270
                buffer.put(f.getAttributes());
                buffer.put(f.getExtendedAttributes());
            } else {
                buffer.put(ORDER_SF);
                buffer.put(f.getAttributes());
            }

            if (f.getValue() != null) {
                buffer.put(f.getValue());
            }
            // Only the first field that requests the cursor is kept, and later requests are
            // ignored.
            if (cursorField == null) {
                if (f.isCursorRequest()) {
                    cursorField = f;
                }
            }
        }

        // A system message without a dedicated field is drawn as its own field at row 24, column
        // 2, after all format fields.
        if (sysMsg != null) {
            buffer.put(ORDER_SBA);
            CursorPosition cPos = CursorPosition.fromFMT(24, 2);
            cPos.to3270DataStream(buffer);
            buffer.put(ORDER_SF);
            buffer.put((byte) 0x28);

            buffer.put(CharConverter.toTerminal(CharConverter.toTransactionMonitor(sysMsg)));
        }
        // Terminators have to come after the field orders, because they are addressed to cells
        // that follow unprotected fields.
        terminateModFields(format, buffer);

        buffer.put(ORDER_SBA);
        CursorPosition cPos = format.getCursorPosition();
        if (cursorField != null)
            cPos = CursorPosition.fromFMT(cursorField.getRow(), cursorField.getColumn() + 1);
        cPos.to3270DataStream(buffer);
        buffer.put(ORDER_IC);

        buffer.put(MASK_DEF_SUFFIX);
        buffer.flip();
        try {
            send(buffer);
        } catch (IOException e) {
            // A failed send closes the session, which logs off the user and tells the dispatcher,
            // before the wrapped exception is thrown.
            close();
            throw new TerminalSendException("i/o error", this, e);
        }
    }

    /**
     * Builds an 80x24 map of cells covered by protected or unprotected fields. Then, at every
     * uncovered cell that directly follows an unprotected one, it adds a protected start-field so
     * the terminal cannot type past the end of an input field.
     */
    private void terminateModFields(Format format, ByteBuffer buffer) {
        byte[] screen = new byte[80 * 24];
        int undefined = 0;
        byte readOnly = 1;
        byte writeAble = 2;
        Iterator<DField> fields = format.getDFields();

        // Screen mit undefiniert (0), protected (1), unprotected(2) füllen
        while (fields.hasNext()) {
            DField f = fields.next();
            // Converts the 1-based row and column to a linear cell index. For example, row 2,
            // column 1 gives 80, and row 24, column 80 gives 1919.
            int pos = (f.getRow() - 1) * 80 + f.getColumn() - 1;
            if (pos >= screen.length) continue;
            byte filler = ((f.getAttributes() & 0x20) != 0) ? readOnly : writeAble;
            // One extra cell is reserved after the data, so the terminator's attribute byte, which
            // goes one cell left of where it is inserted, does not cover the field's last
            // character. The end is capped at screen.length - 1, so the last cell is never marked.
            // For example, row 1, column 10, length 5 fills cells 9 to 14.
            int bytesToFill = Math.min(pos + f.getLength() + 1, screen.length - 1);
            Arrays.fill(screen, pos, bytesToFill, filler);
        }

        // Field-Terminator einsetzen
        byte prevField = 0;
        for (int i = 0; i < screen.length; i++) {
            // After a terminator is placed, prevField becomes 1, so a run of uncovered cells gets
            // only one terminator. For example, a writeable field filling cells 9 to 14 gets one
            // terminator at cell 15, which is row 1, column 16.
            if (screen[i] == undefined && prevField == writeAble) {
                prevField = 1;
                buffer.put(ORDER_SBA);
                CursorPosition cPos = CursorPosition.fromFMT(i / 80 + 1, i % 80 + 1);
                if(LOG.isLoggable(Level.FINEST))
                    LOG.finest("insert field terminator at " + cPos.getRow() + " / " + cPos.getColumn());
                cPos.to3270DataStream(buffer);
                buffer.put(ORDER_SF);
                buffer.put((byte) 0x30); // Prot, Numeric
            } else {
                prevField = screen[i];
            }
        }
    }

    private void handleIAC() throws IOException, TerminalSendException {
        try {
            // Flips the receive buffer so IACHandler reads from the start of the data just
            // received.
            buffer.flip();
            switch (iacHandler.processIAC(this, buffer)) {
                case negotationFailed:
                    close();
                    LOG.log(Level.SEVERE, "terminal connection could not be negotiated - connection closed");
                    break;
                case negotiationSuccessful:
                    // Terminal input and output are handled from here on, so this is the earliest
                    // point at which imsHandler is non-null.
                    imsHandler = new IMSHandler(this);
                    if (shutdownInProgress)
                        imsHandler.showShutDownNotification();
                    else {
                        imsHandler.showLoginMask("", LoginFormat.LoginFormField.USER);
                    }
                    break;
                default:
                    break;
            }
        } catch (IACException e) {
            LOG.log(Level.SEVERE, "Bad Buffer sent to IACHandler.", e);
            close();
        }
    }

    @Override
    public void receive(ReadableByteChannel channel) throws Exception {

        // Only when this is true does the finally block keep the buffer, so the next read appends
        // to the partial record.
        boolean fragmentedMessage = false;
        resetIdleTime();
        allocateBuffer();

        int bytesRead = 0;
        try {
            try {
                bytesRead = channel.read(buffer);
                if (LOG.getLevel() == Level.FINEST) {
                    StringBuilder sb = new StringBuilder("from terminal: ");
                    for (int i = 0; i < bytesRead; i++)
                        sb.append(bufferArr[i]).append(' ');
                    LOG.finest(sb.toString());
                } else if (LOG.getLevel() == Level.FINE) {
                    LOG.fine(String.format("% d bytes read from terminal", bytesRead));
                }
            } catch (IOException ex) {
                LOG.fine("terminal bas been disconnected");
                close();
                return;
            }

            // A negative count means the peer closed the stream. A read of zero bytes returns and
            // keeps any partial record.
            if (bytesRead < 0) {
                LOG.fine("terminal bas been disconnected");
                close();
                return;
            } else if (bytesRead <= 0) {
                // nothing new: a record begun in an earlier chunk stays buffered
                fragmentedMessage = buffer.position() > 0;
                return;
            }

            // Only the first byte of the accumulated buffer is checked, so negotiation replies
            // must start a record.
            if (bufferArr[0] == IAC) {
                handleIAC();
                return;
            } else if (shutdownInProgress) {
                imsHandler.showShutDownNotification();
                return;
            }

            // A record is complete only when the last byte read is EOR. Otherwise the bytes stay
            // buffered and the method returns.
            if (bufferArr[buffer.position() - 1] != EOR) {
                fragmentedMessage = true;
                LOG.fine("waiting for next chunk");
                return;
            }

            buffer.flip();
            readMask(buffer);
            LOG.fine("waiting for terminal");
        } finally {
            if (!fragmentedMessage)
                freeBuffer();
        }
    }

    private void readMask(ByteBuffer buffer) throws IOException, TerminalSendException {
        // The first TN3270E header byte is the data type. Only 3270 data is parsed, and any other
        // type is dumped to the log.
        byte type = buffer.get();
        LOG.log(Level.FINE, "reading data stream of type " + type);

        if (type != TN3270E_DATA_TYPE_3270) {
            sendSysMsg("terminal has been sent invalid data");
            StringBuilder sb = new StringBuilder("terminal has been sent invalid data: ");
            sb.append(type).append(' ');
            while (buffer.hasRemaining()) {
                sb.append(buffer.get()).append(' ');
            }
            LOG.log(Level.SEVERE, sb.toString());
            return;
        }

        /* TN3270E Data Type == 3270-DATA */
        buffer.getInt();
        dataStream:
        {
            byte key = buffer.get();
            // This key value makes the handler clear the screen, and the rest of the record is not
            // read.
            if (key == 0x6d) {
                imsHandler.clearScreen();
                break dataStream;
            }
            currentMask.setKey(key);
            try {
                currentMask.setCursor(CursorPosition.from3270DataStream(buffer));
            } catch (IllegalArgumentException ex) {
                LOG.log(Level.WARNING, "readMask", ex);
            }

            // A record that ends after the cursor address gives type 0, so the field loop does not
            // run.
            type = buffer.remaining() > 0 ? buffer.get() : 0;

            byte[] bytes = new byte[buffer.remaining()];
            // Each pass reads one SBA address and then collects bytes up to the next SBA, IAC or
            // EOR. That ending byte is stored too, so the field gets bytePtr - 1 bytes. For
            // example, an address followed by 'A', 'B' and SBA gives bytePtr 3 and a value of 2
            // bytes, and the loop goes on with the next address.
            for (int bytePtr = 0; type == ORDER_SBA; ) {
                CursorPosition fPos = CursorPosition.from3270DataStream(buffer);
                if (fPos == null) {
                    break;
                }
                bytePtr = 0;
                while (buffer.remaining() > 0) {
                    type = buffer.get();
                    bytes[bytePtr++] = type;
                    if (type == ORDER_SBA || type == IAC || type == EOR) {
                        DField field = currentMask.getFieldAt(fPos.getRow(), fPos.getColumn());
                        if (field == null) {
                            LOG.log(Level.WARNING, "Field at row:" + fPos.getRow() + " col:" + fPos.getColumn() + " not found");
                        } else {
                            field.setValue(bytes, bytePtr - 1);
                        }
                        break;
                    }
                }
            }

            LOG.log(Level.FINE, "preparing MPS-Message ");
            MSG msg = currentMask.getInputMsg();

            if (msg == null) {
                LOG.log(Level.SEVERE, "MSG of type INPUT for FMT " + currentMask.getName() + " not found.");
                imsHandler.showHomeMask("MSG of type INPUT for FMT " + currentMask.getName() + " not found.", false);
                break dataStream;
            }
            // Only fields the terminal sent back were updated above. fillMessage copies every
            // named field of the format, updated or not, into the input message.
            fillMessage(currentMask, msg);
            try {
                imsHandler.processTerminalMessage(msg);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "exception during message processing", e);
                sendSysMsg(e.getMessage() == null ? e.toString() : e.getMessage());
                break dataStream;
            }
        }
    }

    /**
     * Reverses the output path: for each named display field, the message field of the same name,
     * if there is one, takes its value.
     */
    private void fillMessage(Format mask, MSG msg) {
        Iterator<DField> it = mask.getDFields();
        while (it.hasNext()) {
            DField df = it.next();
            if (df.getName() != null) {
                MField mField = msg.getMField(df.getName());
                if (mField != null) {
                    mField.setField(df);
                }
            }
        }

    }

    @Override
    public void close() {
        LOG.log(Level.FINE, "closing session");
        if (user != null) {
            SecurityController.getInstance().logoff(user);
            user = null;
        }
        iacHandler.lunDisconnected();
        Dispatcher.getInstance().terminalDisconnected(this);
        super.close();
    }

    public void sendSysMsg(String sysMsg) throws TerminalSendException {

        // Uses the current format's default output message, so the screen is sent again with its
        // present field contents plus the text.
        MSG outMsg = currentMask.getOutputMsg();
        sendMsgToTerminal(outMsg, sysMsg);
    }

    @Override
    public String getUser() {
        return user;
    }

    public void setUser(String user) throws TerminalSendException {
        this.user = user;
        // A null user takes the terminal back to the user field of the login mask.
        if (user == null)
            imsHandler.showLoginMask("", LoginFormat.LoginFormField.USER);
    }

    public String getLuName() {
        return iacHandler.getLuName();
    }

    public String getIpAddress() {
        return socketAddress.toString();
    }

    public Format getCurrentMask() {
        return currentMask;
    }

    public void setCurrentMask(Format currentMask) {
        this.currentMask = currentMask;
    }

    public String getCurrentOuputDescriptor() {
        return currentOutputDescriptor;
    }

    @Override
    public String toString() {
        String s = "Terminal=";
        s += socketAddress + ";LuName:" + getLuName() + ";User:" + getUser() + ";";
        return s;
    }

    private void allocateBuffer() {

        if (bufferArr == null) {
            bufferArr = new byte[BUFFER_SIZE];
            buffer = ByteBuffer.wrap(bufferArr);
        }
    }

    private void freeBuffer() {
        buffer = null;
        bufferArr = null;
    }

    @Override
    public String getName() {
        return getLuName();
    }

    @Override
    public void sendErrorMsg(String message) throws SendException {
        sendSysMsg(message);
    }

    @Override
    public String getCurrentFormatName() {
        // Returns an empty name before any format has been set.
        return currentMask == null  ? "" : currentMask.getName();
    }
}
