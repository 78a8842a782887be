/*
 * Maps a 12-byte configuration record: a little-endian 2-byte code, six single-byte settings in a
 * fixed order, then a 4-byte little-endian duration. serialize and deserialize walk the same
 * offsets, so any field added or moved must change both methods and the length of 12 passed to the
 * constructor.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class ConfigRecord extends Record
{
   public short code;
   public byte channel;
   public byte gain;
   public byte offset;
   public byte limit;
   public byte timeout;
   public byte priority;
   public int duration;
   
   public ConfigRecord()
   {
      super((byte) 2, 12);
   }
   
   @Override
   protected void serialize(final byte[] array, int n)
   {
      ByteUtil.writeShortLE(array, n, this.code);
      n += 2;
      array[n++] = this.channel;
      array[n++] = this.gain;
      array[n++] = this.offset;
      array[n++] = this.limit;
      array[n++] = this.timeout;
      array[n++] = this.priority;
      // The offset here is the start plus 8, since 2 code bytes and 6 setting bytes come before
      // the duration.
      ByteUtil.writeIntLE(array, n, this.duration);
   }
   
   @Override
   protected void deserialize(final byte[] array, int n)
   {
      this.code = (short)ByteUtil.readShortLE(array, n);
      n += 2;
      this.channel = array[n++];
      this.gain = array[n++];
      this.offset = array[n++];
      this.limit = array[n++];
      this.timeout = array[n++];
      this.priority = array[n++];
      this.duration = ByteUtil.readIntLE(array, n);
   }
}
