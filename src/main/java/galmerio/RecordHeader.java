/*
 * Reads three little-endian 32-bit integers in a row from a byte array, starting at offset, into
 * base, pageSize and pageCount.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class RecordHeader {
    int base;
    int pageSize;
    int pageCount;

    public void read(byte[] bytes, int offset) {
        base = ByteUtil.readIntLE(bytes, offset);
        offset += 4;
        pageSize = ByteUtil.readIntLE(bytes, offset);
        offset += 4;
        pageCount = ByteUtil.readIntLE(bytes, offset);
    }
}
