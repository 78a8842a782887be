package galmerio;

import com.telnonex.support.ByteUtil;

import com.telnonex.synchromesh.RecordHeader;

/**
 * Sets the activity goal (request 10). The goal travels in a RecordHeader: type, count/offset the
 * start/stop minutes, then the partial (checksum), majority (capacity) and completed (length)
 * thresholds.
 */
public class RecordRequest extends Record
{
   public RecordHeader goal = new RecordHeader();

   public RecordRequest()
   {
      super((byte) 10, 17);
   }

   @Override
   protected void serialize(final byte[] array, int n)
   {
      array[n++] = this.goal.type;
      ByteUtil.writeShortLE(array, n, this.goal.count); n += 2;
      ByteUtil.writeShortLE(array, n, this.goal.offset); n += 2;
      ByteUtil.writeIntLE(array, n, this.goal.checksum); n += 4;
      ByteUtil.writeIntLE(array, n, this.goal.capacity); n += 4;
      ByteUtil.writeIntLE(array, n, this.goal.length);
   }
}
