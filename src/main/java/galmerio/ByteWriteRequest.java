package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * This represents a request packet to write four bytes of data.
 * The four bytes will be written at an aligned address.
 *
 */
public class ByteWriteRequest extends HeaderOnlyPacket {
    
    /** the address to write to */
    public int address;
    
    /** The value to write */
    public int value;

    public ByteWriteRequest() {
        super(6, 4 + 1);
    }
    
    /* (non-Javadoc)
     * @see galmerio.Packet#writePayload(byte[], int)
     */
    public void writePayload(byte[] buffer, int startIdx) {
        ByteUtil.writeIntLE(buffer, startIdx, address);
        buffer[4 + startIdx] = (byte) value;
    }
}
