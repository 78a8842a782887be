package galmerio;

import com.telnonex.support.ByteUtil;

public class ExtendedStatusRecord extends Record
{
   public byte kind;
   public int valueC;
   public int valueD;
   public int valueE;
   public int valueF;
   public int valueG;
   public int valueH;
   public int valueI;
   public int valueJ;
   public short extraShort1;
   public short extraShort2;
   public long extraLong;
   public byte extraByte;
   
   ExtendedStatusRecord(final RecordHeader2 recordHeader) {
      super(recordHeader);
   }
   
   public ExtendedStatusRecord() {
      super((byte)16, headerSize());
   }
   
   public static final int headerSize() {
      return 33;
   }
   
   @Override
   protected void deserialize(final byte[] array, int n) {
      this.kind = array[n++];
      this.valueC = ByteUtil.getInt(array, n);
      n += 4;
      this.valueD = ByteUtil.getInt(array, n);
      n += 4;
      this.valueE = ByteUtil.getInt(array, n);
      n += 4;
      this.valueF = ByteUtil.getInt(array, n);
      n += 4;
      this.valueG = ByteUtil.getInt(array, n);
      n += 4;
      this.valueH = ByteUtil.getInt(array, n);
      n += 4;
      this.valueI = ByteUtil.getInt(array, n);
      n += 4;
      this.valueJ = ByteUtil.getInt(array, n);
      n += 4;
      // the extra fields are only present in records of the full length
      if (RecordLimits.length >= headerSize()) {
         this.extraShort1 = (short)ByteUtil.getShort(array, n);
         n += 2;
         this.extraShort2 = (short)ByteUtil.getShort(array, n);
         n += 2;
         final long n2 = n;
         n += 4;
         this.extraLong = ByteUtil.getInt(array, (int)n2);
         this.extraLong &= 0xFFFFFFFFL;
         this.extraByte = array[n++];
      }
   }
   
   @Override
   protected void serialize(final byte[] array, int n) {
      array[n++] = this.kind;
      ByteUtil.putInt(array, n, this.valueC);
      n += 4;
      ByteUtil.putInt(array, n, this.valueD);
      n += 4;
      ByteUtil.putInt(array, n, this.valueE);
      n += 4;
      ByteUtil.putInt(array, n, this.valueF);
      n += 4;
      ByteUtil.putInt(array, n, this.valueG);
      n += 4;
      ByteUtil.putInt(array, n, this.valueH);
      n += 4;
      ByteUtil.putInt(array, n, this.valueI);
      n += 4;
      ByteUtil.putInt(array, n, this.valueJ);
      n += 4;
      if (RecordLimits.length >= headerSize()) {
         ByteUtil.putShort(array, n, this.extraShort1);
         n += 2;
         ByteUtil.putShort(array, n, this.extraShort2);
         n += 2;
         final long n2 = n;
         n += 4;
         ByteUtil.putInt(array, (int)n2, (int)this.extraLong);
         array[n++] = this.extraByte;
      }
   }
}
