package galmerio;

import com.telnonex.support.ByteUtil;

public class DeviceInfoRecord extends DataRecord
{
   public int mode;
   public final Bucket bucket;
   
   public DeviceInfoRecord()
   {
      super(5, 25);
      bucket = new Bucket();
   }
   
   @Override
   protected void serialize(final byte[] array, int n)
   {
      array[n++] = (byte)this.mode;
      ByteUtil.putInt(array, n, this.bucket.start);
      n += 4;
      ByteUtil.putInt(array, n, this.bucket.end);
      n += 4;
      for (int i = 0; i < 4; ++i) {
         ByteUtil.putInt(array, n, this.bucket.values[i]);
         n += 4;
      }
   }
   
   @Override
   protected void deserialize(final byte[] array, int n)
   {
      this.mode = array[n++];
      this.bucket.start = ByteUtil.getInt(array, n);
      n += 4;
      this.bucket.end = ByteUtil.getInt(array, n);
      n += 4;
      for (int i = 0; i < 4; ++i) {
         this.bucket.values[i] = ByteUtil.getInt(array, n);
         n += 4;
      }
   }
   
   public static final int TYPE_1 = FlagUtil.bitFlag(1);
   public static final int TYPE_2 = FlagUtil.bitFlag(2);
   public static final int TYPE_3 = FlagUtil.bitFlag(3);
   public static final int TYPE_4 = FlagUtil.bitFlag(4);
   public static final int TYPE_5 = FlagUtil.bitFlag(5);
   public static final int TYPE_6 = FlagUtil.bitFlag(6);
   public static final int TYPE_7 = FlagUtil.bitFlag(7);
   public static final int TYPE_8 = FlagUtil.bitFlag(8);
   public static final int TYPE_9 = FlagUtil.bitFlag(9);
   public static final int TYPE_10 = FlagUtil.bitFlag(10);
}
