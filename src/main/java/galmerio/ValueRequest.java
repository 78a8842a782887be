package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Writes a value command (request 17): command id and data. Answered by a ValueRecord.
 */
public class ValueRequest extends Record
{
   public int command;
   public int data;

   public ValueRequest()
   {
      super((byte) 17, 8);
   }

   @Override
   protected void serialize(final byte[] array, final int n)
   {
      ByteUtil.writeIntLE(array, n, this.command);
      ByteUtil.writeIntLE(array, n + 4, this.data);
   }
}
