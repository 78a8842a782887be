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
      this.total = ByteUtil.getInt(array, n);
      this.total &= 0xFFFFFFFFL;
      this.count = ByteUtil.getInt(array, n + 4);
   }
   
   @Override
   protected void serialize(final byte[] array, final int n) {
      ByteUtil.putInt(array, n, (int)this.total);
      ByteUtil.putInt(array, n + 4, this.count);
   }
}
