package galmerio;

import com.telnonex.support.ByteUtil;

import com.telnonex.synchromesh.PacketHeader;

/**
 * Sets the inactivity alert (request 12). The alert travels in a PacketHeader: kind is the alert
 * type, flags the day mask, length/sequence the start/stop minutes, offset the duration and size
 * the threshold.
 */
public class PacketHeaderRequest extends Record
{
   public PacketHeader alert = new PacketHeader();

   public PacketHeaderRequest()
   {
      super((byte) 12, 10);
   }

   @Override
   protected void serialize(final byte[] array, int n)
   {
      array[n++] = this.alert.kind;
      array[n++] = this.alert.flags;
      ByteUtil.writeShortLE(array, n, this.alert.length); n += 2;
      ByteUtil.writeShortLE(array, n, this.alert.sequence); n += 2;
      ByteUtil.writeShortLE(array, n, this.alert.offset); n += 2;
      ByteUtil.writeShortLE(array, n, this.alert.size);
   }
}
