/*
 * Reply holding one signed byte; Reply.parseAt sets value directly from buf[1] rather than calling
 * readPayload.
 */
package galmerio;

public class ValueReply extends Reply {

    public int value;

    protected ValueReply() {
        super(1);
    }

    @Override
    protected void readPayload(byte[] buf, int offset) {
        int _offset = offset;
        value = buf[_offset];
    }
}
