package galmerio;

/**
 * Writes header.length bytes of data to the firmware store (request 36); answered by a FlagRecord.
 */
public class StoreWriteRequest extends Record
{
   public final byte[] data = new byte[252];

   public StoreWriteRequest()
   {
      super((byte) 36, 0);
   }

   @Override
   protected void serialize(final byte[] array, final int n)
   {
      System.arraycopy(this.data, 0, array, n, this.header.length);
   }
}
