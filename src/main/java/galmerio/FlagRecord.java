/*
 * Carries a single flag byte. deserialize forces the header length to 1 whatever length arrived,
 * so a re-serialized record always holds exactly that byte.
 */
package galmerio;

public class FlagRecord extends Record
{
   public byte flag;
   
   FlagRecord(final RecordHeader2 recordHeader) {
      super(recordHeader);
   }
   
   public FlagRecord() {
      super((byte)-92, 1);
   }
   
   @Override
   protected void deserialize(final byte[] array, final int n) {
      header.length = 1;
      this.flag = array[n];
   }
   
   @Override
   protected void serialize(final byte[] array, final int n) {
      array[n] = this.flag;
   }
}
