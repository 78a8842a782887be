package galmerio;

/**
 * Operating mode tagged item.
 */
public class ModeRecord extends TaggedItem
{
    public int mode;

    /**
     * Construct mode record with an initial value.
     * 
     * @param value mode value
     */
    public ModeRecord(int value)
    {
        // Tag 1 means a one-byte payload, two bytes in total.
        super(1);
        mode = value;
    }

    /**
     * Construct empty mode record.
     */
    public ModeRecord()
    {
        super(1);
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#writeTo(byte[], int)
     */
    @Override
    public int writeTo(byte[] outBuffer, int offset)
    {
        super.writeTo(outBuffer, offset);
        // The mode follows the tag byte directly; only its low 8 bits are written.
        outBuffer[offset + 1] = (byte)mode;
        return (getSize());
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#readFrom(byte[], int)
     */
    @Override
    public void readFrom(byte[] inBuffer, int offset)
    {
        // Read at offset itself, which already points past the tag.
        mode = inBuffer[offset];
    }
}
