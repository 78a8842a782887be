package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Integer-valued tagged item.
 */
public class IntegerRecord extends TaggedItem
{
    private int value;

    /**
     * Construct empty integer value record.
     */
    public IntegerRecord()
    {
        // Tag 4 means a 4-byte payload, 5 bytes in total.
        super(4);
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#writeTo(byte[], int)
     */
    @Override
    public int writeTo(byte[] outBuffer, int offset)
    {
        super.writeTo(outBuffer, offset);
        ByteUtil.writeIntLE(outBuffer, offset + 1, value);
        return getSize();
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#readFrom(byte[], int)
     */
    @Override
    public void readFrom(byte[] inBuffer, int offset)
    {
        // offset is the payload start; the tag was consumed by TaggedItem.parse.
        value = ByteUtil.readIntLE(inBuffer, offset);
    }
}
