package galmerio;

/**
 * Sleep record.
 */
public class SleepRecord extends DataRecord
{
    public int activity;
    public int sleepMetric;

    /**
     * Construct a new sleep record
     */
    public SleepRecord()
    {
        super(4);
    }

    /**
     * Construct a new sleep record from a source byte stream.
     * 
     * @param type record type
     * @param size payload size
     * @param source incoming galmerio stream
     * @param offset offset within galmerio stream
     */
    SleepRecord(int type, int size, byte[] source, int offset)
    {
        super(4, size);
        assert (type == 4);

        // Two payload bytes, each read unsigned as 0..255.
        activity = source[offset++] & 0xff;
        sleepMetric = source[offset++] & 0xff;
    }

    /*
     * (non-Javadoc)
     * @see galmerio.DataRecord#getPayloadSize()
     */
    @Override
    public int getPayloadSize()
    {
        return 4;
    }

    /*
     * (non-Javadoc)
     * @see galmerio.DataRecord#writeTo(byte[], int)
     */
    @Override
    public int writeTo(byte[] outBuffer, int offset)
    {
        // The header goes first, so the payload starts 2 bytes after the given offset.
        offset = super.writeTo(outBuffer, offset);

        // Only the low 8 bits of each value are written.
        outBuffer[offset++] = (byte)activity;
        outBuffer[offset++] = (byte)sleepMetric;

        return offset;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "SLEEP: activity: " + activity + " sleep metric: "
                + sleepMetric;
    }
}
