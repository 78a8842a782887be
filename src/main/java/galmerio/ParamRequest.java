package galmerio;

/**
 * The audio-modem parameter exchange (request 24): header.length bytes of tag/value body. The
 * band answers with a RawRecord of the same type.
 */
public class ParamRequest extends Record
{
   public final byte[] body = new byte[252];

   public ParamRequest()
   {
      super((byte) 24, 0);
   }

   @Override
   protected void serialize(final byte[] array, final int n)
   {
      System.arraycopy(this.body, 0, array, n, this.header.length);
   }
}
