package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Asks for the time stamp and count of one history channel (request 6); answered by a LongRecord.
 */
public class TimestampRequest extends Record
{
   public int sequence;

   public TimestampRequest()
   {
      super((byte) 6, 4);
   }

   @Override
   protected void serialize(final byte[] array, final int n)
   {
      ByteUtil.writeIntLE(array, n, this.sequence);
   }
}
