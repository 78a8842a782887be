package galmerio;

/**
 * Opens the band link (request 1): the command, the link channel and the speed. The band answers
 * with an IdentityRecord.
 */
public class ChannelRequest extends Record
{
   public byte command;
   public byte mode;
   public byte speed;

   public ChannelRequest()
   {
      super((byte) 1, 3);
   }

   @Override
   protected void serialize(final byte[] array, int n)
   {
      array[n++] = this.command;
      array[n++] = this.mode;
      array[n] = this.speed;
   }
}
