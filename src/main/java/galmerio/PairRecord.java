/*
 * Decodes a 9-byte body of two little-endian 4-byte ints and one flag byte. It is only built from
 * a parsed header, as fromHeader does for type 3, so its length comes from the received header.
 */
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
      this.first = ByteUtil.readIntLE(array, n);
      n += 4;
      this.second = ByteUtil.readIntLE(array, n);
      n += 4;
      this.flag = array[n++];
   }
   
   @Override
   protected void serialize(final byte[] array, int n) {
      ByteUtil.writeIntLE(array, n, this.first);
      n += 4;
      ByteUtil.writeIntLE(array, n, this.second);
      n += 4;
      array[n++] = this.flag;
   }
}
