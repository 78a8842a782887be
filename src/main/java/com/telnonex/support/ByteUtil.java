/*
 * Static helpers that pack and unpack integers, longs, doubles and booleans in byte arrays in
 * little- or big-endian order, turn bytes into upper-case hex and UTF-8 text, and compute a CRC-16
 * and a one-byte additive checksum. No method checks offsets itself; out-of-range positions fail
 * with the array's own index exception.
 */
package com.telnonex.support;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@SuppressWarnings("unused")
public final class ByteUtil {

    private static final Logger LOG = Logger.forClass(ByteUtil.class);
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static byte extractByte(int value, int shiftBits) {
        // shiftBits counts bytes, not bits: extractByte(0x12345678, 1) shifts by 8 and returns
        // 0x56.
        return (byte) ((value >> (shiftBits << 3)) & 0xFF);
    }

    public static int readIntLE(byte[] data, int offset) {
        // Each byte is masked after shifting so sign extension from a negative byte cannot set
        // higher bits.
        return (data[offset] & 0xFF)
             | ((data[offset + 1] << 8) & 0xFF00)
             | ((data[offset + 2] << 16) & 0xFF0000)
             | ((data[offset + 3] << 24) & 0xFF000000);
    }

    public static int readIntBE(byte[] data, int offset) {
        return (data[offset + 3] & 0xFF)
             | ((data[offset + 2] << 8) & 0xFF00)
             | ((data[offset + 1] << 16) & 0xFF0000)
             | ((data[offset + 0] << 24) & 0xFF000000);
    }

    public static long readLongBE(byte[] data, int offset) {
        long result = 0;
        for (int shift = 56, i = 0; i < 8; shift -= 8, i++) {
            result |= (data[offset + i] & 0xFFL) << shift;
        }
        return result;
    }

    public static int readInt24BE(byte[] data, int offset) {
        // Always non-negative, from 0 to 0xFFFFFF.
        return (data[offset + 2] & 0xFF)
             | ((data[offset + 1] << 8) & 0xFF00)
             | ((data[offset + 0] << 16) & 0xFF0000);
    }

    public static int readInt24LE(byte[] data, int offset) {
        return (data[offset] & 0xFF)
             | ((data[offset + 1] << 8) & 0xFF00)
             | ((data[offset + 2] << 16) & 0xFF0000);
    }

    public static int readShortLE(byte[] data, int offset) {
        // The high byte is not masked, so the result is a sign-extended 16-bit value: {0x00, 0x80}
        // gives −32768.
        return (data[offset] & 0xFF) | (data[offset + 1] << 8);
    }

    public static int readShortBE(byte[] data, int offset) {
        return (data[offset + 1] & 0xFF) | (data[offset] << 8);
    }

    public static void writeShortLE(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) (value >> 8);
    }

    public static void writeShortBE(byte[] buffer, int offset, int value) {
        buffer[offset + 0] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) (value & 0xFF);
    }

    public static void writeInt24LE(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
    }

    public static void writeInt24BE(byte[] buffer, int offset, int value) {
        buffer[offset + 0] = (byte) (value >> 16);
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) value;
    }

    public static void writeIntLE(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
        buffer[offset + 3] = (byte) (value >> 24);
    }

    public static void writeIntBE(byte[] buffer, int offset, int value) {
        buffer[offset + 0] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    public static void writeLongBE(byte[] buffer, int offset, long value) {
        buffer[offset + 0] = (byte) (value >> 56);
        buffer[offset + 1] = (byte) (value >> 48);
        buffer[offset + 2] = (byte) (value >> 40);
        buffer[offset + 3] = (byte) (value >> 32);
        buffer[offset + 4] = (byte) (value >> 24);
        buffer[offset + 5] = (byte) (value >> 16);
        buffer[offset + 6] = (byte) (value >> 8);
        buffer[offset + 7] = (byte) value;
    }

    public static void writeBoolean(byte[] buffer, int offset, boolean flag) {
        // A boolean takes four bytes, 1 or 0 little-endian; readBoolean treats any non-zero int as
        // true.
        writeIntLE(buffer, offset, flag ? 1 : 0);
    }

    public static boolean readBoolean(byte[] data, int offset) {
        return readIntLE(data, offset) != 0;
    }

    public static void writeDoubleLE(byte[] buffer, int offset, double value) {
        // Writes the IEEE bits least significant byte first, the order readDoubleLE reads.
        long bitsBE = Double.doubleToLongBits(value);
        int shift = 0;
        for (int i = 0; i < 8; shift += 8, i++) {
            buffer[offset + i] = (byte) (bitsBE >> shift);
        }
    }

    public static double readDoubleLE(byte[] data, int offset) {
        long bits = 0;
        int shift = 0;
        for (int i = 0; i < 8; shift += 8, i++) {
            bits |= (data[offset + i] & 0xFFL) << shift;
        }
        return Double.longBitsToDouble(bits);
    }

    public static String toHex(byte[] data) {
        int len = data.length;
        // Two digits per byte: {0x0A, 0xFF} gives "0AFF"; an empty array gives an empty string.
        char[] chars = new char[len << 1];
        for (int i = 0; i < len; i++) {
            int unsigned = data[i] & 0xFF;
            chars[i << 1] = HEX_DIGITS[unsigned >>> 4];
            chars[(i << 1) + 1] = HEX_DIGITS[unsigned & 0xF];
        }
        return new String(chars);
    }

    public static String decodeUtf8(byte[] data, int offset) {
        Charset utf8 = StandardCharsets.UTF_8;
        // Decodes from offset to the end of the array; the charset's decode replaces malformed
        // input instead of throwing.
        ByteBuffer buf = ByteBuffer.wrap(data, offset, data.length - offset);
        CharBuffer decoded = utf8.decode(buf);
        return decoded.toString();
    }

    public static int encodeUtf8(byte[] buffer, int offset, String text) {
        Charset utf8 = StandardCharsets.UTF_8;
        ByteBuffer encoded = utf8.encode(text);
        int byteCount = encoded.remaining();
        // Throws IndexOutOfBoundsException if the encoded bytes don't fit after offset; returns
        // the count written.
        encoded.get(buffer, offset, byteCount);
        return byteCount;
    }

    public static int crc16(byte[] data) {
        // CRC-16 with polynomial 0x1021 and initial value 0xFFFF, one byte at a time; an empty
        // array gives 0xFFFF.
        int crc = 0xFFFF;
        int length = data.length;
        for (int i = 0; i < length; i++) {
            // crc is not masked in the loop; bits above 16 only reach this line via crc >>> 8, and
            // the & 0xFF below drops them along with the sign extension of data[i].
            int index = data[i] ^ (crc >>> 8);
            int xored = index & 0xFF;
            xored ^= xored >>> 4;
            crc = crc << 8 ^ xored << 12 ^ xored << 5 ^ xored;
        }
        return crc & 0xFFFF;
    }

    public static void appendChecksum(byte[] buffer) {
        int len = buffer.length;
        // The last byte is reserved for the checksum of all bytes before it, so the buffer needs
        // at least one byte.
        byte checksum = checksumByte(buffer, 0, len - 1);
        buffer[len - 1] = checksum;
    }

    public static byte checksumByte(byte[] data, int start, int end) {
        int sum = 0;
        for (int i = start; i < end; i++) {
            sum += data[i] & 0xFF;
        }
        // Returns the value that makes the unsigned byte sum a multiple of 256: 0x10 and 0x20 sum
        // to 0x30, giving 0xD0; a zero sum gives 256, which casts to 0.
        return (byte) (256 - (sum & 0xFF));
    }

    public static boolean verifyChecksum(byte[] data, int end) {
        boolean valid;
        // end is the index of the stored checksum byte covering bytes 0 to end − 1, so it must be
        // at least 1 and below the length.
        if (end <= 0 || end >= data.length) {
            LOG.error("count was outside the range of available data in checkChecksum");
            valid = false;
        } else {
            byte computed = checksumByte(data, 0, end);
            valid = computed == data[end];
        }
        return valid;
    }

    public static byte[] toByteArray(ArrayList byteList) {
        int size = byteList.size();
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++) {
            // Every element must be a Byte: other types throw ClassCastException and null fails on
            // unboxing.
            result[i] = (Byte) byteList.get(i);
        }
        return result;
    }

}
