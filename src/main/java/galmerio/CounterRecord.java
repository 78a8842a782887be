package galmerio;

import com.telnonex.support.ByteUtil;

public class CounterRecord extends DataRecord
{
   public long value;
   
   public CounterRecord()
   {
      super(7, 4);
   }
   
   @Override
   protected void serialize(final byte[] array, int n)
   {
      ByteUtil.putInt(array, n, (int)this.value);
   }
   
   @Override
   protected void deserialize(final byte[] array, int n)
   {
      this.value = ByteUtil.getInt(array, n);
   }
}
