package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Reads up to 252 bytes of band memory (request 19): mode, offset, length. Answered by a
 * BlockReadRecord.
 */
public class BlockReadRequest extends Record
{
   public byte mode;
   public int offset;
   public byte length;

   public BlockReadRequest()
   {
      super((byte) 19, 6);
   }

   @Override
   protected void serialize(final byte[] array, int n)
   {
      array[n++] = this.mode;
      ByteUtil.writeIntLE(array, n, this.offset);
      n += 4;
      array[n] = this.length;
   }
}
