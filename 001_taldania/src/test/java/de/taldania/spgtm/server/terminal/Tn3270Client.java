/*
 * A TN3270E terminal for tests, run over one socket. readScreen is the only read loop: it answers
 * telnet DO requests and TN3270E subnegotiations as they arrive, and it returns once a 3270 data
 * record has been applied to the screen. The screen is held as three parallel arrays (characters,
 * field attributes, modified flags) plus the cursor. type, tab and eraseField change that state
 * locally, and submit turns the modified fields into an ENTER record whose answer readScreen then
 * reads. After a DEVICE-TYPE REJECT, readScreen returns null and requestAgain retries with another
 * LU.
 */
package de.taldania.spgtm.server.terminal;

import de.taldania.spgtm.server.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A small TN3270E terminal for the tests: negotiates TN3270E (optionally asking for an LU), keeps
 * a 24x80 screen from Erase/Write records (SBA, SF, SFE, IC), and answers with AID, cursor address
 * and the modified fields, in EBCDIC Cp273.
 */
public class Tn3270Client implements Closeable {

    private static final Charset EBCDIC = Charset.forName("Cp273");
    /**
     * Positions run from 0 to 1919, row by row, so row r, column c is r*80+c; every address step
     * wraps modulo SIZE.
     */
    private static final int SIZE = 24 * 80;
    private static final int IAC = 0xFF, SB = 0xFA, SE = 0xF0, WILL = 0xFB, DO = 0xFD, EOR = 0xEF;
    /**
     * Subnegotiation bodies are compared as signed bytes, which works here because each of these
     * codes is below 128.
     */
    private static final int TN3270E = 40, OPT_EOR = 25, DEVICE_TYPE = 2, FUNCTIONS = 3, IS = 4, REJECT = 6,
            REQUEST = 7, SEND = 8, CONNECT = 1;
    /** The 3270 codes of the six-bit halves of a 12-bit buffer address. */
    private static final int[] ADDRESS_CODES = {0x40, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B,
        0x4C, 0x4D, 0x4E, 0x4F, 0x50, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E,
        0x5F, 0x60, 0x61, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F, 0xF0, 0xF1,
        0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F};

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    /**
     * Sent as the CONNECT name in the DEVICE-TYPE REQUEST; when it is null, the request names no
     * LU.
     */
    private String requestedLu;
    /**
     * The LU named in DEVICE-TYPE IS, or null when that reply had no CONNECT part.
     */
    private String luName;
    /**
     * While this is non-null, readScreen returns null instead of waiting for a screen.
     */
    private Integer rejectReason;

    /**
     * A position with attribute >= 0 is a field attribute and shows as blank, while -1 marks a
     * character cell; modified is read only at attribute positions.
     */
    private final char[] screen = new char[SIZE];
    private final int[] attribute = new int[SIZE];
    private final boolean[] modified = new boolean[SIZE];
    private int cursor;

    public Tn3270Client(int port, String lu) throws IOException {
        socket = new Socket("localhost", port);
        // Every blocking read, including the one in isClosedByServer, fails after 90 seconds.
        socket.setSoTimeout(90000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        requestedLu = lu;
        Arrays.fill(attribute, -1);
    }

    /** Connects and negotiates; returns once the first screen has arrived. */
    public static Tn3270Client connect(int port, String lu) throws IOException {
        // The constructor only opens the socket; the whole negotiation runs inside readScreen as
        // the server's requests arrive.
        Tn3270Client client = new Tn3270Client(port, lu);
        client.readScreen();
        return client;
    }

    /** Connects to the test server's terminal port as lu and logs user on. */
    public static Tn3270Client loggedOn(String lu, String user) throws IOException {
        Tn3270Client terminal = connect(TestServer.TERMINAL_PORT, lu);
        terminal.logon(user, "secret");
        return terminal;
    }

    public String getLuName() {
        return luName;
    }

    /** The reason byte of a DEVICE-TYPE REJECT, or null. */
    public Integer getRejectReason() {
        return rejectReason;
    }

    /** Reads telnet commands and records until a 3270 screen has been applied. */
    public String readScreen() throws IOException {
        // The outer loop repeats for each finished record that is not a screen, so the method ends
        // only on a screen, a reject, or an exception such as EOF or a read timeout.
        while (true) {
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            while (true) {
                int b = in.readUnsignedByte();
                if (b != IAC) {
                    record.write(b);
                    continue;
                }
                int command = in.readUnsignedByte();
                if (command == IAC) {
                    record.write(IAC);
                } else if (command == EOR) {
                    break;
                } else if (command == DO) {
                    int option = in.readUnsignedByte();
                    send(IAC, WILL, option);
                } else if (command == SB) {
                    subnegotiation();
                    if (rejectReason != null) {
                        return null;
                    }
                } else if (command == WILL || command == 0xFC || command == 0xFE) {
                    in.readUnsignedByte();
                }
            }
            byte[] data = record.toByteArray();
            // A record is applied only if its first header byte is zero and it is longer than the
            // five-byte header; anything else is discarded and reading goes on.
            if (data.length > 5 && data[0] == 0) {
                apply(data, 5);
                return text();
            }
        }
    }

    private void subnegotiation() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Unescaping: for IAC IAC the first byte is dropped, the second is kept and previous
        // resets to 0, so a following SE counts as data; an unpaired IAC followed by SE ends the
        // body.
        int previous = 0;
        while (true) {
            int b = in.readUnsignedByte();
            if (previous == IAC && b == SE) {
                break;
            }
            if (b != IAC || previous == IAC) {
                body.write(b);
            }
            previous = b == IAC && previous != IAC ? IAC : 0;
        }
        byte[] sb = body.toByteArray();
        if (sb.length < 3 || sb[0] != TN3270E) {
            return;
        }
        if (sb[1] == SEND && sb[2] == DEVICE_TYPE) {
            requestDevice();
        } else if (sb[1] == DEVICE_TYPE && sb[2] == IS) {
            int connect = indexOf(sb, CONNECT, 3);
            // The LU name is everything after the first CONNECT byte from index 3 on, so a body
            // ending in 1 'L' 'U' '1' yields LU1.
            luName = connect < 0 ? null : new String(sb, connect + 1, sb.length - connect - 1, StandardCharsets.US_ASCII);
            send(IAC, SB, TN3270E, FUNCTIONS, REQUEST, IAC, SE);
        } else if (sb[1] == DEVICE_TYPE && sb[2] == REJECT) {
            // The reason is the fifth body byte; a shorter body records 0, so a reject is still
            // noted.
            rejectReason = sb.length > 4 ? (int) sb[4] : 0;
        }
    }

    private void requestDevice() throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // Builds IAC SB TN3270E DEVICE-TYPE REQUEST, the device type, an optional CONNECT and LU,
        // then IAC SE, and writes it in one flush.
        request.write(new byte[] {(byte) IAC, (byte) SB, TN3270E, DEVICE_TYPE, REQUEST});
        request.write("IBM-3278-2-E".getBytes(StandardCharsets.US_ASCII));
        if (requestedLu != null) {
            request.write(CONNECT);
            request.write(requestedLu.getBytes(StandardCharsets.US_ASCII));
        }
        request.write(new byte[] {(byte) IAC, (byte) SE});
        out.write(request.toByteArray());
        out.flush();
    }

    /** After a DEVICE-TYPE REJECT: requests lu instead; returns the first screen. */
    public String requestAgain(String lu) throws IOException {
        requestedLu = lu;
        // readScreen checks this after each subnegotiation, so a stale value would end the next
        // call with null.
        rejectReason = null;
        requestDevice();
        return readScreen();
    }

    private static int indexOf(byte[] bytes, int value, int from) {
        for (int i = from; i < bytes.length; i++) {
            if (bytes[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private void apply(byte[] data, int start) {
        int i = start;
        // The first byte after the header is the write command; only the two erase codes clear the
        // screen, and other commands write over what is already there.
        int command = data[i++] & 0xFF;
        if (command == 0xF5 || command == 0x7E) {
            Arrays.fill(screen, '\0');
            Arrays.fill(attribute, -1);
            Arrays.fill(modified, false);
        }
        i++; // WCC
        // Writing starts at position 0 unless an SBA moves it.
        int address = 0;
        while (i < data.length) {
            int b = data[i++] & 0xFF;
            switch (b) {
                case 0x11: // SBA
                    address = decode(data[i], data[i + 1]);
                    i += 2;
                    break;
                case 0x1D: // SF
                    setAttribute(address, data[i++] & 0xFF);
                    address = (address + 1) % SIZE;
                    break;
                case 0x29: { // SFE
                    // The pair whose type byte is 0xC0 gives the attribute; without such a pair
                    // the field gets attribute 0.
                    int pairs = data[i++] & 0xFF;
                    int value = 0;
                    for (int p = 0; p < pairs; p++, i += 2) {
                        if ((data[i] & 0xFF) == 0xC0) {
                            value = data[i + 1] & 0xFF;
                        }
                    }
                    setAttribute(address, value);
                    address = (address + 1) % SIZE;
                    break;
                }
                case 0x13: // IC
                    cursor = address;
                    break;
                default:
                    // A zero byte stays a null, and any other byte is decoded alone from EBCDIC;
                    // either way the cell stops being an attribute.
                    screen[address] = b == 0 ? '\0' : new String(new byte[] {(byte) b}, EBCDIC).charAt(0);
                    attribute[address] = -1;
                    address = (address + 1) % SIZE;
            }
        }
    }

    private void setAttribute(int address, int value) {
        attribute[address] = value;
        screen[address] = '\0';
        // Bit 0x01 of an incoming attribute presets the modified flag, so submit also returns such
        // fields when nothing was typed into them.
        modified[address] = (value & 0x01) != 0;
    }

    private static int decode(byte high, byte low) {
        // When the top two bits are zero the address is 14-bit binary (0x01 0x00 gives 256);
        // otherwise each byte gives its low six bits, so 0x40 0xC1 gives (0<<6)|1 = 1.
        if ((high & 0xC0) == 0) {
            return ((high & 0x3F) << 8) | (low & 0xFF);
        }
        return ((high & 0x3F) << 6) | (low & 0x3F);
    }

    private static byte[] encode(int address) {
        // Address 81 uses table entries 81>>6 = 1 and 81&0x3F = 17.
        return new byte[] {(byte) ADDRESS_CODES[address >> 6], (byte) ADDRESS_CODES[address & 0x3F]};
    }

    /** The attribute position of the field that holds address, or -1. */
    private int fieldOf(int address) {
        // Searches backwards from the address itself and wraps: for address 0 with an attribute at
        // 1919, i=1 gives (0-1+1920)%1920 = 1919.
        for (int i = 0; i < SIZE; i++) {
            int a = (address - i + SIZE) % SIZE;
            if (attribute[a] >= 0) {
                return a;
            }
        }
        return -1;
    }

    /** Types text at the cursor into an unprotected field. */
    public Tn3270Client type(String text) {
        int field = fieldOf(cursor);
        // Attribute bit 0x20 marks a protected field.
        if (field < 0 || (attribute[field] & 0x20) != 0) {
            throw new IllegalStateException("cursor " + cursor + " is not in an input field");
        }
        // Characters are written cell by cell from the cursor without checking where the field
        // ends.
        for (char c : text.toCharArray()) {
            screen[cursor] = c;
            cursor = (cursor + 1) % SIZE;
        }
        modified[field] = true;
        return this;
    }

    /** Moves the cursor to the start of its field and erases the field, as HOME and ERASE EOF. */
    public Tn3270Client eraseField() {
        int field = fieldOf(cursor);
        // The cursor goes to the first cell after the attribute.
        cursor = (field + 1) % SIZE;
        // Clears up to the next attribute, stopping at the last screen position without wrapping.
        for (int p = cursor; p < SIZE && attribute[p] < 0; p++) {
            screen[p] = '\0';
        }
        modified[field] = true;
        return this;
    }

    /** Moves the cursor to the next unprotected field. */
    public Tn3270Client tab() {
        // Looks from one past the cursor all the way round, skipping protected attributes.
        for (int i = 1; i <= SIZE; i++) {
            int a = (cursor + i) % SIZE;
            if (attribute[a] >= 0 && (attribute[a] & 0x20) == 0) {
                cursor = (a + 1) % SIZE;
                return this;
            }
        }
        throw new IllegalStateException("no input field");
    }

    /** Sends ENTER with the modified fields and returns the next screen. */
    public String enter() throws IOException {
        submit();
        return readScreen();
    }

    /** Sends ENTER with the modified fields without waiting for an answer. */
    public void submit() throws IOException {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Five zero bytes form the header, followed by the ENTER AID byte and the cursor address.
        record.write(new byte[5]);
        record.write(0x7D);
        record.write(encode(cursor));
        // For example, an attribute at 100 followed by A, a null and B sends SBA, the address 101
        // and "AB".
        for (int a = 0; a < SIZE; a++) {
            if (attribute[a] >= 0 && modified[a]) {
                int start = (a + 1) % SIZE;
                record.write(0x11);
                record.write(encode(start));
                StringBuilder value = new StringBuilder();
                // Nulls are dropped, and the field ends at the next attribute or at the last
                // screen position.
                for (int p = start; p < SIZE && attribute[p] < 0; p++) {
                    if (screen[p] != '\0') {
                        value.append(screen[p]);
                    }
                }
                record.write(value.toString().getBytes(EBCDIC));
            }
        }
        write(record);
    }

    /** Sends the CLEAR key and returns the next screen. */
    public String clear() throws IOException {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Same header, then only the CLEAR AID byte, with no cursor address or fields.
        record.write(new byte[5]);
        record.write(0x6D);
        write(record);
        return readScreen();
    }

    /** Types the command into the command field of the start screen and sends it. */
    public String command(String command) throws IOException {
        return type(command).enter();
    }

    public String logon(String user, String password) throws IOException {
        // Expects the cursor to start in the user field and the password field to be the next
        // unprotected one.
        return type(user).tab().type(password).enter();
    }

    private void write(ByteArrayOutputStream record) throws IOException {
        // IAC EOR ends the record, which is the marker the server side reads up to.
        record.write(IAC);
        record.write(EOR);
        out.write(record.toByteArray());
        out.flush();
    }

    private void send(int... bytes) throws IOException {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            b[i] = (byte) bytes[i];
        }
        out.write(b);
        out.flush();
    }

    /** The screen as 24 lines of 80 characters; attribute bytes and nulls show as blanks. */
    public String text() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < SIZE; i++) {
            // Attributes and nulls show as blanks, so each line has exactly 80 characters and a
            // newline.
            text.append(attribute[i] >= 0 || screen[i] == '\0' ? ' ' : screen[i]);
            if (i % 80 == 79) {
                text.append('\n');
            }
        }
        return text.toString();
    }

    /** True once the server has closed the connection. */
    public boolean isClosedByServer() {
        try {
            // If data arrives instead of end of stream, one byte is consumed and the connection
            // counts as open.
            return in.read() < 0;
        } catch (EOFException e) {
            return true;
        } catch (IOException e) {
            // Any other I/O error, a read timeout included, counts as closed only if its message
            // mentions a reset.
            return e.getMessage() != null && e.getMessage().contains("reset");
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
