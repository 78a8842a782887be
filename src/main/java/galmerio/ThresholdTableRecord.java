/*
 * Holds eight PackedPair entries in a 40-byte body, 5 bytes each. serialize writes null slots as
 * five zero bytes so that later entries keep their offsets. deserialize fills slots only while a
 * whole entry remains in the buffer.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class ThresholdTableRecord extends Record
{
   public final PackedPair[] entries;
   
   public ThresholdTableRecord()
   {
      super((byte) 28, 40);
      this.entries = new PackedPair[8];
   }
   
   @Override
   protected void serialize(final byte[] array, int n)
   {
      for (final PackedPair packedPair : this.entries) {
         if (null != packedPair) {
            ByteUtil.writeShortLE(array, n, packedPair.first);
            n += 2;
            ByteUtil.writeShortLE(array, n, packedPair.second);
            n += 2;
            array[n++] = packedPair.tag;
         }
         else {
            array[n++] = 0;
            array[n++] = 0;
            array[n++] = 0;
            array[n++] = 0;
            array[n++] = 0;
         }
      }
   }
   
   @Override
   protected void deserialize(final byte[] array, int n)
   {
      for (int i = 0; i < 8; ++i) {
         // Once fewer than 5 bytes remain, n stops advancing, so this slot and every later one
         // keep their previous value, which is null on a new record.
         if (n + 5 <= array.length) {
            final PackedPair packedPair = new PackedPair();
            packedPair.first = ByteUtil.readShortLE(array, n);
            n += 2;
            packedPair.second = ByteUtil.readShortLE(array, n);
            n += 2;
            packedPair.tag = array[n++];
            this.entries[i] = packedPair;
         }
      }
   }
}
