/*
 * Negotiates Telnet options for one 3270 terminal connection and settles on TN3270E or on plain
 * 3270 with a terminal type. sendInitialData opens with DO TN3270E. Each later incoming block that
 * starts with IAC goes to processIAC. processIAC walks the bytes and lets the private handlers
 * update per-connection flags and append replies to one response buffer. It then adds the EOR and
 * device-type steps when they are due, sends the replies and reports the outcome as an IacResult.
 * LU names in use are kept in one static set shared by all instances; lunDisconnected removes a
 * connection's name from it.
 */
package de.taldania.spgtm.server.terminal;

import de.taldania.spgtm.admin.ConfigurationHandler;
import de.taldania.spgtm.exception.IACException;
import de.taldania.spgtm.server.Session;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles Telnet IAC Commands
 */
public class IACHandler {

    public static final byte TN3270E = 40;
    public static final byte REASON = 5;

    public static final byte REJECT = 6;

    public static final byte DEVICE_IN_USE = 1;

    public static final byte SE = (byte) 240;
    public static final byte NOP = (byte) 241;
    public static final byte SB = (byte) 250;
    public static final byte WILL = (byte) 251;
    public static final byte WONT = (byte) 252;
    public static final byte DO = (byte) 253;
    public static final byte DONT = (byte) 254;
    public static final byte IAC = (byte) 255;
    public static final byte TIMING_MARK = 6;
    public static final byte END_OF_RECORD = 25;
    public static final byte TRANSMIT_BINARY = 0;

    public static final byte IS = 0;
    public static final byte SEND = 1;

    public static final byte TERMINAL_TYPE = 24;

    public static final byte TN3270E_ASSOCIATE = 0;
    public static final byte TN3270E_CONNECT = 1;
    public static final byte TN3270E_DEVICE_TYPE = 2;
    public static final byte TN3270E_FUNCTIONS = 3;
    public static final byte TN3270E_IS = 4;
    public static final byte TN3270E_REQUEST = 7;
    public static final byte TN3270E_SEND = 8;

    private enum Protocol {
        Pending, P3270, P3270e, Unknown
    }

    private enum EorAccepted {
        Unknown, Yes, No
    }

    /**
     * The ...FromUs flags record that this side already sent DO for TN3270E or EOR, so a later
     * WILL from the terminal is not answered with a second DO. The ...FromTerminal flags record
     * that the terminal offered the option with WILL.
     */
    private boolean TN3270EReqFromUs = false;
    private boolean EndOfRecordReqFromUs = false;
    private boolean TN3270EReqFromTerminal = false;
    private boolean EndOfRecordReqFromTerminal = false;
    /**
     * deviceTypeRequested means a DEVICE-TYPE SEND went out or the terminal-type path made it
     * unnecessary. deviceTypeAccepted means the names were confirmed, so processIAC answers a
     * DEVICE-TYPE REQUEST only once.
     */
    private boolean deviceTypeRequested = false;
    private boolean deviceTypeAccepted = false;
    private boolean tn3270eFunctionsFromTerminal = false;
    /**
     * Stays Pending until the terminal offers TN3270E (P3270e) or answers the terminal-type
     * subnegotiation (P3270). It becomes Unknown after the terminal refuses TERMINAL-TYPE, which
     * makes processIAC report failure.
     */
    private Protocol protokoll = Protocol.Pending;
    /**
     * True when luName came from getNewAutoLun, which already registers the name; processIAC
     * therefore skips its duplicate check.
     */
    private boolean autoLun = false;
    /**
     * Set to No by WONT END-OF-RECORD; while it stays No, processIAC returns negotationFailed.
     */
    private EorAccepted terminalAcceptEor = EorAccepted.Unknown;
    /**
     * Static and synchronized, so one registry of LU names spans every handler in the JVM; a name
     * stays in it until lunDisconnected removes it.
     */
    private static Set<String> knownLUs = Collections.synchronizedSet(new HashSet<>());
    private String terminalName;
    private String luName;
    /**
     * Set at the start of each processIAC call, before any command is handled, because
     * getNewAutoLun parses it.
     */
    private String remoteAdress;

    private static final Logger LOG = Logger.getLogger(IACHandler.class.getName());

    /**
     * Checks if the bytes in the provided buffer are IAC
     *
     * @param buffer containing the data to be tested
     * @return true if buffer begins with an IAC
     */
    public boolean isIAC(ByteBuffer buffer) {
        // Reads absolute index 0 rather than the current position and moves nothing.
        return buffer.remaining() > 0 && buffer.get(0) == IAC;
    }

    /**
     * Sends initial data
     *
     * @param session identifies the terminal session
     * @throws IOException if send fails
     */
    public void sendInitialData(Session session) throws IOException {
        // Skipped if the terminal already sent WILL TN3270E, which handleWILL answered with DO.
        // Setting the flag in either case stops handleWILL from sending a DO later.
        if (!TN3270EReqFromTerminal) {
            session.send(ByteBuffer.wrap(new byte[]{IAC, DO, TN3270E}));
        }
        TN3270EReqFromUs = true;

        LOG.fine("IAC: send inital data");
    }

    /**
     * Processes an incoming IAC command sequence. Negotiates the telnet protocol.
     *
     * @param session identifies the terminal session
     * @param buffer  containing the telnet commands
     * @return the result of the telnet negotiation
     * @throws IOException  if send fails
     * @throws IACException if protocol fails
     */
    public IacResult processIAC(Session session, ByteBuffer buffer) throws IOException, IACException {
        // The dump is built only when FINE is enabled; absolute reads leave the position alone,
        // and bytes print as unsigned 0 to 255.
        if (LOG.isLoggable(Level.FINE)) {
            StringBuilder sb = new StringBuilder();
            sb.append("processIAC (incoming): ");
            for (int i = buffer.position(); i < buffer.limit(); i++) {
                sb.append(0xff & buffer.get(i)).append(' ');
            }
            LOG.fine(sb.toString());
        }
        // The fixed-size replies are put directly into this buffer. Only the DEVICE-TYPE IS reply,
        // whose length depends on the names, is grown through ensureCapacity.
        ByteBuffer response = ByteBuffer.allocate(256 + 2 * buffer.remaining());
        remoteAdress = session.getRemoteAddress();
        // Holds what processCommand returned for the last IAC in the block: the option byte after
        // WILL, DO, WONT or DONT, otherwise the command byte itself. So IAC DO TIMING-MARK leaves
        // TIMING_MARK here, and IAC NOP leaves NOP.
        byte lastCommand = 0;
        // search for IAC and process command
        do {
            // The loop reads before testing, so the buffer must hold at least one byte. Bytes that
            // are not IAC, such as the SE left after a subnegotiation, are skipped.
            byte b = buffer.get();
            if (b == IAC) {
                lastCommand = processCommand(buffer, response);
            }
        } while (buffer.hasRemaining());

        // negotiate EOR
        if (!EndOfRecordReqFromTerminal && !EndOfRecordReqFromUs) {
            response.put(IAC);
            response.put(DO);
            response.put(END_OF_RECORD);
            EndOfRecordReqFromUs = true;
        }

        //negotiate device type and lun
        if (protokoll == Protocol.P3270e &&
                (EndOfRecordReqFromTerminal || EndOfRecordReqFromUs) &&
                TN3270EReqFromTerminal) {
            // Second stage: once handle3270EDeviceType has filled both names, the terminal gets
            // one IS reply or one reject.
            if (deviceTypeRequested) {
                if (!deviceTypeAccepted && terminalName != null && luName != null) {
                    // Names the terminal chose itself are checked against all live connections. A
                    // generated name skips this check because getNewAutoLun only returns names
                    // that were not yet registered.
                    if (!autoLun && knownLUs.contains(luName)) {//duplicate lun
                        response.put(IAC);
                        response.put(SB);
                        response.put(TN3270E);
                        response.put(TN3270E_DEVICE_TYPE);
                        response.put(REJECT);
                        response.put(REASON);
                        response.put(DEVICE_IN_USE);
                        response.put(IAC);
                        response.put(SE);
                        luName = null;
                        terminalName = null;
                        // TN3270E stays agreed, so the terminal's next DEVICE-TYPE REQUEST is
                        // negotiated again.
                        TN3270EReqFromUs = false;
                        EndOfRecordReqFromUs = false;
                        EndOfRecordReqFromTerminal = false;
                        deviceTypeRequested = false;
                        deviceTypeAccepted = false;
                        LOG.warning("Duplicate LU name.");
                    } else {
                        // Seven fixed bytes frame the two names. For example, a 10-byte terminal
                        // name and an 8-byte LU need 25 bytes.
                        byte[] terminalBytes = terminalName.getBytes(Charset.forName("US-ASCII"));
                        byte[] luBytes = luName.getBytes(Charset.forName("US-ASCII"));
                        response = ensureCapacity(response, terminalBytes.length + luBytes.length + 7);
                        response.put(IAC);
                        response.put(SB);
                        response.put(TN3270E);
                        response.put(TN3270E_DEVICE_TYPE);
                        response.put(TN3270E_IS);
                        response.put(terminalBytes);
                        response.put(SEND);
                        response.put(luBytes);
                        response.put(IAC);
                        response.put(SE);
                        deviceTypeAccepted = true;
                        // Registering the name makes another connection that asks for the same
                        // name get the reject above. Re-adding a generated name leaves the set
                        // unchanged.
                        knownLUs.add(luName);
                    }
                }
            } else {
                // send DeviceType request
                response.put(IAC);
                response.put(SB);
                response.put(TN3270E);
                response.put(TN3270E_SEND);
                response.put(TN3270E_DEVICE_TYPE);
                response.put(IAC);
                response.put(SE);
                deviceTypeRequested = true;
            }
        }

        // A block whose last command is NOP returns here, before the failure check, so a failed
        // negotiation is still reported as nop.
        if (lastCommand == NOP) {
            LOG.fine("IAC: nop");
            // replies built before the NOP still go out
            response.flip();
            session.send(response);
            return IacResult.nop;
        }
        // On this path the replies collected during this call are not sent.
        if (terminalAcceptEor == EorAccepted.No || protokoll == Protocol.Unknown) {
            return IacResult.negotationFailed;
        }

        // determine negotiation result
        IacResult result;
        // TIMING_MARK is the option byte returned for IAC DO or WILL TIMING-MARK. The DO path has
        // already queued a WONT, and the caller sees nop.
        if (lastCommand == TIMING_MARK) {
            LOG.fine("IAC: TIMING-MARK");
            result = IacResult.nop;
        } else if (protokoll == Protocol.P3270 ||
                (protokoll == Protocol.P3270e && tn3270eFunctionsFromTerminal && luName != null)) {
            LOG.fine("IAC: negotiation successful");
            result = IacResult.negotiationSuccessful;
        } else {
            LOG.fine("IAC: negotiation pending");
            result = IacResult.negotiationPending;
        }
        // flip turns the written bytes into the readable range for send; an empty response is
        // still sent.
        response.flip();
        if (LOG.isLoggable(Level.FINE)) {
            StringBuilder sb = new StringBuilder("processIAC (outgoing): ");
            if (response.limit() > 0) {
                for (int i = response.position(); i < response.limit(); i++) {
                    sb.append(0xff & response.get(i)).append(' ');
                }
            } else {
                sb.append("buffer is empty");
            }
            LOG.fine(sb.toString());
        }
        session.send(response);
        return result;
    }

    private static ByteBuffer ensureCapacity(ByteBuffer buffer, int needed) {
        // Grows by copying into a buffer of position plus needed. For example, at position 250 of
        // 256 with 23 bytes needed, the new capacity is 273 and writing resumes at 250.
        if (buffer.remaining() >= needed) {
            return buffer;
        }
        ByteBuffer larger = ByteBuffer.allocate(buffer.position() + needed);
        buffer.flip();
        larger.put(buffer);
        return larger;
    }

    private byte processCommand(ByteBuffer request, ByteBuffer response) throws IACException {
        // An IAC that is the last byte of the block yields 0, which matches none of processIAC's
        // checks.
        if (!request.hasRemaining()) {
            return 0;
        }
        // The option handlers return the option byte rather than the verb. Other commands, such as
        // NOP or SE, fall to default and are returned as read.
        byte command = request.get();
        switch (command) {
            case IAC:
                // The second IAC is then read again by processIAC's loop, which treats it as the
                // start of a new command.
                request.position(request.position() - 1); // back one, because we fetched one too much
                break;
            case WILL:
                command = handleWILL(request, response);
                break;
            case DO:
                command = handleDo(request, response);
                break;
            case WONT:
                command = handleWont(request, response);
                break;
            case DONT:
                command = handleDont(request, response);
                break;
            case SB:
                // processCommand reports SB here; subnegotiation results live only in the fields.
                handleSubnegotiation(request, response);
                break;
            default:
        }
        return command;
    }

    private void handleSubnegotiation(ByteBuffer request, ByteBuffer response) throws IACException {
        // Only TN3270E and TERMINAL-TYPE are parsed. The bytes of any other option are skipped by
        // processIAC's scan up to the next IAC.
        byte b = request.get();
        if (b == TN3270E) {
            b = request.get();
            switch (b) {
                case TN3270E_DEVICE_TYPE:
                    handle3270EDeviceType(request, response);
                    break;
                case TN3270E_FUNCTIONS:
                    handle3270Functions(request, response);
                    break;
            }
        } else if (b == TERMINAL_TYPE) {
            b = request.get();
            if (b == IS) {
                // A name that runs out of input before an IAC throws IACException. The closing SE
                // is left for processIAC to skip.
                byte[] buffer = new byte[request.remaining()];
                int bufPtr = 0;
                for (b = request.get(); b != IAC; b = request.get()) {
                    if (bufPtr == buffer.length) {
                        throw new IACException("No IAC Found during Terminal Type subnegotiation.");
                    }
                    buffer[bufPtr++] = b;
                    if (!request.hasRemaining()) {
                        throw new IACException("buffer unexpectedly empty");
                    }
                }
                // An empty name keeps any earlier terminalName.
                if (bufPtr != 0) {
                    terminalName = new String(buffer, 0, bufPtr, Charset.forName("US-ASCII"));
                }
                // The terminal-type path uses a generated LU. It marks the device type as
                // requested and accepted, so processIAC does not start the TN3270E DEVICE-TYPE
                // exchange.
                luName = getNewAutoLun();
                autoLun = true;
                this.deviceTypeRequested = true;
                this.deviceTypeAccepted = true;
                protokoll = Protocol.P3270;
            }
        }
    }

    private void handle3270Functions(ByteBuffer request, ByteBuffer response) throws IACException {
        // A REQUEST is answered with FUNCTIONS IS and an empty list, so no TN3270E functions are
        // agreed. Any other subcommand gets no reply.
        byte b = request.get();
        if (b == TN3270E_REQUEST) {
            response.put(IAC);
            response.put(SB);
            response.put(TN3270E);
            response.put(TN3270E_FUNCTIONS);
            response.put(TN3270E_IS);
            response.put(IAC);
            response.put(SE);
        }
        // Skips the function list up to the IAC; processCommand then consumes the byte after it,
        // normally SE.
        while (b != IAC) {
            b = request.get();
        }
        // Set by any FUNCTIONS subnegotiation; processIAC needs it to report TN3270E success.
        this.tn3270eFunctionsFromTerminal = true;
        processCommand(request, response);
    }

    private void handle3270EDeviceType(ByteBuffer request, ByteBuffer response) throws IACException {
        // Only a DEVICE-TYPE REQUEST is parsed; other subcommands are left to processIAC's scan.
        byte b = request.get();
        if (b == TN3270E_REQUEST) {
            int bufPtr;
            byte[] buffer = new byte[request.remaining()];
            bufPtr = 0;
            // The terminal name ends at a byte equal to SEND, TN3270E_ASSOCIATE or IAC, and that
            // byte decides below whether an LU name follows.
            for (b = request.get(); b != SEND && b != TN3270E_ASSOCIATE && b != IAC; b = request.get()) {
                if (bufPtr == buffer.length) {
                    throw new IACException("Malformed buffer when reading terminalName");
                }
                buffer[bufPtr++] = b;
                if (!request.hasRemaining()) {
                    throw new IACException("Buffer unexpectedly empty");
                }
            }
            if (bufPtr != 0) {
                terminalName = new String(buffer, 0, bufPtr, Charset.forName("US-ASCII"));
            }

//--device-name/lun---------------------------------------
            if (b == SEND) {
                // After SEND, the LU name runs to the next IAC. For example,
                // 'L','U','0','1',IAC,SE gives "LU01", and processCommand then consumes the SE.
                bufPtr = 0;
                b = request.get(); // first byte of the LU name
                buffer = new byte[request.remaining()];
                for (; b != IAC; b = request.get()) {
                    if (bufPtr == buffer.length) {
                        throw new IACException("Malformed buffer when reading luName");
                    }
                    buffer[bufPtr++] = b;
                }
                // An empty LU name after SEND leaves luName and autoLun unchanged.
                if (bufPtr > 0) {
                    luName = new String(buffer, 0, bufPtr, Charset.forName("US-ASCII"));
                    processCommand(request, response);
                }
            } else {
                // Without SEND, a name is generated and registered, so processIAC's duplicate
                // check does not apply to it.
                luName = getNewAutoLun();
                autoLun = true;
            }
        }
    }


    /**
     * Agrees with WILL to EOR, TN3270E and TRANSMIT-BINARY and refuses every other option with
     * WONT; no flags change.
     */
    private byte handleDo(ByteBuffer request, ByteBuffer response) {
        byte option = request.get();
        if (option != END_OF_RECORD && option != TN3270E && option != TRANSMIT_BINARY) {
            response.put(IAC);
            response.put(WONT);
            response.put(option);
        } else {
            response.put(IAC);
            response.put(WILL);
            response.put(option);
        }
        return option;
    }

    /**
     * Every DONT is acknowledged with WONT and changes no state.
     */
    private byte handleDont(ByteBuffer request, ByteBuffer response) {
        byte option = request.get();
        response.put(IAC);
        response.put(WONT);
        response.put(option);
        return option;
    }

    /**
     * Only a WONT for TN3270E produces a reply.
     */
    private byte handleWont(ByteBuffer request, ByteBuffer response) {
        byte option = request.get();
        switch (option) {
            case END_OF_RECORD:
                // processIAC reports negotationFailed from now on, unless a later WILL
                // END-OF-RECORD sets Yes.
                terminalAcceptEor = EorAccepted.No;
                break;
            case TN3270E:
                // fall back to plain 3270: ask for the terminal type
                response.put(IAC);
                response.put(DO);
                response.put(TERMINAL_TYPE);
                // Stays Pending until the terminal-type subnegotiation sets P3270 or a WILL
                // TN3270E sets P3270e.
                protokoll = Protocol.Pending;
                break;
            case TERMINAL_TYPE:
                // Unknown makes processIAC return negotationFailed.
                protokoll = Protocol.Unknown;
                LOG.severe("Terminal rejected. It refused to send TERMINAL_TYPE");
        }
        return option;
    }

    private byte handleWILL(ByteBuffer request, ByteBuffer response) {
        byte option = request.get();
        // Options other than these four are refused with DONT.
        if (option != TN3270E && option != END_OF_RECORD && option != TRANSMIT_BINARY && option != TERMINAL_TYPE) {
            response.put(IAC);
            response.put(DONT);
            response.put(option);
        } else {
            switch (option) {
                // The terminal's answer, SB TERMINAL-TYPE IS name IAC SE, is parsed by
                // handleSubnegotiation.
                case TERMINAL_TYPE:
                    response.put(IAC);
                    response.put(SB);
                    response.put(TERMINAL_TYPE);
                    response.put(SEND);
                    response.put(IAC);
                    response.put(SE);
                    break;
                case END_OF_RECORD:
                    // A DO goes out only if this side had not already asked, so each request is
                    // answered once.
                    if (!EndOfRecordReqFromUs) {
                        response.put(IAC);
                        response.put(DO);
                        response.put(END_OF_RECORD);
                        EndOfRecordReqFromTerminal = true;
                    }
                    EndOfRecordReqFromTerminal = true;
                    terminalAcceptEor = EorAccepted.Yes;
                    break;
                case TN3270E:
                    // Same rule as for EOR; an offered TN3270E switches the protocol to P3270e
                    // whoever asked first.
                    if (!TN3270EReqFromUs) {
                        response.put(IAC);
                        response.put(DO);
                        response.put(TN3270E);
                    }
                    TN3270EReqFromTerminal = true;
                    protokoll = Protocol.P3270e;
                    break;
            }
        }
        return option;
    }

    private String getNewAutoLun() throws IACException {
        String newLun = "";
        // Takes the text between the first '/' and the first ':', so the address must contain
        // both.
        String ipAddr = remoteAdress.substring(remoteAdress.indexOf('/') + 1, remoteAdress.indexOf(':'));
        StringTokenizer ips = new StringTokenizer(ipAddr, ".");
        int freeIPPosition = ConfigurationHandler.getInstance().getFreeIPPosition();
        int numTokens = ips.countTokens();
        for (int i = 1; i < numTokens + 1; i++) {
            String ipnr = Integer.toHexString(Integer.parseInt(ips.nextToken()));
            if (i != freeIPPosition) {
                if (ipnr.length() == 1) {
                    ipnr = "0" + ipnr;
                }
                newLun += ipnr.toUpperCase();
            } else //freeIPPostion is set
            {
                newLun += "00";
            }
        }

        // With position 0 there is no counter slot, so a name that is already taken cannot be made
        // unique.
        if (freeIPPosition == 0 && knownLUs.contains(newLun)) {
            throw new IACException("Kein eindeutige LUName möglich. FreiIPStelle muss gesetzt sein.");
        }


        int lunCount = 1;

        // Converts the 1-based part number into the character offset of its two digits. For
        // position 4 the offset is 6, so collisions give "0A010201", "0A010202" and so on, with
        // decimal counters up to 99.
        freeIPPosition = (freeIPPosition - 1) * 2;
        while (knownLUs.contains(newLun)) {
            String s;
            if (lunCount < 10) {
                s = Integer.toString(0) + Integer.toString(lunCount);
            } else if (lunCount >= 100) {
                throw new IACException("Kein eindeutige LUName möglich. " +
                        "100 sessions mit gleich IP address ist nicht möglich.");
            } else {
                s = Integer.toString(lunCount);
            }

            newLun = newLun.substring(0, freeIPPosition) +
                    s + newLun.substring(freeIPPosition + 2, newLun.length());

            lunCount++;
        }

        // Registered before any reply is sent, so a second connection from the same address gets
        // the next counter value.
        knownLUs.add(newLun);

        return newLun;
    }

    public String getTerminalName() {
        return this.terminalName;
    }

    public String getLuName() {
        return this.luName;
    }

    public boolean is3270e() {
        return protokoll == Protocol.P3270e;
    }

    /**
     * False once the name has been generated by getNewAutoLun.
     */
    public boolean isLuNameFromTerminal() {
        return !autoLun;
    }

    /**
     * Called when a session disconnects. The LUNAME needs to be removed from the known
     * LUNames so it is available for other terminals.
     */
    public void lunDisconnected() {
        // Frees the name for any connection; the set is unchanged if the name was not registered.
        knownLUs.remove(luName);
    }
}
