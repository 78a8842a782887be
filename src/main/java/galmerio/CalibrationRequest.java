package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Reads or writes the band calibration (request 5): the operation, then the calibration laid out
 * as in CalibrationRecord. The band answers with a CalibrationRecord.
 */
public class CalibrationRequest extends Record
{
   public byte operation;
   public final Bucket calibration = new Bucket();

   public CalibrationRequest()
   {
      super((byte) 5, 25);
   }

   @Override
   protected void serialize(final byte[] b, int off)
   {
      b[off++] = this.operation;
      ByteUtil.writeIntLE(b, off, calibration.start); off += 4;
      ByteUtil.writeIntLE(b, off, calibration.end); off += 4;
      for (int i = 0; i < 4; i++) {
         ByteUtil.writeIntLE(b, off, calibration.values[i]); off += 4;
      }
   }
}
