/*
 * Keeps a list of 5-byte entries behind a 4-byte little-endian count, in a body of at most 252
 * bytes. The header length doubles as the fill mark: it starts at 4 and addEntry grows it by 5,
 * and getEntry uses it to find the end of the valid entries. serialize always copies the whole
 * 248-byte entry area.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class EntryListRecord extends Record
{
   public int count;
   public byte[] entryData;
   
   EntryListRecord(final RecordHeader2 recordHeader) {
      super(recordHeader);
      this.reset();
   }
   
   public EntryListRecord() {
      super((byte)-107, 4);
      this.reset();
   }
   
   private void reset() {
      this.count = 0;
      this.entryData = new byte[248];
   }
   
   public CadenceRow getEntry(final int n) {
      CadenceRow cadenceRow;
      // Entry n is valid only if it starts before length minus 4. With length 14 (two entries),
      // n=1 gives 5 < 10 and is read, while n=2 gives 10 and yields null.
      if (n * 5 >= header.length - 4) {
         cadenceRow = null;
      }
      else {
         final int offset = n * 5;
         final byte b = this.entryData[offset];
         cadenceRow = new CadenceRow(b, (short)ByteUtil.readShortLE(this.entryData, offset + 1), this.entryData[offset + 3], this.entryData[offset + 4]);
      }
      return cadenceRow;
   }
   
   public boolean addEntry(final PacketHeader2 entry) {
      boolean b;
      // Starting from 4, up to 49 entries fit: 4 + 49*5 = 249, and one more would reach 254.
      if (header.length + 5 > 252) {
         b = false;
      }
      else {
         // entries follow the 4-byte count, 5 bytes each
         final int n = header.length - 4;
         this.entryData[n] = entry.getFlags();
         ByteUtil.writeShortLE(this.entryData, n + 1, entry.getLength());
         this.entryData[n + 3] = (byte)entry.getSequence();
         this.entryData[n + 4] = (byte)entry.getChecksum();
         header.length += 5;
         b = true;
      }
      return b;
   }
   
   @Override
   protected void serialize(final byte[] array, final int n) {
      ByteUtil.writeIntLE(array, n, this.count);
      System.arraycopy(this.entryData, 0, array, n + 4, 248);
   }
   
   @Override
   void deserialize(final byte[] array, final int n) {
      this.count = ByteUtil.readIntLE(array, n);
      System.arraycopy(array, n + 4, this.entryData, 0, 248);
   }
}
