/*
 * Checks that a fresh PCB stamps its terminal name and the current date and time as packed
 * decimals that CharConverter reads back, that a PCB read from those bytes writes exactly
 * SEND_SIZE bytes, and the packed-decimal rules for signs, digits and overflow;
 * CharConverter.initialize runs once before the tests.
 */
package de.taldania.spgtm.ims;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.taldania.spgtm.exception.ConverterException;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PcbPackedDecimalTest {

    @BeforeAll
    static void charsets() {
        CharConverter.initialize();
    }

    @Test
    void pcbCarriesItsDateAndTimeAsPackedDecimalsThatReadBack() throws Exception {
        Calendar before = new GregorianCalendar();
        PCB pcb = new PCB();
        pcb.setTerminalName("LU000001");
        byte[] bytes = pcb.getPcbByteArray();
        assertEquals(PCB.SIZE, bytes.length);
        assertEquals("LU000001", new String(bytes, 0, 8, "ISO-8859-1"));

        // The signed four-byte field holds the year times 1000 plus the day of year: seven digits
        // and a sign nibble.
        long yyyyddd = before.get(Calendar.YEAR) * 1000L + before.get(Calendar.DAY_OF_YEAR);
        byte[] fullDate = Arrays.copyOfRange(bytes, 48, 52);
        assertEquals(0x0C, fullDate[3] & 0x0F, "signed date ends in sign nibble C");
        assertEquals(yyyyddd, CharConverter.packToLong(fullDate, 4, true));
        // The unsigned field keeps only the last five date digits followed by a zero, e.g. a value
        // ending in 12345 reads as 123450.
        assertEquals(yyyyddd % 100000 * 10, CharConverter.packToLong(Arrays.copyOfRange(bytes, 12, 16), 4, false));

        // Six unsigned bytes give twelve digits; dividing by 1000000 drops the low six and leaves
        // hhmmss.
        long hhmmss = CharConverter.packToLong(Arrays.copyOfRange(bytes, 52, 58), 6, false) / 1000000;
        long now = before.get(Calendar.HOUR_OF_DAY) * 10000L + before.get(Calendar.MINUTE) * 100L + before.get(Calendar.SECOND);
        // The delta lets the hhmmss number differ by up to two between taking the clock and
        // building the PCB.
        assertEquals(now, hhmmss, 2.0);

        PCB read = new PCB();
        read.read(ByteBuffer.wrap(bytes));
        assertEquals("LU000001", read.getTerminalName());
        // the blank output descriptor reads back trimmed and is written 8 wide again
        read.setProgramName("SAMPLE");
        ByteBuffer sent = ByteBuffer.allocate(PCB.SEND_SIZE);
        read.write(sent);
        // write must advance the buffer by exactly SEND_SIZE bytes.
        assertEquals(PCB.SEND_SIZE, sent.position());
    }

    @Test
    void packedDecimalRules() throws Exception {
        // 1234 fills three bytes as digits 0 1 2 3 4 and sign C; -123 uses sign D after a leading
        // zero byte.
        assertArrayEquals(new byte[] {0x01, 0x23, 0x4C}, CharConverter.longToPack(1234, 3, true));
        assertArrayEquals(new byte[] {0x00, 0x12, 0x3D}, CharConverter.longToPack(-123, 3, true));
        assertArrayEquals(new byte[] {0x01, 0x23}, CharConverter.longToPack(123, 2, false));
        assertEquals(-123, CharConverter.packToLong(new byte[] {0x12, 0x3D}, 2, true));
        assertEquals(123, CharConverter.packToLong(new byte[] {0x12, 0x3F}, 2, true), "F reads as plus");
        // Unsigned fields have no sign nibble, so all four nibbles of 01 23 are digits.
        assertEquals(123, CharConverter.packToLong(new byte[] {0x01, 0x23}, 2, false));

        // 1000 needs four digits while two signed bytes hold three; A is not a digit; 3 is not a
        // sign nibble; eleven bytes of nines give 21 digits, more than a long holds.
        assertThrows(ConverterException.class, () -> CharConverter.longToPack(1000, 2, true));
        assertThrows(ConverterException.class, () -> CharConverter.packToLong(new byte[] {0x1A, 0x3C}, 2, true));
        assertThrows(ConverterException.class, () -> CharConverter.packToLong(new byte[] {0x12, 0x33}, 2, true));
        byte[] twentyDigits = new byte[11];
        Arrays.fill(twentyDigits, (byte) 0x99);
        twentyDigits[10] = (byte) 0x9C;
        assertThrows(ConverterException.class, () -> CharConverter.packToLong(twentyDigits, 11, true));
    }
}
