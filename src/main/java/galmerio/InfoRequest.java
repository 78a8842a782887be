package galmerio;

/**
 * Writes one info record to the band (request 4), for example a host note or a location fix. The
 * length is that of the record as written.
 */
public class InfoRequest extends Record
{
   public DataRecord payload;

   public InfoRequest()
   {
      super((byte) 4, 0);
   }

   @Override
   public byte[] toBytes()
   {
      this.header.length = this.payload.writeTo(new byte[256], 0);
      return super.toBytes();
   }

   @Override
   protected void serialize(final byte[] array, final int n)
   {
      this.payload.writeTo(array, n);
   }
}
