/*
 * Carries an 8-byte record: an unsigned 32-bit total and a signed 32-bit count, both
 * little-endian. deserialize masks total so that high-bit values stay positive, and serialize
 * writes back only its low 32 bits.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class LongRecord extends Record
{
   public long total;
   public int count;
   
   LongRecord(final RecordHeader2 recordHeader) {
      super(recordHeader);
   }
   
   public LongRecord() {
      super((byte)-122, 8);
   }
   
   @Override
   protected void deserialize(final byte[] array, final int n) {
      this.total = ByteUtil.readIntLE(array, n);
      this.total &= 0xFFFFFFFFL;
      this.count = ByteUtil.readIntLE(array, n + 4);
   }
   
   @Override
   protected void serialize(final byte[] array, final int n) {
      ByteUtil.writeIntLE(array, n, (int)this.total);
      ByteUtil.writeIntLE(array, n + 4, this.count);
   }
}
