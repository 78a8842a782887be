package galmerio;

/**
 * The two bytes in front of every band record: the type byte (-1 for a NAK, bit 7 set for a
 * response) and the payload length.
 */
public class RecordHeader2 {

    public byte type;
    public int length;

    public RecordHeader2() {
    }

    public void read(final byte[] data) {
        this.type = data[0];
        this.length = data[1] & 0xff;
    }
}
