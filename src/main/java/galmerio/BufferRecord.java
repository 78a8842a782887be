/*
 * Packs a 252-byte record: a 4-byte little-endian total, a length byte, a kind byte and up to 246
 * data bytes. serialize writes only the first length data bytes and resizes the header to match.
 * deserialize clamps the length so a short or oversized input cannot overrun either buffer.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class BufferRecord extends Record
{
   public int total;
   public int length;
   public byte kind;
   public final byte[] data;
   
   public BufferRecord()
   {
      super((byte) 20, 252);
      this.data = new byte[246];
   }
   
   @Override
   protected void serialize(final byte[] array, int n)
   {
      ByteUtil.writeIntLE(array, n, this.total);
      n += 4;
      array[n++] = (byte)this.length;
      array[n++] = this.kind;
      System.arraycopy(this.data, 0, array, n, this.length);
      // record length covers the 6 header bytes plus the copied data
      header.length = this.length + 6;
   }
   
   @Override
   protected void deserialize(final byte[] array, int n)
   {
      this.total = ByteUtil.readIntLE(array, n);
      n += 4;
      // A length byte of 250 is cut to 246, the size of the data array.
      this.length = Math.min(array[n++] & 0xFF, this.data.length);
      this.kind = array[n++];
      System.arraycopy(array, n, this.data, 0, Math.max(0, Math.min(this.length, array.length - n)));
   }
}
