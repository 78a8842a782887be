package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * This is a simple class for reading and writing the header of a packet.
 *
 */
public class PacketHeader {
    
    /** The length of the packet */
    public int length;
    
    /** The Opcode of the Packet */
    public int opcode;
    
    /**
     * Writes the packet header into the byte array provided from the 
     * start to whatever it has to. Only the first six bytes of the
     * byte array will be modified.
     * 
     * @param fill The array to fill
     */
    void write(byte[] fill) {
        ByteUtil.writeIntLE(fill, 0, length);
        ByteUtil.writeShortLE(fill, 4, opcode);
    }
    
    /**
     * Sets a packet header's information from the byte array.
     * 
     * @param source
     *      Reads 6 bytes from the source buffer in order to construct
     *      the header fields.
     */
    void read(byte[] source) {
        length = ByteUtil.readIntLE(source, 0);
        opcode = ByteUtil.readShortLE(source, 4);
    }
}
