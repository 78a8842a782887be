/*
 * Checks frame layout on both sides of the band protocol. A request's encode writes a 4-byte
 * header and then its fields little-endian. BtleLink.Response parse and create read a raw frame,
 * and create picks the response class from the command of the request it answers. A ProtocolMeta
 * byte field marked swap is also encoded twice. Each test builds its bytes by hand and compares
 * them exactly.
 */
package com.pridarix.ble.sparta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridarix.ble.common.protocol.BitField;
import com.pridarix.ble.common.protocol.ProtocolMeta;
import com.pridarix.ble.sparta.protocol.BtleLink;
import com.pridarix.ble.sparta.protocol.Ota;
import com.pridarix.ble.sparta.protocol.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Frames as the stream writes and parses them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK runs without the app
public class BtleLinkTest {

    @Test
    public void requestFrameIsHeaderThenLittleEndianPayload() {
        Settings.DailyGoals goals = new Settings.DailyGoals(10000, 480);
        byte[] frame = new byte[goals.getLength()];
        goals.encode(frame);

        // 12 bytes are the 4-byte header plus two 4-byte values, and byte 3 holds the payload
        // length 8. 10000 is 0x2710 and 480 is 0x01E0, giving 10 27 00 00 and E0 01 00 00.
        assertEquals(12, frame.length);
        assertEquals((byte) 0xC1, frame[0]);
        assertEquals(8, frame[3]);
        assertArrayEquals(new byte[]{0x10, 0x27, 0, 0, (byte) 0xE0, 0x01, 0, 0},
                java.util.Arrays.copyOfRange(frame, 4, 12));
    }

    @Test
    public void responseIsTypedByTheRequestCommand() {
        byte[] raw = new byte[4 + 20];
        raw[0] = -2; // final response
        raw[3] = 20;
        for (int i = 0; i < 16; i++) {
            raw[4 + i] = (byte) (0xA0 + i);
        }
        raw[20] = 0x00;
        raw[21] = 0x10; // 4096 bytes, little endian

        BtleLink.Response parsed = BtleLink.Response.parse(raw);
        assertTrue(parsed.isError()); // -2/-3/-4 are the response frames the stream answers

        // The same bytes, read as the answer to GetStageFirmwareInfo: bytes 4 to 19 become the
        // 16-byte digest, and bytes 20 and 21 (00 10) become the size 0x1000 = 4096.
        BtleLink.Response typed = BtleLink.Response.create(raw, new Ota.GetStageFirmwareInfo().command);
        assertTrue(typed instanceof Ota.GetStageFirmwareInfoResponse);
        Ota.GetStageFirmwareInfoResponse info = (Ota.GetStageFirmwareInfoResponse) typed;
        assertEquals((byte) 0xA0, info.digest[0]);
        assertEquals(16, info.digest.length);
        assertEquals(4096, info.imageSize);
    }

    /** A message with a byte field sent in swapped order. */
    public static class SwappedBytes extends ProtocolMeta {
        @BitField(offset = 0, swap = true) public byte[] data = {1, 2, 3, 4};
        public SwappedBytes() { super(SwappedBytes.class); }
    }

    @Test
    public void aMessageEncodedTwiceGivesTheSameFrame() {
        SwappedBytes message = new SwappedBytes();
        byte[] first = new byte[4], second = new byte[4];
        message.encode(first);
        message.encode(second);

        // swap reverses each byte pair, so 1 2 3 4 becomes 2 1 4 3. If encode swapped the field in
        // place, the second frame would come out as 1 2 3 4, so matching frames show it does not.
        assertArrayEquals(new byte[]{2, 1, 4, 3}, first);
        assertArrayEquals(first, second);
    }
}
