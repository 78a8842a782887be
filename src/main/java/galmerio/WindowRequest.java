package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Sets the power-nap window (request 26): the nap duration and the longest nap, in seconds.
 */
public class WindowRequest extends Record
{
   public final com.telnonex.synchromesh.NapWindow window = new com.telnonex.synchromesh.NapWindow();

   public WindowRequest()
   {
      super((byte) 26, 8);
   }

   @Override
   protected void serialize(final byte[] array, final int n)
   {
      ByteUtil.writeIntLE(array, n, this.window.start);
      ByteUtil.writeIntLE(array, n + 4, this.window.end);
   }
}
