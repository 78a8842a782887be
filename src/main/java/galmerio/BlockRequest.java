package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Asks for the history block with the given sequence (request 11); answered by a DataBlockRecord
 * that also carries the next sequence. Only the low 32 bits of the sequence are sent.
 */
public class BlockRequest extends Record
{
   public long sequence;

   public BlockRequest()
   {
      super((byte) 11, 4);
   }

   @Override
   protected void serialize(final byte[] array, final int n)
   {
      ByteUtil.writeIntLE(array, n, (int) this.sequence);
   }
}
