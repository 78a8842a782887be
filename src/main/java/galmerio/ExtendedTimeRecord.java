/*
 * Tagged item with tag 76, whose low nibble gives a 12-byte payload of four 24-bit little-endian
 * values. TaggedItem.parse creates it for that tag and then calls readFrom.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Extended time record tagged item.
 */
public class ExtendedTimeRecord extends TaggedItem
{
    public int first;
    public int second;
    public int third;
    public int fourth;

    public ExtendedTimeRecord()
    {
        super(76);
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#writeTo(byte[], int)
     */
    @Override
    public int writeTo(byte[] outBuffer, int offset)
    {
        // The post-increment passes the tag position to the base write, then moves offset onto the
        // first payload byte.
        super.writeTo(outBuffer, offset++);
        ByteUtil.writeInt24LE(outBuffer, offset, first);
        offset += 3;
        ByteUtil.writeInt24LE(outBuffer, offset, second);
        offset += 3;
        ByteUtil.writeInt24LE(outBuffer, offset, third);
        offset += 3;
        ByteUtil.writeInt24LE(outBuffer, offset, fourth);
        // Returns 13, the tag byte plus 12 payload bytes.
        return getSize();
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#readFrom(byte[], int)
     */
    @Override
    public void readFrom(byte[] inBuffer, int offset)
    {
        // Offset already points past the tag, and the tag field keeps its constructor value.
        first = ByteUtil.readInt24LE(inBuffer, offset);
        offset += 3;
        second = ByteUtil.readInt24LE(inBuffer, offset);
        offset += 3;
        third = ByteUtil.readInt24LE(inBuffer, offset);
        offset += 3;
        fourth = ByteUtil.readInt24LE(inBuffer, offset);
    }
}
