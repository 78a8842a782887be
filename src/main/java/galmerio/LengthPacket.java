/*
 * Serializes type 16 as the type byte, length as one byte, a little-endian 32-bit timestamp at
 * offset+2, and the payload from offset+6.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class LengthPacket extends HeaderPacket
{
    public int length;
    public int timestamp;
    public byte[] payload;

    public LengthPacket() {
        super(16);
    }

    @Override
    public void writeTo(final byte[] buffer, final int offset) {
        super.writeTo(buffer, offset);
        int timestampOffset = offset + 2;
        buffer[offset + 1] = (byte)this.length;
        ByteUtil.writeIntLE(buffer, timestampOffset, this.timestamp);
        // Copies exactly 57 bytes whatever length holds, so payload needs at least 57 bytes and
        // buffer needs room through offset+62.
        System.arraycopy(this.payload, 0, buffer, timestampOffset + 4, 57);
    }

    @Override
    public int size() {
        return super.size() + 1 + 4 + this.length;
    }
}
