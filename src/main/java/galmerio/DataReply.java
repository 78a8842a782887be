/*
 * Decodes the 255 reply starting at offset: a signed status byte, a little-endian 16-bit interval,
 * then a little-endian 32-bit duration, seven bytes in all.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class DataReply extends Reply {

    public int status;
    public int interval;
    public int duration;

    protected DataReply() {
        super(255);
    }

    @Override
    protected void readPayload(byte[] buf, int offset) {
        int _offset = offset;
        status = buf[_offset];
        ++_offset;
        interval = ByteUtil.readShortLE(buf, _offset);
        _offset += 2;
        duration = ByteUtil.readIntLE(buf, _offset);
    }
}
