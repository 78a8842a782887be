package galmerio;

/**
 * Reads up to 251 bytes from the firmware store (request 37); answered by a LargeBufferRecord.
 */
public class StoreReadRequest extends Record
{
   public byte length;

   public StoreReadRequest()
   {
      super((byte) 37, 1);
   }

   @Override
   protected void serialize(final byte[] array, final int n)
   {
      array[n] = this.length;
   }
}
