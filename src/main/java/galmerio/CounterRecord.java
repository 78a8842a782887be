/*
 * Holds a counter sent as 4 little-endian bytes; serialize writes only the low 32 bits of value,
 * so 0x1_0000_0005 goes out as 5.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class CounterRecord extends Record
{
   public long value;
   
   public CounterRecord()
   {
      super((byte) 7, 4);
   }
   
   @Override
   protected void serialize(final byte[] array, int n)
   {
      ByteUtil.writeIntLE(array, n, (int)this.value);
   }
   
   @Override
   protected void deserialize(final byte[] array, int n)
   {
      this.value = ByteUtil.readIntLE(array, n);
   }
}
