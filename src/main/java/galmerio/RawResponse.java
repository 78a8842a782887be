package galmerio;

/**
 * Encapsulates a raw response packet, which is merely a single byte array.
 *
 */
public class RawResponse extends PacketResponse {
    
    /** The raw payload */
    public byte[] data;

    /**
     * Instantiates a raw response packet.
     * 
     * @param header
     *      A filled in header for this response packet
     */
    RawResponse(PacketHeader header) {
        super(header);
    }

    /**
     * Reads the payload buffer and creates a separate buffer for only this data.
     * 
     * @see galmerio.PacketResponse#readPayload(byte[], int) 
     */
    protected void readPayload(byte[] buffer, int startIdx) {
        int len = Math.max(0, Math.min(header.length, buffer.length) - startIdx);
        this.data = new byte[len];
        System.arraycopy(buffer, startIdx, data, 0, len);
    }
}
