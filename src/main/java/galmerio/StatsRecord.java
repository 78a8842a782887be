package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Statistics record.
 */
public class StatsRecord extends DataRecord
{
    public int idleSeconds;
    public int restSeconds;
    public int activeSeconds;

    /**
     * Construct a new statistics record.
     */
    public StatsRecord()
    {
        super(7);
    }

    /**
     * Construct a new statistics record from a source byte stream.
     * 
     * @param type record type
     * @param size payload size
     * @param source incoming galmerio stream
     * @param offset offset within galmerio stream
     */
    StatsRecord(int type, int size, byte[] source, int offset)
    {
        super(7, size);
        assert (type == 7);

        // Three 16-bit counts. The 0xffff mask keeps each one in 0..65535 whatever sign the read
        // returns.
        idleSeconds = ByteUtil.readShortLE(source, offset) & 0xffff;
        offset += 2;
        restSeconds = ByteUtil.readShortLE(source, offset) & 0xffff;
        offset += 2;
        activeSeconds = ByteUtil.readShortLE(source, offset) & 0xffff;
        offset += 2;
    }

    /*
     * (non-Javadoc)
     * @see galmerio.DataRecord#getPayloadSize()
     */
    @Override
    public int getPayloadSize()
    {
        return 8;
    }

    /*
     * (non-Javadoc)
     * @see galmerio.DataRecord#writeTo(byte[], int)
     */
    @Override
    public int writeTo(byte[] outBuffer, int offset)
    {
        offset = super.writeTo(outBuffer, offset);

        // Layout mirrors the constructor: idle, rest, then active, 2 bytes each after the header.
        // Values wider than 16 bits cannot be carried.
        ByteUtil.writeShortLE(outBuffer, offset, idleSeconds);
        offset += 2;
        ByteUtil.writeShortLE(outBuffer, offset, restSeconds);
        offset += 2;
        ByteUtil.writeShortLE(outBuffer, offset, activeSeconds);
        offset += 2;

        return offset;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "STATS: idle sec: " + idleSeconds + " rest secs: " + restSeconds
                + " active secs: " + activeSeconds;

    }
}
