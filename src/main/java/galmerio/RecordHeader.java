package galmerio;

import com.telnonex.support.ByteUtil;

public class RecordHeader {
    int first;
    int second;
    int third;

    public void read(byte[] bytes, int offset) {
        first = ByteUtil.readIntLE(bytes, offset);
        offset += 4;
        second = ByteUtil.readIntLE(bytes, offset);
        offset += 4;
        third = ByteUtil.readIntLE(bytes, offset);
    }
}
