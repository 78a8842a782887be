package com.pridarix.ble.common.utils;

import com.pridarix.framework.utils.JBLog;

public class BitsHelper {

    private static final String TAG = BitsHelper.class.getSimpleName();

    /**
     * Returns bits lsb..msb inclusive of sourceBits, moved down to bit 0; for example 0xABCDEF
     * with msb 23 and lsb 20 gives 0xA. An index outside 0..63, or lsb above msb, throws
     * IndexOutOfBoundsException.
     */
    public static long getLong(final long sourceBits, final int msb, final int lsb) {
        if (lsb > msb) {
            throw new IndexOutOfBoundsException("Invalid bit indexes, lsb > msb");
        }

        if (msb > 63) {
            throw new IndexOutOfBoundsException("Invalid most significant bit index, msb > 63");
        }

        if (lsb < 0) {
            throw new IndexOutOfBoundsException("Invalid least significant bit index, lsb < 0");
        }

        long result = sourceBits;

        // msb 63 skips the mask because Java uses only the low 6 bits of a long shift count: 1L <<
        // 64 is 1, so the mask would be 0 and clear everything.
        if (msb < 63) {
            // Keeps bits 0..msb; for example msb 7 gives (1L << 8) - 1 = 0xFF. Masking happens
            // before the shift, while msb still names the original bit position.
            final long mask = (1L << (msb + 1)) - 1;
            result &= mask;
        }

        if (lsb > 0) {
            // Use logical shift to right-fill rather than sign-fill zeros.
            result = result >>> lsb;
        }

        return result;
    }

    /**
     * @param sourceBits The source bits
     * @param msb        The most significant bit of the source bits
     * @param lsb        The least significant bit of the source bits
     * @return Returns true if the specified bit range are set to be non-zero.
     */
    public static boolean isBitSet(final long sourceBits, final int msb, final int lsb) {
        final long bitInt = getLong(sourceBits, msb, lsb);
        return bitInt != 0;
    }

    /**
     * @param sourceBits The source bits
     * @param msb        The most significant bit of the source bits
     * @param lsb        The least significant bit of the source bits
     * @return Returns the extracted bits
     * <p/>
     * Example:
     * long value = 0xABCDEF;
     * int bits = getIntFromLong(value, 23, 20) // bits = 0xA
     */
    public static int getIntFromLong(final long sourceBits, final int msb, final int lsb) {
        // The cast keeps only the low 32 bits. A range wider than 32 bits loses its top bits, and
        // a 32-bit range with its top bit set comes back negative.
        return (int) getLong(sourceBits, msb, lsb);
    }

    public static int getInt(final int sourceBits, final int msb, final int lsb) {
        // Widening without the mask would copy the sign bit into bits 32..63. With the mask, a
        // range above bit 31 reads as zero. msb up to 63 is still accepted.
        return (int) getLong((0x00000000ffffffffL & sourceBits), msb, lsb);
    }

    /**
     * @param sourceBits The source bits
     * @param msb        The most significant bit of the source bits
     * @param lsb        The least significant bit of the source bits
     * @return Returns the extracted bits
     * <p/>
     * Example:
     * long value = 0xABCDEF;
     * short bits = getShortFromLong(value, 23, 20) // bits = 0xA
     */
    public static short getShortFromLong(final long sourceBits, final int msb, final int lsb) {
        return (short) getLong(sourceBits, msb, lsb);
    }

    public static short getShort(final short sourceBits, final int msb, final int lsb) {
        // The mask stops sign extension, so bits 16..63 read as zero. The result is cast back to
        // short, so getShort((short) 0x8000, 15, 0) returns a negative value.
        return (short) getLong((0x000000000000ffffL & sourceBits), msb, lsb);
    }

    /**
     * @param sourceBits The source bits
     * @param msb        The most significant bit of the source bits
     * @param lsb        The least significant bit of the source bits
     * @return Returns the extracted bits
     * <p/>
     * Example:
     * long value = 0xABCDEF;
     * byte bits = getByteFromLong(value, 23, 20) // bits = 0xA
     */
    public static byte getByteFromLong(final long sourceBits, final int msb, final int lsb) {
        return (byte) getLong(sourceBits, msb, lsb);
    }

    public static byte getByte(final byte sourceBits, final int msb, final int lsb) {
        // The mask stops sign extension; for example getByte((byte) 0x80, 7, 0) extracts 0x80 and
        // the cast returns -128.
        return (byte) getLong((0x00000000000000ffL & sourceBits), msb, lsb);
    }

    /**
     * Only logs each case through JBLog and never throws. Expected values come from nibble 0xA: a
     * 4-bit field gives 10, and the same nibble as the top of an 8-bit field gives 160.
     */
    public static void runSelfTest() {
        long result;

        result = getLong(0xA000000000000000L, 63, 60);
        JBLog.debug(TAG + "Test", "getLong(0xA000000000000000L, 63, 60) > 10 vs. " + result + " > " + ((result == 10) ? "true" : "false"));  // 10

        result = getLong(0xA000000000000000L, 63, 56);
        JBLog.debug(TAG + "Test", "getLong(0xA000000000000000L, 63, 56) > 160 vs. " + result + " > " + ((result == 160) ? "true" : "false")); // 160

        result = getLong(0xA000000000000000L, 63, 63);
        JBLog.debug(TAG + "Test", "getLong(0xA000000000000000L, 63, 63) > 1 vs. " + result + " > " + ((result == 1) ? "true" : "false")); // 1

        result = getLong(0xA0000000000000L, 55, 52);
        JBLog.debug(TAG + "Test", "getLong(0xA0000000000000L, 55, 52) > 10 vs. " + result + " > " + ((result == 10) ? "true" : "false")); // 10

        result = getLong(0xA0000000L, 31, 28);
        JBLog.debug(TAG + "Test", "getLong(0xA0000000L, 31, 28) > 10 vs. " + result + " > " + ((result == 10) ? "true" : "false")); // 10

        result = getLong(0xA0000000L, 31, 24);
        JBLog.debug(TAG + "Test", "getLong(0xA0000000L, 31, 24) > 160 vs. " + result + " > " + ((result == 160) ? "true" : "false")); // 160

        result = getLong(0xA000L, 15, 12);
        JBLog.debug(TAG + "Test", "getLong(0xA000L, 15, 12) > 10 vs. " + result + " > " + ((result == 10) ? "true" : "false")); // 10

        result = getLong(0xA000L, 15, 8);
        JBLog.debug(TAG + "Test", "getLong(0xA000L, 15, 8) > 160 vs. " + result + " > " + ((result == 160) ? "true" : "false")); // 160

        result = getLong(0xAL, 7, 0);
        JBLog.debug(TAG + "Test", "getLong(0xAL, 7, 0) > 10 vs. " + result + " > " + ((result == 10) ? "true" : "false")); // 10

        result = getLong(0xAL, 1, 1);
        JBLog.debug(TAG + "Test", "getLong(0xAL, 7, 0) > 1 vs. " + result + " > " + ((result == 1) ? "true" : "false")); // 1

        result = getLong(0xAL, 0, 0);
        JBLog.debug(TAG + "Test", "getLong(0xAL, 7, 0) > 0 vs. " + result + " > " + ((result == 0) ? "true" : "false")); // 0

        // Each bad index pair must throw; reaching the error log means no exception was raised.
        try {
            getLong(0xAL, 64, 0);
            JBLog.error(TAG + "Test", "getLong(0xAL, 64, 0) > Failed");
        }
        catch (IndexOutOfBoundsException e) {
            JBLog.debug(TAG + "Test", "getLong(0xAL, 64, 0) > " + e.getMessage());
        }

        try {
            getLong(0xAL, 32, 33);
            JBLog.error(TAG + "Test", "getLong(0xAL, 32, 33) > Failed");
        }
        catch (IndexOutOfBoundsException e) {
            JBLog.debug(TAG + "Test", "getLong(0xAL, 32, 33) > " + e.getMessage());
        }

        try {
            getLong(0xAL, 0, -1);
            JBLog.error(TAG + "Test", "getLong(0xAL, 0, -1) > Failed");
        }
        catch (IndexOutOfBoundsException e) {
            JBLog.debug(TAG + "Test", "getLong(0xAL, 0, -1) > " + e.getMessage());
        }

    }

}
