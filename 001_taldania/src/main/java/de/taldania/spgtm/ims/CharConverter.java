/*
 * Converts bytes between the terminal charset (Cp273) and the transaction monitor charset
 * (ISO-8859-1) by decoding with one and encoding with the other. It also converts longs to and
 * from packed decimal through PackDec, optionally without a sign nibble, and formats millisecond
 * durations as clock strings. The two charsets are static state that initialize sets, and it must
 * run before any conversion method.
 */
package de.taldania.spgtm.ims;

import de.taldania.spgtm.exception.ConverterException;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import name.benjaminjwhite.zdecimal.DataException;
import name.benjaminjwhite.zdecimal.DecimalOverflowException;
import name.benjaminjwhite.zdecimal.FixedPointDivideException;
import name.benjaminjwhite.zdecimal.PackDec;

/**
 * Provides methods to convert between the format used by the transaction
 * monitor and the format of the terminal, and between longs and packed decimals.
 * 
 */
public class CharConverter {
	
	public static final int MILLIS_PER_SEC = 1000;
	public static final int MILLIS_PER_MIN = MILLIS_PER_SEC * 60;
	public static final int MILLIS_PER_HOUR = MILLIS_PER_MIN * 60;
	public static final int MILLIS_PER_DAY = MILLIS_PER_HOUR * 24;
	
	private static Charset termCharset;
	private static Charset tmCharset;
	
	/**
	 * Only the first call sets the charsets; later calls find termCharset already set and do
	 * nothing.
	 */
	public static void initialize() {
		if (termCharset == null) {
			termCharset = Charset.forName("Cp273");
			tmCharset = Charset.forName("ISO-8859-1");
		}
	}
	
	public static byte[] toTransactionMonitor(byte[] terminalBytes) {
		return tmCharset.encode(termCharset.decode(ByteBuffer.wrap(terminalBytes))).array();
	}
	
	public static byte[] toTerminal(byte[] transactionMonitorBytes) {
		return termCharset.encode(tmCharset.decode(ByteBuffer.wrap(transactionMonitorBytes)))
				.array();
	}
	
	public static byte[] toTerminal(String value) {
		return value.getBytes(termCharset);
	}
	
	/**
	 * Trailing zero bytes are treated as padding and trimmed; an empty or all-zero array yields
	 * the empty string.
	 */
	public static String fromTerminal(byte[] terminalBytes) {
		int curLen = terminalBytes.length - 1;
		while (curLen >= 0 && terminalBytes[curLen] == 0) {
			curLen--;
		}
		if (curLen < 0) {
			return "";
		}
		return new String(terminalBytes, 0, curLen + 1, termCharset);
	}
	
	public static byte[] toTransactionMonitor(String value) {
		return value.getBytes(tmCharset);
	}
	
	/**
	 * Reads up to the first zero byte and ignores anything after it, so a leading zero gives the
	 * empty string.
	 */
	public static String fromTransactionMonitor(byte[] transactionMonitorBytes) {
		int curLen = 0;
		while (curLen < transactionMonitorBytes.length && transactionMonitorBytes[curLen] != 0) {
			curLen++;
		}
		if (curLen == 0) {
			return "";
		}
		return new String(transactionMonitorBytes, 0, curLen, tmCharset);
	}
	
	/**
	 * Converts the whole buffer for logging, replacing zero bytes with spaces
	 * (the given array is modified in place).
	 */
	public static String getTransactionMonitorLogString(byte[] transactionMonitorBytes) {
		int curLen = 0;
		for (; curLen < transactionMonitorBytes.length; curLen++) {
			if (transactionMonitorBytes[curLen] == 0) {
				transactionMonitorBytes[curLen] = 0x20;
			}
		}
		// curLen always ends at the array length, so only an empty array gives the empty string.
		if (curLen == 0) {
			return "";
		}
		return new String(transactionMonitorBytes, 0, curLen, tmCharset);
	}
	
	/**
	 * With sign false the result holds digits only: the value times 10 is packed into one extra
	 * byte, and that last byte, holding the added zero digit and the sign, is dropped. For
	 * example, 123 with len 2 packs 1230 into three bytes and keeps the first two, 01 23.
	 */
	public static byte[] longToPack(long lnum, int len, boolean sign) throws ConverterException {
		int length = len;
		if (!sign) {
			length += 1;
		}
		byte[] bytes = new byte[length];
		try {
			PackDec.longToPack(lnum * (!sign ? 10 : 1), bytes, 0, length);
		} catch (DecimalOverflowException e) {
			throw new ConverterException(e.getMessage(), e);
		}
		if (!sign) {
			byte[] original = bytes;
			bytes = new byte[len];
			System.arraycopy(original, 0, bytes, 0, len);
		}
		return bytes;
	}
	
	/**
	 * Reverses longToPack: unsigned input gets the byte 0x0C appended, a zero digit plus a
	 * positive sign nibble, and the extra digit is divided away. For example, 01 23 becomes 01 23
	 * 0C, read as 1230, giving 123.
	 */
	public static long packToLong(byte[] pack, int len, boolean sign) throws ConverterException {
		long result = 0;
		int length = len;
		byte[] bytes = pack;
		if (!sign) {
			length += 1;
			bytes = new byte[length];
			System.arraycopy(pack, 0, bytes, 0, len);
			bytes[len] = 0xc;
		}
		try {
			result = PackDec.packToLong(bytes, 0, length);
			if (!sign) {
				result /= 10;
			}
			return result;
		} catch (DataException e) {
			throw new ConverterException(e.getMessage(), e);
		} catch (FixedPointDivideException e) {
			throw new ConverterException(e.getMessage(), e);
		}
	}
	
	public static String getTimeString(long diff, boolean withDays, boolean withMillis) {
		// For example, 90061001 ms with days gives "1 days 01:01:01".
		long days = diff / MILLIS_PER_DAY;
		// Days are removed here even when withDays is false, so whole days never appear in the
		// clock part.
		diff %= MILLIS_PER_DAY;
		long hours = diff / MILLIS_PER_HOUR;
		diff %= MILLIS_PER_HOUR;
		long mins = diff / MILLIS_PER_MIN;
		diff %= MILLIS_PER_MIN;
		long secs = diff / MILLIS_PER_SEC;
		long millis = diff % MILLIS_PER_SEC;
		String s = "";
		if (withDays) {
			s += String.format("%d days ", days);
		}
		s += String.format("%02d:%02d:%02d", hours, mins, secs);
		if (withMillis) {
			s += String.format(".%03d", millis);
		}
		return s;
	}
}
