package galmerio;

import com.telnonex.support.ByteUtil;

import java.util.ArrayList;

/**
 * Sends calibration table rows (request 8): the channel, the row count, then each row as row
 * index, minimum cadence (2 bytes), distance and calories per step. add refuses a row once the
 * record would pass 250 payload bytes.
 */
public class BinRequest extends Record
{
   private static final int ROW_SIZE = 5;
   private static final int MAX_ROWS = (250 - 2) / ROW_SIZE;

   public int channel;
   private final ArrayList rows = new ArrayList();

   public BinRequest()
   {
      super((byte) 8, 2);
   }

   public boolean add(final CalibrationEntry row)
   {
      if (this.rows.size() >= MAX_ROWS) {
         return false;
      }
      this.rows.add(row);
      this.header.length = 2 + this.rows.size() * ROW_SIZE;
      return true;
   }

   @Override
   protected void serialize(final byte[] array, int n)
   {
      array[n++] = (byte) this.channel;
      array[n++] = (byte) this.rows.size();
      for (Object o : this.rows) {
         CalibrationEntry row = (CalibrationEntry) o;
         array[n++] = row.rowIndex();
         ByteUtil.writeShortLE(array, n, row.minCadence()); n += 2;
         array[n++] = (byte) row.distancePerStep();
         array[n++] = (byte) row.caloriesPerStep();
      }
   }
}
