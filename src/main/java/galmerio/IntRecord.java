/*
 * Carries one 2-byte little-endian value in an int field. Type byte 0x92 (-110) has low seven bits
 * 18, which fromHeader maps back to this class.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class IntRecord extends Record
{
   public int value;
   
   IntRecord(final RecordHeader2 recordHeader) {
      super(recordHeader);
   }
   
   public IntRecord() {
      super((byte)-110, 2);
   }
   
   @Override
   protected void deserialize(final byte[] array, final int n) {
      this.value = ByteUtil.readShortLE(array, n);
   }
   
   @Override
   protected void serialize(final byte[] array, final int n) {
      ByteUtil.writeShortLE(array, n, this.value);
   }
}
