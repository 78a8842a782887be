package galmerio;

import com.telnonex.support.ByteUtil;

public class PairRecord extends Record
{
   public int first;
   public int second;
   public byte flag;
   
   PairRecord(final RecordHeader2 recordHeader) {
      super(recordHeader);
   }
   
   @Override
   protected void deserialize(final byte[] array, int n) {
      this.first = ByteUtil.getInt(array, n);
      n += 4;
      this.second = ByteUtil.getInt(array, n);
      n += 4;
      this.flag = array[n++];
   }
   
   @Override
   protected void serialize(final byte[] array, int n) {
      ByteUtil.putInt(array, n, this.first);
      n += 4;
      ByteUtil.putInt(array, n, this.second);
      n += 4;
      array[n++] = this.flag;
   }
}
