/*
 * Tagged item with tag 44, whose low nibble gives a 12-byte payload of four 24-bit little-endian
 * values. Its layout matches the tag-76 item.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Three byte record tagged item.
 */
public class ThreeByteRecord extends TaggedItem
{
    public int first;
    public int second;
    public int third;
    public int fourth;

    /**
     * Construct new three byte record
     */
    public ThreeByteRecord()
    {
	    super(44);
    }
    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#writeTo(byte[], int)
	     */
	    @Override
	    public int writeTo(byte[] outBuffer, int offset)
	    {
        // Writes the tag at offset, then advances offset one byte to the payload.
        super.writeTo(outBuffer, offset++);
		    ByteUtil.writeInt24LE(outBuffer, offset, first);
		    offset += 3;
		    ByteUtil.writeInt24LE(outBuffer, offset, second);
		    offset += 3;
		    ByteUtil.writeInt24LE(outBuffer, offset, third);
		    offset += 3;
		    ByteUtil.writeInt24LE(outBuffer, offset, fourth);
	        // Returns 13, the tag byte plus four 3-byte fields.
	        return getSize();
	    }

	    /*
	     * (non-Javadoc)
	     * @see galmerio.TaggedItem#readFrom(byte[], int)
	     */
	    @Override
	    public void readFrom(byte[] inBuffer, int offset)
	    {
	       // Reads twelve bytes starting just past the tag; the tag field is left at 44.
	       first = ByteUtil.readInt24LE(inBuffer, offset);
        offset += 3;
	       second = ByteUtil.readInt24LE(inBuffer, offset);
        offset += 3;
	       third = ByteUtil.readInt24LE(inBuffer, offset);
        offset += 3;
	       fourth = ByteUtil.readInt24LE(inBuffer, offset);
	    }
}
