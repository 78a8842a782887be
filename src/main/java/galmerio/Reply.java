/*
 * Builds a typed Reply from a raw buffer according to its first byte, read unsigned. A first byte
 * of 129 gives an AckReply when mode is 0, or a ValueReply holding buf[1] as a signed byte when
 * mode is 1. A first byte of 255 gives a DataReply decoded from offset 1. Null or empty buffers,
 * any other first byte, and 129 with any other mode give null.
 */
package galmerio;

import com.telnonex.support.Logger;

public abstract class Reply extends Packet2 {

    private static final Logger LOG = Logger.forClass(Reply.class);

    protected Reply(int rtype) {
        super(rtype);
    }

    public static Reply parse(byte[] b) {
        return parseAt(b, 0);
    }

    public static Reply parseAt(byte[] buf, int mode) {
        Reply reply = null;

        if((buf != null) && (buf.length != 0))
        {
            switch(buf[0] & 0xFF)
            {
			case 129:
				if(mode == 0) {
					reply = new AckReply();
					break;
				}
				if(mode == 1) {
					ValueReply valueReply = new ValueReply();
					reply = valueReply;
					valueReply.value = buf[1];
				}
				break;

			case 255:
				reply = new DataReply();
				reply.readPayload(buf, 1);
				break;

			default:
				break;
			}
        }
        return reply;
    }

    protected abstract void readPayload(byte[] buf, int offset);
}
