package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Character string tagged item.
 */
public class StringRecord extends TaggedItem
{
    private String text;

    /**
     * Construct empty string value record.
     */
    public StringRecord()
    {
        // Tag 64 is 0x40, whose low nibble gives no payload length; the string's own encoding sets
        // the size.
        super(64);
    }

    /**
     * Return the string value of this tagged item.
     * 
     * @return string value
     */
    public String getText()
    {
        return text;
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#writeTo(byte[], int)
     */
    @Override
    public int writeTo(byte[] b, int offset)
    {
        super.writeTo(b, offset);

        int limit = offset + 1;
        limit += ByteUtil.encodeUtf8(b, offset + 1, text);

        // Returns the tag byte plus the bytes writeString reported, not getSize().
        return (limit - offset);
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#readFrom(byte[], int)
     */
    @Override
    public void readFrom(byte[] b, int offset)
    {
        // Reads from the payload start, just past the tag.
        text = ByteUtil.decodeUtf8(b, offset);
    }
}
