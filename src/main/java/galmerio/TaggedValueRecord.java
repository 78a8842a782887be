package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Integer-valued tagged item.
 */
public class TaggedValueRecord extends TaggedItem
{
    public int value;

    /**
     * Construct integer record with initial value.
     */
    public TaggedValueRecord(int _value)
    {
        // Tag 2 means a 2-byte payload, 3 bytes in total.
        super(2);
        value = _value;
    }

    /**
     * Construct integer record with no value.
     */
    public TaggedValueRecord()
    {
        super(2);
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#writeTo(byte[], int)
     */
    @Override
    public int writeTo(byte[] outBuffer, int offset)
    {
        super.writeTo(outBuffer, offset);
        // Written as 16 bits after the tag, so values wider than a short are cut to 16 bits.
        ByteUtil.writeShortLE(outBuffer, offset + 1, value);
        return getSize();
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#readFrom(byte[], int)
     */
    @Override
    public void readFrom(byte[] inBuffer, int offset)
    {
    // offset is the payload start, just past the tag.
    value = ByteUtil.readShortLE(inBuffer, offset);
    }
}
