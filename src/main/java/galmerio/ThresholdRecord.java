/*
 * Encodes a 5-byte threshold under type 14 as two 2-byte little-endian values and a tag byte held
 * in one PackedPair. The pair is created in the constructor and refilled in place by deserialize,
 * and since the field is final it is never replaced.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class ThresholdRecord extends Record
{
   public final PackedPair limits;
   
   public ThresholdRecord()
   {
      super((byte) 14, 5);
      this.limits = new PackedPair();
   }
   
   @Override
   protected void serialize(final byte[] array, int n)
   {
      ByteUtil.writeShortLE(array, n, this.limits.first);
      n += 2;
      ByteUtil.writeShortLE(array, n, this.limits.second);
      n += 2;
      array[n++] = this.limits.tag;
   }
   
   @Override
   protected void deserialize(final byte[] array, int n)
   {
      this.limits.first = ByteUtil.readShortLE(array, n);
      n += 2;
      this.limits.second = ByteUtil.readShortLE(array, n);
      n += 2;
      this.limits.tag = array[n++];
   }
}
