/*
 * Carries a 3-byte status body: a little-endian 2-byte sequence and one flag byte, read and
 * written at the same offsets. It is built with type 38, which fromHeader maps to a bare Record
 * rather than to this class.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class StatusRecord extends Record
{
   public short sequence;
   public byte flags;
   
   public StatusRecord()
   {
      super((byte) 38, 3);
   }
   
   @Override
   protected void serialize(final byte[] array, int n)
   {
      ByteUtil.writeShortLE(array, n, this.sequence);
      n += 2;
      array[n++] = this.flags;
   }
   
   @Override
   protected void deserialize(final byte[] array, int n)
   {
      this.sequence = (short)ByteUtil.readShortLE(array, n);
      n += 2;
      this.flags = array[n++];
   }
}
