package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * One firmware store operation (request 35): operation code, selection and location. Answered by
 * a TimestampRecord whose kind is 0 on success.
 */
public class StoreRequest extends Record
{
   public int operation;
   public byte selection;
   public int location;

   public StoreRequest()
   {
      super((byte) 35, 6);
   }

   @Override
   protected void serialize(final byte[] array, int n)
   {
      array[n++] = (byte) this.operation;
      array[n++] = this.selection;
      ByteUtil.writeIntLE(array, n, this.location);
   }
}
