package galmerio;

import com.telnonex.support.ByteUtil;

public class RecordHeader {
    int first;
    int second;
    int third;

    public void read(byte[] bytes, int offset) {
        first = ByteUtil.readInt(bytes, offset);
        offset += 4;
        second = ByteUtil.readInt(bytes, offset);
        offset += 4;
        third = ByteUtil.readInt(bytes, offset);
    }
}
