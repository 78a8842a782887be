/*
 * Carries a raw 252-byte block that serialize and deserialize copy whole, so data must hold at
 * least 252 bytes and the buffer must have 252 bytes past the offset.
 */
package galmerio;

public class ByteArrayRecord extends Record
{
   public byte[] data = new byte[252];
   
   public ByteArrayRecord() {
      super((byte)-99, 252);
   }
   
   @Override
   protected void serialize(final byte[] array, final int n) {
      System.arraycopy(this.data, 0, array, n, 252);
   }
   
   @Override
   protected void deserialize(final byte[] array, final int n) {
      System.arraycopy(array, n, this.data, 0, 252);
   }
}
