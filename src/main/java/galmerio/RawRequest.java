/*
 * Sends a record of any type code whose body is the given payload, copied verbatim after the
 * header.
 */
package galmerio;

/**
 * A request of any type with a caller-built payload.
 */
public class RawRequest extends Record
{
   private final byte[] payload;

   public RawRequest(final int code, final byte[] payload)
   {
      // A null payload gives a zero-length request.
      super((byte) code, payload != null ? payload.length : 0);
      this.payload = payload;
   }

   @Override
   protected void serialize(final byte[] array, final int n)
   {
      if (this.payload != null) {
         System.arraycopy(this.payload, 0, array, n, this.payload.length);
      }
   }
}
