/*
 * Reads and writes a status record whose base form is 33 bytes: a kind byte and eight 4-byte
 * little-endian ints. When the header length exceeds 33, nine more bytes follow: two little-endian
 * shorts, an unsigned 32-bit value and a byte, for 42 in all. Both methods key the extra fields
 * off header.length, so the header must carry the full length before serialize is called on a
 * record meant to include them. The no-argument constructor sets 33, which leaves them out.
 */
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
   
   /**
    * The base body size is 1 kind byte plus 8 ints of 4 bytes each.
    */
   public static final int headerSize() {
      return 33;
   }
   
   @Override
   protected void deserialize(final byte[] array, int n) {
      this.kind = array[n++];
      this.valueC = ByteUtil.readIntLE(array, n);
      n += 4;
      this.valueD = ByteUtil.readIntLE(array, n);
      n += 4;
      this.valueE = ByteUtil.readIntLE(array, n);
      n += 4;
      this.valueF = ByteUtil.readIntLE(array, n);
      n += 4;
      this.valueG = ByteUtil.readIntLE(array, n);
      n += 4;
      this.valueH = ByteUtil.readIntLE(array, n);
      n += 4;
      this.valueI = ByteUtil.readIntLE(array, n);
      n += 4;
      this.valueJ = ByteUtil.readIntLE(array, n);
      n += 4;
      // the extra fields are only present in records of the full length
      if (header.length > headerSize()) {
         this.extraShort1 = (short)ByteUtil.readShortLE(array, n);
         n += 2;
         this.extraShort2 = (short)ByteUtil.readShortLE(array, n);
         n += 2;
         final long extraLongOffset = n;
         n += 4;
         // The 4 bytes are read as an int and masked to keep them unsigned, so bytes FF FF FF FF
         // give 4294967295 rather than -1.
         this.extraLong = ByteUtil.readIntLE(array, (int)extraLongOffset);
         this.extraLong &= 0xFFFFFFFFL;
         this.extraByte = array[n++];
      }
   }
   
   @Override
   protected void serialize(final byte[] array, int n) {
      array[n++] = this.kind;
      ByteUtil.writeIntLE(array, n, this.valueC);
      n += 4;
      ByteUtil.writeIntLE(array, n, this.valueD);
      n += 4;
      ByteUtil.writeIntLE(array, n, this.valueE);
      n += 4;
      ByteUtil.writeIntLE(array, n, this.valueF);
      n += 4;
      ByteUtil.writeIntLE(array, n, this.valueG);
      n += 4;
      ByteUtil.writeIntLE(array, n, this.valueH);
      n += 4;
      ByteUtil.writeIntLE(array, n, this.valueI);
      n += 4;
      ByteUtil.writeIntLE(array, n, this.valueJ);
      n += 4;
      if (header.length > headerSize()) {
         ByteUtil.writeShortLE(array, n, this.extraShort1);
         n += 2;
         ByteUtil.writeShortLE(array, n, this.extraShort2);
         n += 2;
         final long extraLongOffset = n;
         n += 4;
         // The cast keeps only the low 32 bits, matching the masked value that deserialize
         // produces.
         ByteUtil.writeIntLE(array, (int)extraLongOffset, (int)this.extraLong);
         array[n++] = this.extraByte;
      }
   }
}
