package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Wraps a tagged item in a payload wrapper for easy export to byte array.
 */
public class PayloadWrapper
{
    public int        header;
    public TaggedItem item;

    public final int getSize()
    {
        // Two header bytes plus the item. The size is 0 when no item is set, so toBytes then
        // yields an empty array.
        return ((item != null) ? (2 + item.getSize()) : 0);
    }

    /**
     * Export wrapper to a byte array.
     */
    public byte[] toBytes()
    {
        byte[] b = new byte[getSize()];
        writeTo(b, 0);
        return b;
    }

    /**
     * Write wrapper to a byte array.
     * 
     * @param b outgoing byte array
     * @param off offset within byte array
     * 
     * @return number of bytes written to output
     */
    public int writeTo(byte[] b, int off)
    {
        int size = 0;

        // Nothing is written when the buffer is null or has fewer than 2 bytes left.
        if ((b != null) && ((b.length - off) >= 2))
        {
            ByteUtil.writeShortLE(b, off, header);

            if (item != null)
            {
                size = item.writeTo(b, off + 2);
            }
        }
        // The count covers the 2 header bytes plus whatever the item reported writing.
        size += 2;
        return size;
    }

    /**
     * Parse wrapper from a byte array.
     * 
     * @param b incoming byte array
     * @return true if wrapper successfully parsed
     */
    public boolean parse(byte[] b)
    {
        return (readFrom(b, 0));
    }

    /**
     * Read wrapper from a byte array at a given offset.
     * 
     * @param b incoming byte array
     * @param off offset within byte array
     * 
     * @return true if wrapper successfully read
     */
    public boolean readFrom(byte[] b, int off)
    {
        boolean isok = false;

        if ((b != null) && (b.length >= 2))
        {
            // The header is 2 bytes at off, and the tagged item starts right after it.
            header = ByteUtil.readShortLE(b, off);

            item = TaggedItem.parse(b, off + 2);

            // An unknown tag makes TaggedItem.parse return null, so this reports false.
            if (item != null)
            {
                isok = true;
            }
        }
        return isok;
    }
}
