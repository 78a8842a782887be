package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Sends the sync session state (request 49): status, progress and whether it finished.
 */
public class RestrictionRequest extends Record
{
   public int status;
   public int progress;
   public boolean finished;

   public RestrictionRequest()
   {
      super((byte) 49, 9);
   }

   @Override
   protected void serialize(final byte[] array, final int n)
   {
      ByteUtil.writeIntLE(array, n, this.status);
      ByteUtil.writeIntLE(array, n + 4, this.progress);
      array[n + 8] = (byte) (this.finished ? 1 : 0);
   }
}
