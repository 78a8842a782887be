package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Encapsulates a response packet to a security request.
 *
 */
public class SecurityResponse extends PacketResponse {
    
    /** The sequence number of the device */ 
    public int sequence;
    
    /** The version of the security scheme */
    public int version;
    
    /** Whether ot not the scheme is locked or not */
    public boolean locked;
    
    /** A counter value */
    public int counter;
    
    /** The key for the device - always 16 bytes */
    public byte[] key;
    

    /**
     * Instantiates a security response packet.
     * 
     * @param header
     *      A filled in header for this response packet
     */
    SecurityResponse(PacketHeader header) {
        super(header);
        this.key = new byte[16];
    }

    /* (non-Javadoc)
     * @see galmerio.PacketResponse#readPayload(byte[], int)
     */
    protected void readPayload(byte[] buffer, int startIdx) {
        sequence = ByteUtil.readShortLE(buffer, startIdx);
        version = ByteUtil.readShortLE(buffer, startIdx + 2);
        locked = 0 != ByteUtil.readIntLE(buffer, startIdx);
        startIdx += 4;
        counter = ByteUtil.readIntLE(buffer, startIdx);
        System.arraycopy(buffer, startIdx + 4, key, 0, 16);
    }
}
