package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Sends the daily totals as four counters (request 48, the first write request code the band
 * acknowledges without its own record type).
 */
public class SummaryRequest extends Record
{
   public IntQuad summary;

   public SummaryRequest()
   {
      super((byte) 48, 16);
   }

   @Override
   protected void serialize(final byte[] array, final int n)
   {
      ByteUtil.writeIntLE(array, n, this.summary.first);
      ByteUtil.writeIntLE(array, n + 4, this.summary.second);
      ByteUtil.writeIntLE(array, n + 8, this.summary.third);
      ByteUtil.writeIntLE(array, n + 12, this.summary.fourth);
   }
}
