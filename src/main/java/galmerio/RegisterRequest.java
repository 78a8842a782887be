package galmerio;

/**
 * Reads one band register (request 18); answered by an IntRecord.
 */
public class RegisterRequest extends Record
{
   public byte register;

   public RegisterRequest()
   {
      super((byte) 18, 1);
   }

   @Override
   protected void serialize(final byte[] array, final int n)
   {
      array[n] = this.register;
   }
}
