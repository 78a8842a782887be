package galmerio;

import com.telnonex.support.Logger;

/**
 * Abstract base class for galmerio tagged items.
 */
public abstract class TaggedItem
{
    private static final Logger LOG = Logger.forClass(TaggedItem.class);

    private int                  tag;

    /**
     * Construct tagged item with tag value.
     * 
     * @param tagValue
     */
    protected TaggedItem(int tagValue)
    {
        tag = tagValue;
    }

    /** Return tag value associated with this item */
    public int getTag()
    {
        return tag;
    }

    /**
     * Return the total size: one tag byte plus the payload length.
     */
    public final int getSize()
    {
        // e.g. tag 4 gives 5 bytes in total.
        return 1 + getPayloadLength();
    }

    /**
     * Return the payload length (determined from tag).
     */
    protected final int getPayloadLength()
    {
        // The low nibble of the tag is the payload length, 0..15; e.g. tag 40 (0x28) carries 8
        // bytes and tag 60 (0x3C) carries 12.
        return (tag & 0xf);
    }

    /**
     * Write to an incoming buffer.
     * 
     * @param b byte array
     * @param offset index into byte array
     * @return number of bytes written
     */
    public int writeTo(byte[] b, int offset)
    {
        // Writes only the tag byte. Subclasses put their payload from offset + 1 and return
        // getSize().
        b[offset] = (byte)tag;
        return (1);
    }

    /**
     * Read from an incoming buffer.
     * 
     * @param b byte array
     * @param offset index into byte array
     */
    public void readFrom(byte[] b, int offset)
    {
        // Reads the tag byte itself. Subclass overrides instead receive the payload offset from
        // parse.
        tag = b[offset] & 0xff;
    }

    /**
     * Parse incoming tagged item.
     * 
     * @param b byte array
     * @param offs index into byte array
     * @return tagged item instance, or null for an unknown tag
     */
    static TaggedItem parse(byte[] b, int offs)
    {
        TaggedItem item = null;

        // advance by one for header
        int s = b[offs++] & 0xff;

        // Tags are matched on the full byte. Any tag 0x10..0x1F, none of which is listed, becomes
        // a ChunkRecord whose payload length is the low nibble. Other unlisted tags give null.
        switch (s)
        {
        case 0:
            item = new EmptyRecord();
            break;
        case 1:
            item = new ModeRecord();
            break;
        case 2:
            item = new TaggedValueRecord();
            break;
        case 4:
            item = new IntegerRecord();
            break;
        case 8:
            item = new TaggedLongRecord();
            break;
        case 40:
            item = new TaggedCalibrationRecord();
            break;
        case 44:
            item = new ThreeByteRecord();
            break;
        case 53:
            item = new ShakeRecord();
            break;
        case 60:
            item = new ProfileRecord();
            break;
        case 64:
            item = new StringRecord();
            break;
        case 76:
            item = new ExtendedTimeRecord();
            break;
        default:
            if ((s & 0xf0) == 16)
            {
                item = new ChunkRecord(s & 0xf);
            }
            break;
        }
        if (item != null)
        {
            // offs now points past the tag, so readFrom starts at the payload.
            item.readFrom(b, offs);
        }
        return item;
    }
}
