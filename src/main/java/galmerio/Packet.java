package galmerio;

/**
 * Context free class that defines the methods available on all packet objects.
 *
 */
public abstract class Packet {
    
    /** The header for this packet */
    public PacketHeader header;
    
    /**
     * Instantiates a new packet with a specified payload length
     * 
     * @param payloadLength The payload length
     */
    protected Packet(int payloadLength) {
        super();
        header = new PacketHeader();
        header.length = payloadLength;
    }
    
    /**
     * Instantiates a new packet with an opcode and a specified payload length
     * 
     * @param opcode The opcode to set on the packet
     * @param payloadLength The payload length
     */
    protected Packet(int opcode, int payloadLength) {
        this(payloadLength);
        header.opcode = opcode;
    }
  
    
    /**
     * Creates a byte array that is the byte representation of this packet.
     * The result byte array length will be 4 + length exactly. 
     * 
     * 
     * @return The bytes of the packet
     */
    public byte[] toBytes() {
        byte[] result = new byte[4 + header.length];
        header.write(result);
        writePayload(result, 6);
        return result;
    }
    
    /**
     * Writes this packet's payload to the provided buffer starting
     * at the specified index. The caller may only write uo to 
     * the length of the payload.
     * 
     *  @param buffer The buffer to write into
     *  @param startIdx The index in the buffer to start writing from
     */
    public abstract void writePayload(byte[] buffer, int startIdx);
    
}
