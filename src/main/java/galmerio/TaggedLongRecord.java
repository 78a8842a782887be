package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Long-valued tagged item.
 */
public class TaggedLongRecord extends TaggedItem
{
    private long value;

    /**
     * Construct empty long value record.
     */
    public TaggedLongRecord()
    {
        // Tag 8 means one 8-byte long as payload, 9 bytes in total.
        super(8);
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#writeTo(byte[], int)
     */
    @Override
    public int writeTo(byte[] outBuffer, int offset)
    {
        super.writeTo(outBuffer, offset);
        ByteUtil.writeLongBE(outBuffer, offset + 1, value);
        return getSize();
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#readFrom(byte[], int)
     */
    @Override
    public void readFrom(byte[] inBuffer, int offset)
    {
        // offset already points past the tag.
        value = ByteUtil.readLongBE(inBuffer, offset);
    }
}
