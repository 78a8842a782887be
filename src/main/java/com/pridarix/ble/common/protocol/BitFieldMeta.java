/*
 * Encodes and decodes one BitField-annotated field of an object to and from a byte array using
 * reflection. The constructor caches the annotation's attributes and rejects unsupported field
 * types. read() decodes bytes at offset into the field, write() encodes the field into a buffer
 * the caller has already sized, size() reports how many bytes the value needs, and describe()
 * formats it for logs. Numbers are read and written big-endian through ByteBuffer, byte-reversed
 * when swap is set and narrowed to the msb..lsb range. Strings and byte arrays use offset, len and
 * pairwise swapping. Out-of-range and reflection errors are caught and logged, so a failed call
 * leaves the field or buffer as it was at the throw.
 */
package com.pridarix.ble.common.protocol;

import android.util.Log;

import com.pridarix.ble.common.utils.BitsHelper;
import com.pridarix.ble.common.utils.HexBin;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public class BitFieldMeta {

    private static final String logTag = BitFieldMeta.class.getSimpleName();

    public final Field field;
    public final int offset;
    public final int len;
    public final int msb;
    public final int lsb;
    public final boolean swap;
    public final String charset;
    public final boolean word;
    public final boolean utf8;

    /**
     * setAccessible lets private fields be read and written. Only long, int, short, byte, byte[]
     * and String fields are accepted, and any other type throws IllegalArgumentException.
     */
    BitFieldMeta(Field field, BitField bitField) throws IllegalArgumentException {
        field.setAccessible(true);
        this.field = field;
        offset = bitField.offset();
        len = bitField.len();
        // msb is capped at 63 but has no lower bound, so it stays 63 by default even for int and
        // short fields.
        msb = bitField.msb() > 63 ? 63 : bitField.msb();
        lsb = bitField.lsb();
        swap = bitField.swap();
        charset = bitField.charset();
        word = bitField.word();
        utf8 = bitField.utf8();

        Class<?> type = field.getType();
        if (type != long.class && type != int.class && type != String.class &&
                type != byte[].class && type != byte.class && type != short.class) {
            throw new IllegalArgumentException("Field type not supported");
        }
    }

    /**
     * The buffer must already be large enough for offset plus the encoded value, since writes past
     * its end throw and are only logged. A null String field throws NullPointerException inside
     * writeString, which is printed, and nothing is written.
     */
    void write(byte[] data, Object object) {
        Class<?> type = field.getType();
        try {
            if (type == long.class) {
                writeLong(data, field.getLong(object));
            }
            if (type == int.class) {
                writeInt(data, field.getInt(object));
            } else if (type == byte.class) {
                writeByte(data, field.getByte(object));
            } else if (type == short.class) {
                writeShort(data, field.getShort(object));
            } else if (type == byte[].class) {
                writeBytes(data, (byte[]) field.get(object));
            } else if (type == String.class) {
                writeString(data, (String) field.get(object));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            Log.w(logTag, "Write > " + field.getName() + " >>> IndexOutOfBoundsException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each type is decoded from data starting at offset. When data is too short for that type, the
     * IndexOutOfBoundsException is logged and the field keeps its previous value.
     */
    void read(byte[] data, Object object) {
        Class<?> type = field.getType();
        try {
            if (type == long.class) {
                field.setLong(object, readLong(data));
            } else if (type == int.class) {
                field.setInt(object, readInt(data));
            } else if (type == String.class) {
                field.set(object, readString(data));
            } else if (type == byte[].class) {
                field.set(object, extractBytes(data));
            } else if (type == byte.class) {
                field.setByte(object, readByte(data));
            } else if (type == short.class) {
                field.setShort(object, readShort(data));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            Log.w(logTag, "Read > " + field.getName() + " >>> IndexOutOfBoundsException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces "\r\t name >> (offset, msb, lsb) > value". When reading the value throws, for
     * example calling toString on a null field, the value part stays "(null)".
     */
    String describe(Object object) {
        String value = "(null)";
        try {
            Class<?> type = field.getType();
            if (type == String[].class) {
                value = join((String[]) field.get(object), ' ');
            } else if (type == byte[].class) {
                value = HexBin.toHexString((byte[]) field.get(object));
            } else if (type == byte.class) {
                value = String.format(String.format("0x%02x", field.getByte(object)));
            } else {
                value = field.get(object).toString();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return String.format("\r\t%s >> (%d, %d, %d) > %s", field.getName(), offset, msb, lsb, value);
    }

    /**
     * Fixed-width types report their byte size. Strings report their encoded length in charset,
     * and byte arrays report their length, with a null array giving 0. A null String throws inside
     * encodedLength, which is printed, and the size stays 0. Neither offset nor len is added.
     */
    int size(Object object) {
        int size = 0;
        Class<?> type = field.getType();
        try {
            if (type == long.class) {
                size = 8;
            } else if (type == int.class) {
                size = 4;
            } else if (type == String.class) {
                String value = (String) field.get(object);
                size = encodedLength(value);
            } else if (type == byte[].class) {
                byte[] data = (byte[]) field.get(object);
                if (data != null) size = data.length;
            } else if (type == byte.class) {
                size = 1;
            } else if (type == short.class) {
                size = 2;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            Log.w(logTag, "Size > " + field.getName() + " >>> IndexOutOfBoundsException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return size;
    }

    private int encodedLength(String string) throws UnsupportedEncodingException {
        byte[] bytes = string.getBytes(charset);
        return bytes == null ? 0 : bytes.length;
    }

    /**
     * Returns null when offset is at or past the end of data. Otherwise it copies len bytes, or
     * everything from offset to the end when len is 0 or too large. For example, 10 bytes with
     * offset 6 and len 0 give 4 bytes.
     */
    private byte[] extractBytes(byte[] data) {
        byte[] res = null;
        if (offset < data.length) {
            int usedLen = len;
            if (usedLen == 0 || usedLen >= data.length - offset) {
                usedLen = data.length - offset;
            }
            res = new byte[usedLen];
            System.arraycopy(data, offset, res, 0, usedLen);
        }
        return res;
    }

    /**
     * Copies the single byte at offset and ignores msb, lsb and swap.
     */
    private byte readByte(byte[] data) {
        return data[offset];
    }

    private short readShort(byte[] data) {
        // Wrapping with an offset places the buffer position at offset, so getShort reads the two
        // bytes there big-endian.
        short word = ByteBuffer.wrap(data, offset, 2).getShort();
        // byte swapping if requested
        if (swap) {
            word = swapShort(word);
        }
        // The possibly swapped word is passed with msb and lsb to BitsHelper.getShort, and its
        // result becomes the field value.
        return BitsHelper.getShort(word, msb, lsb);
    }

    private int readInt(byte[] data) {
        // Absolute big-endian read of the four bytes at offset.
        int word = ByteBuffer.wrap(data).getInt(offset);
        // byte swapping if requested
        if (swap) {
            word = swapInt(word);
        }
        return BitsHelper.getInt(word, msb, lsb);
    }

    private long readLong(byte[] data) {
        // Absolute big-endian read of the eight bytes at offset, then optionally reversed, before
        // BitsHelper.getLong applies the bit range.
        long dword = ByteBuffer.wrap(data).getLong(offset);
        // byte swapping if requested
        if (swap) {
            dword = swapLong(dword);
        }
        return BitsHelper.getLong(dword, msb, lsb);
    }

    private String readString(byte[] data) {
        String value = null;
        int usedLen = len;
        // A len of 0, or one reaching past the end, takes the rest of the array. When offset is
        // beyond the end, the remaining count is clamped to 0 rather than going negative.
        if (usedLen == 0 || usedLen >= data.length - offset) {
            usedLen = Math.max(0, data.length - offset);
        }
        byte[] subset = new byte[usedLen];
        System.arraycopy(data, offset, subset, 0, usedLen);

        if (swap) {
            subset = swapBytes(subset);
        }

        // With utf8 set, the bytes {0x00, 'A', 0x00, 'B'} reduce to "AB". An odd trailing byte is
        // dropped because the result has only usedLen / 2 bytes.
        if (utf8) {
            // keep only the second byte of every pair
            byte[] even = new byte[usedLen / 2];
            for (int i = 0; i + 1 < usedLen; i += 2) {
                even[i / 2] = subset[i + 1];
            }
            subset = even;
        }

        try {
            // trim removes leading and trailing whitespace and control characters, including
            // padding bytes of zero.
            value = new String(subset, charset).trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * When the range is narrower than 64 bits, the current long at offset is read in logical order
     * and the new value is merged into bits msb..lsb. The result is then stored back in wire
     * order, swapped if requested.
     */
    private void writeLong(byte[] data, long value) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        long mask;
        long word;
        long masked;

        // Apply the mask only when the bit field does not cover all 64 bits
        if ((msb < 63 || lsb > 0) && msb >= lsb) {
            word = buffer.getLong(offset);
            // swap input bytes if requested
            masked = swap ? swapLong(word) : word;
            // mask input data with bit field range
            mask = 0 | ((1L << (msb + 1 - lsb)) - 1L) << lsb;
            // insert the new bit field
            value = (masked & ~mask) | (value << lsb);
        }
        // With the full 64-bit range, or with msb below lsb, no merge happens and value replaces
        // all eight bytes.
        long res = swap ? swapLong(value) : value;
        buffer.putLong(offset, res);
    }

    private void writeInt(byte[] data, int value) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int mask;
        int word;
        int masked;

        // Apply the mask only when the bit field does not cover all 32 bits
        if ((msb < 31 || lsb > 0) && msb >= lsb) {
            // With the default msb of 63 and lsb of 0 this condition is false. An int field
            // without an explicit bit range therefore overwrites all four bytes without reading
            // them first.
            word = buffer.getInt(offset);
            // swap input bytes if requested
            masked = swap ? swapInt(word) : word;
            // mask input data with bit field range
            mask = 0 | ((1 << (msb + 1 - lsb)) - 1) << lsb;
            // insert the new bit field
            value = (masked & ~mask) | (value << lsb);

        }
        // Swapping back after the merge keeps the buffer in the same byte order it was read in.
        int res = swap ? swapInt(value) : value;
        buffer.putInt(offset, res);
    }

    private void writeByte(byte[] data, byte value) {
        data[offset] = value;
    }

    /**
     * Writes big-endian, or little-endian when swap is set. For example, 0x1234 gives 0x12 0x34,
     * or 0x34 0x12 when swapped. msb and lsb are not applied.
     */
    private void writeShort(byte[] data, short value) {
        if (swap) {
            data[offset] = (byte) (value & 0xFF);
            data[offset + 1] = (byte) ((value >>> 8) & 0xFF);
        } else {
            data[offset] = (byte) ((value >>> 8) & 0xFF);
            data[offset + 1] = (byte) (value & 0xFF);
        }
    }

    /**
     * swap writes a swapped copy, so the caller's array, such as a byte[] field, is left as it
     * is. If either array is null, nothing is written.
     */
    private void writeBytes(byte[] buffer, byte[] data) {
        if (buffer == null || data == null) {
            // operation not supported
        } else {
            // byte swapping if requested
            if (swap) {
                data = swapBytes(data);
            }
            // The whole data length is copied at offset regardless of len. A buffer that is too
            // short throws IndexOutOfBoundsException, which write() logs.
            System.arraycopy(data, 0, buffer, offset, data.length);
        }
    }

    /**
     * The encoded bytes go through writeBytes, so swap pairs them as on read, but the utf8
     * pair-skipping of readString has no counterpart on write.
     */
    private void writeString(byte[] data, String value) {
        try {
            byte[] bytes = value.getBytes(charset);
            writeBytes(data, bytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Exchanges the two bytes, so 0x1234 becomes 0x3412. The unsigned shift and the 0xFF mask keep
     * sign extension out of the high byte.
     */
    public static short swapShort(short value) {
        short b1 = (short) ((value >>> 8) & 0xFF);
        short b2 = (short) (value & 0xFF);
        return (short) (b2 << 8 | b1);
    }

    /**
     * Reverses all eight bytes, so byte 0 becomes byte 7. The fields never overlap, so + gives the
     * same result as |.
     */
    public static long swapLong(long value) {
        long b1 = (value) & 0xff;
        long b2 = (value >> 8) & 0xff;
        long b3 = (value >> 16) & 0xff;
        long b4 = (value >> 24) & 0xff;
        long b5 = (value >> 32) & 0xff;
        long b6 = (value >> 40) & 0xff;
        long b7 = (value >> 48) & 0xff;
        long b8 = (value >> 56) & 0xff;
        return ((b1 << 56) + (b2 << 48) + (b3 << 40) + (b4 << 32) + (b5 << 24)
                + (b6 << 16) + (b7 << 8) + b8);
    }

    /**
     * Reverses the four bytes, so 0x11223344 becomes 0x44332211.
     */
    public static int swapInt(int value) {
        int b1 =  value        & 0xff;
        int b2 = (value >> 8)  & 0xff;
        int b3 = (value >> 16) & 0xff;
        int b4 = (value >> 24) & 0xff;

        return b1 << 24 | b2 << 16 | b3 << 8 | b4 << 0;
    }

    /**
     * Adds the delimiter after each element, and trim then removes the trailing one when it is
     * whitespace. A null array gives an empty string.
     */
    public static String join(String[] collection, char delimiter) {
        String string = new String();

        if (collection != null) {
            for (int i = 0, l = collection.length; i < l; i++) {
                string += collection[i] + delimiter;
            }
            string = string.trim();
        }

        return string;
    }

    /**
     * Swaps neighbouring bytes into a new array and keeps an odd last byte in place, so {1, 2, 3}
     * gives {2, 1, 3}. A null input returns null.
     */
    public static byte[] swapBytes(byte[] input) {
        byte[] result = null;
        if (input != null) {
            result = new byte[input.length];
            for (int i = 0; i+1 < input.length; i += 2) {
                result[i] = input[i+1];
                result[i+1] = input[i];
            }
            if (input.length % 2 == 1) {
                result[input.length-1] = input[input.length-1];
            }
        }
        return result;
    }

    /**
     * Swaps neighbouring byte pairs directly in the given array. A null array has length 0, so the
     * loop does not run.
     */
    public static void swapBytesInPlace(byte[] data) {
        byte copyByte = 0;
        int usedLen = (data == null) ? 0 : data.length;
        for (int i = 0; i < usedLen; i += 2) {
            copyByte = data[i];
            data[i] = data[i + 1];
            data[i + 1] = copyByte;
        }
    }

    public static int readUnsignedShort(byte[] data) {
        // Reads the first two bytes as an unsigned big-endian value, so {0x01, 0x02} gives 258 and
        // {0xFF, 0xFF} gives 65535.
        return ((data[0] & 0xff) << 8) | (data[1]) & 0xff;
    }

    /**
     * Odd-length data is padded with one zero byte before the pairs are swapped, so {A, B, C}
     * lands in out as {B, A, 0, C}. Null arrays or a negative offset write nothing.
     */
    public static void writeSwapped(byte[] out, int offset, byte[] data) {
        if (out != null && offset >= 0 && data != null) {
            byte[] s;
            if (data.length % 2 != 0) {
                byte[] t = new byte[data.length + 1];
                System.arraycopy(data, 0, t, 0, data.length);
                t[data.length] = 0;
                s = swapBytes(t);
            } else {
                s = swapBytes(data);
            }
            System.arraycopy(s, 0, out, offset, s.length);
        }
    }
}
