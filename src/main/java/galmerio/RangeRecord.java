/*
 * Maps a 10-byte range record onto a WideRecord: kind and subkind bytes, then four 2-byte
 * little-endian values. Both constructors create the WideRecord and deserialize fills that same
 * object in place, so range is not null after construction unless it is reassigned. Type byte 0x8D
 * (-115) has low bits 13, which fromHeader maps to this class.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class RangeRecord extends Record
{
   public WideRecord range;
   
   RangeRecord(final RecordHeader2 recordHeader) {
      super(recordHeader);
      this.range = new WideRecord();
   }
   
   public RangeRecord() {
      super((byte)-115, 10);
      this.range = new WideRecord();
   }
   
   @Override
   protected void deserialize(final byte[] array, int n) {
      this.range.kind = array[n++];
      this.range.subkind = array[n++];
      this.range.first = ByteUtil.readShortLE(array, n);
      n += 2;
      this.range.second = ByteUtil.readShortLE(array, n);
      n += 2;
      this.range.third = ByteUtil.readShortLE(array, n);
      n += 2;
      this.range.fourth = ByteUtil.readShortLE(array, n);
   }
   
   @Override
   protected void serialize(final byte[] array, int n) {
      array[n++] = this.range.kind;
      array[n++] = this.range.subkind;
      ByteUtil.writeShortLE(array, n, this.range.first);
      n += 2;
      ByteUtil.writeShortLE(array, n, this.range.second);
      n += 2;
      ByteUtil.writeShortLE(array, n, this.range.third);
      n += 2;
      ByteUtil.writeShortLE(array, n, this.range.fourth);
   }
}
