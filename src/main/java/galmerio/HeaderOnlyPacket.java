package galmerio;

/**
 * A packet that merely contains an opcode and 1 byte of padding.
 *
 */
public class HeaderOnlyPacket extends Packet {
    
    /**
     * Instantiates a new packet with no arguments.
     * @param opcode Creates a packet with this opcode
     */
    protected HeaderOnlyPacket(int opcode, int payloadSize) {
        super(opcode, 2+payloadSize);
    }

    public static HeaderOnlyPacket create(int opcode) {
        return new HeaderOnlyPacket(opcode, 1);
    }
    
    /**
     * Returns the total packet size that includes the header
     */
    public int getSize() {
        return 4 + header.length;
    }

    public void writePayload(byte[] buffer, int startIdx) {
        // no real payload; the padding bytes stay zero
        if (header.opcode != 1) {
        }
    } 
}
