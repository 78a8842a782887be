/*
 * Writes only the type code, as one byte holding its low eight bits; subclasses write their fields
 * after it.
 */
package galmerio;

public class HeaderPacket extends Packet2 {

    public HeaderPacket(int type) {
        super(type);
    }

    public void writeTo(byte[] b, int offset) {
        b[offset] = (byte) type;
    }

    public int size() {
        return 1;
    }
}
