package galmerio;

/**
 * Asks for the calibration table rows from index on (request 21); answered by an
 * EntryListRecord. index counts the rows received so far.
 */
public class SlotListRequest extends Record
{
   public int index;

   public SlotListRequest()
   {
      super((byte) 21, 1);
   }

   @Override
   protected void serialize(final byte[] array, final int n)
   {
      array[n] = (byte) this.index;
   }
}
