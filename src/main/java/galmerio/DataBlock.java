package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * A contiguous run of image bytes starting at an address, together with a
 * checksum of its data.
 */
class DataBlock {
    short checksum;
    int address;
    byte[] data;

    public DataBlock() {
    }

    public DataBlock(int aSectorStart, byte[] aBytes) {
        address = aSectorStart;
        data = aBytes;
        computeChecksum();
    }

    private void computeChecksum() {
        int sum = ByteUtil.crc16(data);
        checksum = (short) sum;
    }
}
