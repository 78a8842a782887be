package galmerio;

/**
 * Chunk record tagged item.
 */
public class ChunkRecord extends TaggedItem
{
    /**
     * 15 bytes is the largest length the tag's low nibble can carry.
     */
    public final byte[] data = new byte[15];

    /**
     * Construct chunk record holding a copy of the given bytes.
     */
    public ChunkRecord(byte[] inBuffer)
    {
        // Input longer than 15 bytes makes arraycopy throw. An input of 15 bytes gives tag 0x1F.
        super(inBuffer.length | 0x10);
        System.arraycopy(inBuffer, 0, data, 0, inBuffer.length);
    }

    /**
     * Construct empty chunk record of the given payload size.
     */
    public ChunkRecord(int _size)
    {
        super(_size | 0x10);
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#writeTo(byte[], int)
     */
    @Override
	 public int writeTo(byte[] outBuffer, int offset)
	 {
        offset += super.writeTo(outBuffer, offset);

       // The copy is clipped to the space left in the buffer. The return value counts the tag plus
       // the bytes actually copied.
       int size = Math.min(outBuffer.length - offset, getPayloadLength());
       System.arraycopy(data, 0, outBuffer, offset, size);

       return size + 1;
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#readFrom(byte[], int)
     */
    @Override
	 public void readFrom(byte[] inBuffer, int offset)
    {
        // Clipped to the bytes remaining in the input; the rest of data stays as it was.
        int size = Math.min(inBuffer.length - offset, getPayloadLength());
        System.arraycopy(inBuffer, offset, data, 0, size);
    }
}
