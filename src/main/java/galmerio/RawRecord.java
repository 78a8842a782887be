/*
 * Holds the payload of a record as raw bytes in a 252-byte buffer and writes header.length of them
 * back.
 */
package galmerio;

import com.telnonex.support.Logger;

public class RawRecord extends Record
{
   private static final Logger LOG;
   public final byte[] data;
   
   RawRecord(final RecordHeader2 recordHeader) {
      super(recordHeader);
      this.data = new byte[252];
   }
   
   @Override
   protected void deserialize(final byte[] array, final int n) {
      // Clamps to header.length, the buffer size and the bytes left: length 20 with 10 bytes left
      // copies 10.
      final int count = Math.max(0, Math.min(header.length, Math.min(this.data.length, array.length - n)));
      System.arraycopy(array, n, this.data, 0, count);
   }
   
   @Override
   protected void serialize(final byte[] array, final int n) {
      System.arraycopy(this.data, 0, array, n, header.length);
   }
   
   static {
      LOG = Logger.forClass(RawRecord.class);
   }
}
