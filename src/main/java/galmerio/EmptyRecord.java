package galmerio;

/**
 * Empty tagged item.
 */
public class EmptyRecord extends TaggedItem
{
    /**
     * Construct empty record.
     */
    public EmptyRecord()
    {
        // Tag 0 has a zero-length payload, so the item is just the tag byte and reading consumes
        // nothing.
        super(0);
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#writeTo(byte[], int)
     */
    @Override
    public int writeTo(byte[] b, int offset)
    {
        super.writeTo(b, offset);
        return getSize();
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#readFrom(byte[], int)
     */
    @Override
    public void readFrom(byte[] inBuffer, int offset)
    {
    }
}
