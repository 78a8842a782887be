package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * This class provides the implementation of a data request packet that
 * carries a block of data for the device.
 *
 */
public class DataRequest extends HeaderOnlyPacket {
    
    /** The address to write to */
    public int address;
    
    /** The offset index to where to write data */
    public int offset;
    
    /** A checksum for the data item */
    public int checksum;
    
    /** The data to write into the device */
    public byte[] data;

    public DataRequest() {
        super(4, 3);
    }
    
    /**
     * @see galmerio.Packet#writePayload(byte[], int) 
     */
    @Override
    public void writePayload(byte[] buffer, int startIdx) {
        ByteUtil.writeIntLE(buffer, startIdx, address);
        startIdx += 4;
        ByteUtil.writeIntLE(buffer, startIdx, offset);
        startIdx += 4;
        ByteUtil.writeIntLE(buffer, startIdx, checksum);
        startIdx += 2;  // the data starts two bytes after the checksum offset
        System.arraycopy(data, 0, buffer, startIdx, data.length);
    }
}
