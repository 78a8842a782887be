package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Base of the band records: a RecordHeader2 followed by header.length payload bytes.
 */
public abstract class RecordBase {

    public RecordHeader2 header;

    protected RecordBase(final int length) {
        this((byte) 0, length);
    }

    protected RecordBase(final byte type, final int length) {
        this.header = new RecordHeader2();
        this.header.type = type;
        this.header.length = length;
    }

    protected abstract void serialize(byte[] array, int offset);

    /**
     * The header, the payload and a checksum byte (header.length + 3 bytes), as the band expects
     * and Record.parse reads back.
     */
    public byte[] toBytes() {
        final byte[] bytes = new byte[this.header.length + 3];
        bytes[0] = this.header.type;
        bytes[1] = (byte) this.header.length;
        serialize(bytes, 2);
        ByteUtil.appendChecksum(bytes);
        return bytes;
    }
}
