package galmerio;

/**
 * A raw exchange: messageType becomes the record type when the request is written, and
 * header.length bytes of payload are sent. The band answers with a TokenRecord.
 */
public class ExchangeRequest extends Record
{
   public int messageType;
   public final byte[] payload = new byte[252];

   public ExchangeRequest()
   {
      super((byte) 0, 0);
   }

   @Override
   public byte[] toBytes()
   {
      this.header.type = (byte) this.messageType;
      return super.toBytes();
   }

   @Override
   protected void serialize(final byte[] array, final int n)
   {
      System.arraycopy(this.payload, 0, array, n, this.header.length);
   }
}
