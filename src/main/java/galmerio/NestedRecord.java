package galmerio;

public class NestedRecord extends DataRecord
{
   public PayloadWrapper payload;
   
   public NestedRecord(final PayloadWrapper payload) {
      super(32, payload.getSize());
      this.payload = payload;
   }
   
   public NestedRecord() {
      super(32, 4);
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
