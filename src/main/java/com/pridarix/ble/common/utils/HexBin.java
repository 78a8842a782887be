package com.pridarix.ble.common.utils;

/**
 * Acts as container class for hexadecimal operations.
 */
public final class HexBin {


    /**
     * The tables cover 7-bit ASCII only; characters at or above 128 are rejected before indexing.
     */
    private static final int ASCII_LIMIT = 128;


    /**
     * Entries stay -1 for every character that is not a hex digit; fromHexString treats -1 as a
     * failure.
     */
    private static final byte[] DECODE_TABLE = new byte[ASCII_LIMIT];

    /**
     * Holds upper-case digits only, so toHexString always produces upper case such as "0A".
     */
    private static final char[] ENCODE_TABLE = new char[16];


    private static final int HEX_RADIX = 16;


    static {
        // initialize the hex byte table (sets all values to -1)
        for (int i = 0; i < DECODE_TABLE.length; i++)
            DECODE_TABLE[i] = (byte) -1;

        // 0 through 9 is mapped to values 0 through 9
        for (int i = '9'; i >= '0'; i--) // process 0x30 to 0x39 (0-9)
            DECODE_TABLE[i] = (byte) (i - '0' + 0);

        // A through F is mapped to values 10 through 15 (0xA to 0xF)
        for (int i = 'F'; i >= 'A'; i--) // process 0x41 to 0x46 (A-F)
            DECODE_TABLE[i] = (byte) (i - 'A' + 10);

        // a through f is mapped to values 10 through 15 (0xA to 0xF)
        for (int i = 'f'; i >= 'a'; i--) // process 0x61 to 0x66 (a-f)
            DECODE_TABLE[i] = (byte) (i - 'a' + 10);
    }

    static {
        // 0 through 9 is mapped to values 0 through 9
        for (int i = 0; i < 10; i++)
            ENCODE_TABLE[i] = (char) (i + '0');
        // A through F is mapped to values 10 through 15 (0xA to 0xF)
        for (int i = 10; i <= 15; i++)
            ENCODE_TABLE[i] = (char) (i + 'A' - 10);
    }


    /**
     * Converts the byte array to a hex string. Thread-safe.
     *
     * @param ba byte array to convert to hex string, may be null
     * @return a hex string representing the byte array or null if <code>ba</code>
     *         is null
     */
    public static String toHexString(byte[] ba) {
        // return early if the byte array is null
        if (ba == null) return null;
        // Two characters per byte; an empty array gives an empty string.
        char[] chars = new char[ba.length * 2];
        for (int i = 0, len = ba.length; i < len; i++) {
            int value = ba[i];
            // Maps signed bytes -128..-1 to 128..255 so value >> 4 stays within 0..15; for example
            // (byte) 0xAB is -85, becomes 171, and encodes as "AB".
            if (value < 0) {
                value += 256;
            }
            // element[2i] -> upper half of i'th byte
            chars[i * 2] = ENCODE_TABLE[value >> 4]; // use upper 4 bits
            // element[2i+1] -> lower half of i'th byte
            chars[i * 2 + 1] = ENCODE_TABLE[value & 0x0f]; // use lower 4 bits
        }
        return new String(chars);
    }

    /**
     * Converts hex string to a byte array. Thread-safe.
     *
     * @param hexString hex string to convert to a byte array
     * @return a byte array equal to the hex string, or null if the string is null,
     *         has an odd length or contains a non-hex character
     */
    public static byte[] fromHexString(String hexString) {
        // return early if 'hexString' is null
        if (hexString == null) {
            return null;
        }
        // check length and return null if not even number of digits
        int len = hexString.length();
        // An empty string passes this check and yields an empty array.
        if (len % 2 != 0) {
            return null;
        }
        char hex[] = hexString.toCharArray();
        byte[] result = new byte[len / 2];
        // convert 2 hex characters to a byte
        for (int i = 0, z = result.length; i < z; i++) {
            // The range check must come before the table lookup, or a character of 128 or above
            // would index past the table. Both upper and lower case are accepted.
            byte b1 = (hex[i * 2] < ASCII_LIMIT) ? DECODE_TABLE[hex[i * 2]] : -1;
            if (b1 == -1) return null; // non-hex character
            byte b2 = (hex[i * 2 + 1] < ASCII_LIMIT) ? DECODE_TABLE[hex[i * 2 + 1]] : -1;
            if (b2 == -1) return null; // non-hex character
            // set this byte
            result[i] = (byte) ((b1 << 4) | b2);
        }
        return result;
    }

}
