package com.telnonex.modem;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import org.junit.Test;

/**
 * The transmitter's encoder output (1470 baud on/off on the 4410 Hz tone, the mode
 * ModemTransmitter starts in), fed straight into the receiver's demodulator, gives the bytes back.
 * The demodulator is set up as ModemReceiver does: its default 2-FSK mode first, then the
 * single-tone mode (with the input filter, without which on/off cannot be told apart).
 */
public class ModemLoopbackTest {

    private static ShortBuffer encode(byte[] data) {
        SymbolEncoder encoder = new SymbolEncoder();
        assertTrue(encoder.configure(1470, 4410, false, false));
        ByteBuffer out = ByteBuffer.allocate(encoder.computeSampleCount(data.length, 10));
        encoder.setOutput(out);
        int samples = encoder.encode(data, data.length, 10);
        assertTrue(samples > 0);
        out.flip();
        return out.asShortBuffer();
    }

    private static FskDemodulator receiver(byte[] into) {
        FskDemodulator demod = new FskDemodulator();
        assertTrue(demod.configureFrequencies(1470, 2, new int[]{7350, 4410}, false));
        assertTrue(demod.configureFsk(1470, 4410, true));
        demod.reset();
        demod.setOutputBuffer(into, into.length);
        return demod;
    }

    @Test
    public void encodedFrameDemodulatesToTheSameBytes() {
        byte[] data = {0x12, 0x34, (byte) 0xA5, 0x00, (byte) 0xFF, 0x7E, 0x01, (byte) 0x80};
        ShortBuffer audio = encode(data);
        byte[] got = new byte[64];
        FskDemodulator demod = receiver(got);
        assertEquals(FskDemodulator.DecodeResult.FINISH, demod.demodulate(audio, audio.remaining()));
        assertEquals(data.length, demod.getOutputLength());
        for (int i = 0; i < data.length; i++) assertEquals(data[i], got[i]);
    }

    @Test
    public void singleToneModeSetUpOnItsOwnDemodulates() {
        // Single-tone mode set up on a new demodulator, with no 2-FSK setup before it
        byte[] data = {0x12, 0x34, (byte) 0xA5, 0x00, (byte) 0xFF, 0x7E, 0x01, (byte) 0x80};
        ShortBuffer audio = encode(data);
        byte[] got = new byte[64];
        FskDemodulator demod = new FskDemodulator();
        assertTrue(demod.configureFsk(1470, 4410, true));
        demod.reset();
        demod.setOutputBuffer(got, got.length);
        assertEquals(FskDemodulator.DecodeResult.FINISH, demod.demodulate(audio, audio.remaining()));
        assertEquals(data.length, demod.getOutputLength());
        for (int i = 0; i < data.length; i++) assertEquals(data[i], got[i]);
    }

    @Test
    public void frameLongerThanTheOutputBufferOverflows() {
        ShortBuffer audio = encode(new byte[]{1, 2, 3, 4, 5, 6});
        FskDemodulator demod = receiver(new byte[3]);
        assertEquals(FskDemodulator.DecodeResult.BUFFER_OVERFLOW, demod.demodulate(audio, audio.remaining()));
    }
}
