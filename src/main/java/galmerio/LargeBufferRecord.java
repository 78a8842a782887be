/*
 * Holds a 252-byte record made of one kind byte and a 251-byte data block, both copied whole in
 * each direction. Type byte 0xA5 (-91) carries low bits 37, the case for which fromHeader builds
 * this class.
 */
package galmerio;

public class LargeBufferRecord extends Record
{
   public byte kind;
   public byte[] data;
   
   LargeBufferRecord(final RecordHeader2 recordHeader) {
      super(recordHeader);
      this.data = new byte[251];
   }
   
   public LargeBufferRecord() {
      super((byte)-91, 252);
      this.data = new byte[251];
   }
   
   @Override
   protected void deserialize(final byte[] array, final int n) {
      this.kind = array[n];
      System.arraycopy(array, n + 1, this.data, 0, 251);
   }
   
   @Override
   protected void serialize(final byte[] array, final int n) {
      array[n] = this.kind;
      System.arraycopy(this.data, 0, array, n + 1, 251);
   }
}
