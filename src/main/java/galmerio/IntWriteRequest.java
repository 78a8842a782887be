package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * This class represents a request to write an integer (4 byte value) to the
 * device.
 *
 */
public class IntWriteRequest extends HeaderOnlyPacket {
    
    /** The address to write to */
    public int address;
    
    /** The value to write */
    public int value;

    public IntWriteRequest() {
        super(2, 4 + 4);
    }
    
    /* (non-Javadoc)
     * @see galmerio.Packet#writePayload(byte[], int)
     */
    public void writePayload(byte[] buffer, int startIdx) {
        ByteUtil.writeIntLE(buffer, startIdx, address);
        ByteUtil.writeIntLE(buffer, 4 + startIdx, value);
    }

}
