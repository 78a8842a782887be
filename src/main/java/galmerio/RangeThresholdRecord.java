/*
 * Maps a 5-byte body onto a PackedPair: two 2-byte little-endian values and a tag byte, filled in
 * place by deserialize. Type byte 0xA2 (-94) has low bits 34, the case fromHeader uses for this
 * class; ThresholdRecord shares the layout under type 14.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class RangeThresholdRecord extends Record
{
   public PackedPair range;
   
   RangeThresholdRecord(final RecordHeader2 recordHeader) {
      super(recordHeader);
      this.range = new PackedPair();
   }
   
   public RangeThresholdRecord() {
      super((byte)-94, 5);
      this.range = new PackedPair();
   }
   
   @Override
   protected void deserialize(final byte[] array, int n) {
      this.range.first = ByteUtil.readShortLE(array, n);
      n += 2;
      this.range.second = ByteUtil.readShortLE(array, n);
      n += 2;
      this.range.tag = array[n++];
   }
   
   @Override
   protected void serialize(final byte[] array, int n) {
      ByteUtil.writeShortLE(array, n, this.range.first);
      n += 2;
      ByteUtil.writeShortLE(array, n, this.range.second);
      n += 2;
      array[n++] = this.range.tag;
   }
}
