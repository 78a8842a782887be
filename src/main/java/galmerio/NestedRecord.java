/*
 * Wraps a PayloadWrapper as the body of a type-32 record, passing its size to the header and
 * handing serialize and deserialize to it. The no-argument form starts with a fresh wrapper and a
 * length of 4.
 */
package galmerio;

public class NestedRecord extends Record
{
   public PayloadWrapper payload;
   
   public NestedRecord(final PayloadWrapper payload) {
      super((byte) 32, payload.getSize());
      this.payload = payload;
   }
   
   public NestedRecord() {
      super((byte) 32, 4);
      this.payload = new PayloadWrapper();
   }
   
   @Override
   protected void serialize(final byte[] array, final int n) {
      this.payload.writeTo(array, n);
   }
   
   @Override
   protected void deserialize(final byte[] array, final int n) {
      this.payload.readFrom(array, n);
   }
}
