/*
 * Stand-in for the packed-decimal library name.benjaminjwhite.zdecimal, which no package registry
 * serves. Only the members that the server calls; see README "Stand-ins".
 */
package name.benjaminjwhite.zdecimal;

/**
 * IBM packed decimal: two digits a byte, the last nibble the sign (C plus, D minus; F, A and E
 * read as plus, B as minus).
 */
public final class PackDec {

    private PackDec() {
    }

    /**
     * Packs num into len bytes of out from off, which hold 2 * len - 1 digits.
     */
    public static void longToPack(long num, byte[] out, int off, int len) throws DecimalOverflowException {
        long rest = num;
        int nibble = 2 * len - 1;
        setNibble(out, off, nibble--, num < 0 ? 0xD : 0xC);
        for (; nibble >= 0; nibble--) {
            setNibble(out, off, nibble, (int) Math.abs(rest % 10));
            rest /= 10;
        }
        if (rest != 0) {
            throw new DecimalOverflowException(num + " does not fit in " + len + " packed bytes");
        }
    }

    public static long packToLong(byte[] pack, int off, int len) throws DataException, FixedPointDivideException {
        int sign = pack[off + len - 1] & 0x0F;
        if (sign < 0xA) {
            throw new DataException(String.format("Invalid sign nibble %X", sign));
        }
        long result = 0;
        for (int nibble = 0; nibble < 2 * len - 1; nibble++) {
            int digit = (pack[off + nibble / 2] >> (nibble % 2 == 0 ? 4 : 0)) & 0x0F;
            if (digit > 9) {
                throw new DataException(String.format("Invalid digit %X", digit));
            }
            try {
                result = Math.addExact(Math.multiplyExact(result, 10L), digit);
            } catch (ArithmeticException e) {
                throw new FixedPointDivideException("Packed decimal exceeds a long");
            }
        }
        return sign == 0xD || sign == 0xB ? -result : result;
    }

    private static void setNibble(byte[] out, int off, int nibble, int value) {
        int index = off + nibble / 2;
        out[index] = (byte) (nibble % 2 == 0 ? (out[index] & 0x0F) | (value << 4) : (out[index] & 0xF0) | value);
    }
}
