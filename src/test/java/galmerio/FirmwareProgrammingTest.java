/*
 * Drives BslProgrammer in FP_BSL mode over a fake link that records each frame and reports
 * success, with one 60-byte segment at 0x8000 and 0x39-byte blocks. It then counts the frames and
 * checks that each data frame holds its slice of the image.
 */
package galmerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnonex.synchromesh.DeviceLink;
import com.telnonex.synchromesh.ResultCode;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Firmware programming in FP_BSL mode, as the band's link receives each block of an image segment. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FirmwareProgrammingTest {

    /** A band in its bootloader: it takes every frame and answers each with the success status. */
    private static final class Bootloader extends DeviceLink {
        /**
         * Every frame the programmer transfers, in send order, each copied from the buffer's
         * remaining bytes.
         */
        final List<byte[]> frames = new ArrayList<>();

        @Override
        public ErrorCode transfer(ByteBuffer dst, byte[] record, ValueHolder item, int count) {
            byte[] frame = new byte[dst.remaining()];
            dst.get(frame);
            frames.add(frame);
            // A reply array is filled only when the caller passes one; its first byte is set to
            // 0x81 for every frame.
            if (record != null) {
                record[0] = (byte) 0x81;
            }
            return ErrorCode.NOERR;
        }

        @Override public TransportType getTransportType() { return TransportType.Local; }
        @Override public ErrorCode getStatus() { return ErrorCode.NOERR; }
        @Override public ErrorCode sendCommand(int ref, Object... args) { return ErrorCode.NOERR; }
        @Override public ErrorCode sendRequest(int ref, ValueHolder valueHolder) { return ErrorCode.NOERR; }
        @Override public ErrorCode openStream(Record stream, Record[] items, int ref) { return ErrorCode.NOERR; }
        @Override public ErrorCode sendPair(int ref, int option) { return ErrorCode.NOERR; }
        @Override public ErrorCode connect() { return ErrorCode.NOERR; }
        @Override public void release() { }
    }

    /**
     * Slides a window the length of part across frame from offset 0 and stops at the first exact
     * match; a part longer than the frame never matches.
     */
    private static boolean carries(byte[] frame, byte[] part) {
        for (int i = 0; i + part.length <= frame.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(frame, i, i + part.length), part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void eachBlockCarriesItsImageBytes() {
        // Values 1 to 60, each one different, so a match shows exactly which image offsets a frame
        // carries.
        byte[] image = new byte[60];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i + 1);
        }
        ArrayList<DataBlock> segments = new ArrayList<>();
        segments.add(new DataBlock(0x8000, image));
        Bootloader band = new Bootloader();

        assertEquals(ResultCode.NOERR,
                new BslProgrammer(band).programSegments(segments, BslProgrammer.BslMode.FP_BSL, 0x39, null));

        // 0x39-byte blocks: 57 bytes, then the last 3, then the segment check
        assertEquals(3, band.frames.size());
        // 0x39 is 57, so the first frame carries image bytes 0 to 56 and the second the last 3, 57
        // to 59; the third frame is checked only by count.
        assertTrue(carries(band.frames.get(0), Arrays.copyOfRange(image, 0, 57)));
        assertTrue(carries(band.frames.get(1), Arrays.copyOfRange(image, 57, 60)));
    }
}
