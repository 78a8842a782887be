/*
 * Serializes type 17 into 11 bytes: the type byte, then startValue and endValue as little-endian
 * 32-bit values at offset+1 and offset+5, then flags as a little-endian 16-bit value at offset+9.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class TimedPacket extends HeaderPacket {
    public int startValue;
    public int endValue;
    public int flags;

    public TimedPacket() {
        super(17);
    }

    @Override
    public void writeTo(byte[] buffer, int offset) {
        int _offset = offset;
        super.writeTo(buffer, _offset);
        ++_offset;
        ByteUtil.writeIntLE(buffer, _offset, startValue);
        _offset += 4;
        ByteUtil.writeIntLE(buffer, _offset, endValue);
        _offset += 4;
        ByteUtil.writeShortLE(buffer, _offset, flags);
    }

    @Override
    public int size() {
        return super.size() + 4 + 4 + 2;
    }
}
