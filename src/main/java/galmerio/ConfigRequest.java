package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * This class represents a configuration command that needs to be sent to the
 * device. 
 *
 */
public class ConfigRequest extends HeaderOnlyPacket {
    
    /** The type of configuration for this request */
    public int kind;
    
    /** Some byte setting for the Index */
    public int index;
    
    /** The action interval */
    public int interval;
    
    /** The action timeout */
    public int timeout;
    
    /** a threshold */
    public int threshold;
    
    /** The count associated with the action */
    public int count;
    
    /** The enabled setting */
    public boolean enabled;

    /**
     * Instantiates a configuration command request
     */
    public ConfigRequest() {
        super(3, 1+1+5*4);
    }
    
    /* (non-Javadoc)
     * @see galmerio.Packet#writePayload(byte[], int)
     */
    public void writePayload(byte[] buffer, int startIdx) {
        buffer[startIdx++] = (byte) kind;
        buffer[startIdx++] = (byte) index;
        ByteUtil.writeIntLE(buffer, startIdx, interval);
        startIdx += 4;
        ByteUtil.writeIntLE(buffer, startIdx, timeout);
        startIdx += 4;
        ByteUtil.writeIntLE(buffer, startIdx, threshold);
        startIdx += 4;
        ByteUtil.writeIntLE(buffer, startIdx, count);
        startIdx += 4;
        ByteUtil.writeIntLE(buffer, startIdx, enabled ? 1 : 0);
    }
}
