/*
 * Carries a 12-byte timestamp body: kind and subkind bytes, little-endian 4-byte start and end
 * times, then a 2-byte count. deserialize pins the header length to 12 whatever length was
 * received. Type byte 0xA3 (-93) has low bits 35, which fromHeader maps to this class.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class TimestampRecord extends Record
{
   public byte kind;
   public byte subKind;
   public int startTime;
   public int endTime;
   public short count;
   
   TimestampRecord(final RecordHeader2 recordHeader) {
      super(recordHeader);
   }
   
   public TimestampRecord() {
      super((byte)-93, 12);
   }
   
   @Override
   protected void deserialize(final byte[] array, int n) {
      header.length = 12;
      this.kind = array[n++];
      this.subKind = array[n++];
      this.startTime = ByteUtil.readIntLE(array, n);
      n += 4;
      this.endTime = ByteUtil.readIntLE(array, n);
      n += 4;
      this.count = (short)ByteUtil.readShortLE(array, n);
   }
   
   @Override
   protected void serialize(final byte[] array, int n) {
      array[n++] = this.kind;
      array[n++] = this.subKind;
      ByteUtil.writeIntLE(array, n, this.startTime);
      n += 4;
      ByteUtil.writeIntLE(array, n, this.endTime);
      n += 4;
      ByteUtil.writeShortLE(array, n, this.count);
   }
}
