/*
 * Encodes a 25-byte device record: one mode byte, then the bucket's start, end and four values,
 * each a 4-byte little-endian int (1 + 4 + 4 + 16 = 25). The bucket is created once and filled in
 * place by deserialize, so callers holding it see the new values after each read. The TYPE
 * constants are bit flags built by DataRecord.bitFlag.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class DeviceInfoRecord extends Record
{
   public int mode;
   public final Bucket bucket;
   
   public DeviceInfoRecord()
   {
      super((byte) 5, 25);
      bucket = new Bucket();
   }
   
   @Override
   protected void serialize(final byte[] array, int n)
   {
      array[n++] = (byte)this.mode;
      ByteUtil.writeIntLE(array, n, this.bucket.start);
      n += 4;
      ByteUtil.writeIntLE(array, n, this.bucket.end);
      n += 4;
      // Only the first four bucket values are sent, so the bucket's values array must hold at
      // least four entries.
      for (int i = 0; i < 4; ++i) {
         ByteUtil.writeIntLE(array, n, this.bucket.values[i]);
         n += 4;
      }
   }
   
   @Override
   protected void deserialize(final byte[] array, int n)
   {
      this.mode = array[n++];
      this.bucket.start = ByteUtil.readIntLE(array, n);
      n += 4;
      this.bucket.end = ByteUtil.readIntLE(array, n);
      n += 4;
      for (int i = 0; i < 4; ++i) {
         this.bucket.values[i] = ByteUtil.readIntLE(array, n);
         n += 4;
      }
   }
   
   public static final int TYPE_1 = DataRecord.bitFlag(1);
   public static final int TYPE_2 = DataRecord.bitFlag(2);
   public static final int TYPE_3 = DataRecord.bitFlag(3);
   public static final int TYPE_4 = DataRecord.bitFlag(4);
   public static final int TYPE_5 = DataRecord.bitFlag(5);
   public static final int TYPE_6 = DataRecord.bitFlag(6);
   public static final int TYPE_7 = DataRecord.bitFlag(7);
   public static final int TYPE_8 = DataRecord.bitFlag(8);
   public static final int TYPE_9 = DataRecord.bitFlag(9);
   public static final int TYPE_10 = DataRecord.bitFlag(10);
}
