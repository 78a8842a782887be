package galmerio;

import com.telnonex.support.ByteUtil;

public class ThresholdRecord extends DataRecord
{
   public final PackedPair limits;
   
   public ThresholdRecord()
   {
      super(14, 5);
      this.limits = new PackedPair();
   }
   
   @Override
   protected void serialize(final byte[] array, int n)
   {
      ByteUtil.putShort(array, n, this.limits.first);
      n += 2;
      ByteUtil.putShort(array, n, this.limits.second);
      n += 2;
      array[n++] = this.limits.tag;
   }
   
   @Override
   protected void deserialize(final byte[] array, int n)
   {
      this.limits.first = ByteUtil.getShort(array, n);
      n += 2;
      this.limits.second = ByteUtil.getShort(array, n);
      n += 2;
      this.limits.tag = array[n++];
   }
}
