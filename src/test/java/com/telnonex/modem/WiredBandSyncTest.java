package com.telnonex.modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.pridarix.up.bands.ActiveBand;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABSynchronizer;
import com.telnonex.bandito.ActiveBandDatabaseImpl;
import com.telnonex.bandito.BandConnectionManager;
import com.telnonex.support.AppContext;
import com.telnonex.support.ByteUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import galmerio.DeviceAdapter;
import galmerio.Generator;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A band on the headphone jack, as the phone hears it: the plug broadcast, a pilot tone on the
 * microphone, then the band's answer to each frame the phone plays.
 */
@RunWith(RobolectricTestRunner.class)
public class WiredBandSyncTest {

    private volatile byte[] mic;
    private volatile int micPos;
    private final AtomicInteger frames = new AtomicInteger();
    private final ByteBuffer tone = ByteBuffer.allocate(4 * 44100).order(ByteOrder.nativeOrder());
    /** The band's answers to the frames after the exchange, the last one repeated: a NAK unless a case sets them. */
    private byte[][] answers = {{(byte) 0xFF, 1, 1, 0}};

    /** 2-FSK at 1470 baud as ModemReceiver hears it: a 0 bit on 7350 Hz, a 1 bit on 4410 Hz, sync words first. */
    private static byte[] sound(byte[] frame) {
        ByteUtil.appendChecksum(frame);
        FrameCodec.TrellisState state = new FrameCodec.TrellisState();
        FrameCodec.resetState(state);
        List<Integer> words = new ArrayList<>();
        for (int i = 0; i < 10; i++) words.add(FrameCodec.sentinelAByte);
        for (byte b : frame) words.add((int) FrameCodec.encode(state, b));
        words.add(FrameCodec.sentinelBByte);
        ByteBuffer out = ByteBuffer.allocate(2000 + words.size() * 600 + 44100).order(ByteOrder.nativeOrder());
        out.position(2000);
        double phase = 0;
        for (int w : words) {
            for (int bit = 9; bit >= 0; bit--) {
                for (int i = 0; i < 30; i++) {
                    out.putShort((short) (20000 * Math.sin(phase)));
                    phase += 2 * Math.PI * (((w >> bit) & 1) == 0 ? 7350 : 4410) / 44100.0;
                }
            }
        }
        return out.array();
    }

    @After
    public void unplug() {
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.resetTest();
    }

    /** The band on the jack, sounding its pilot tone: it answers the modem's parameter exchange, then each frame from answers. */
    private void plugInABand() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 200 && ABDatabase.database() == null; i++) Thread.sleep(50);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        // The exchange's answer: version 1, revision 0x1000, 1470 baud
        final boolean[] playing = {false};
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            boolean loud = false;
            for (byte b : data) loud |= b != 0;
            if (loud && !playing[0]) {
                int n = frames.getAndIncrement();
                mic = sound(n == 0 ? new byte[] {(byte) 0x98, 7, 1, 1, 2, 0x10, 0, 3, 0, 0} : answers[Math.min(n, answers.length) - 1].clone());
                micPos = 0;
            }
            playing[0] = loud;
        });
        for (int i = 0; i < 2 * 44100; i++) tone.putShort((short) (20000 * Math.sin(2 * Math.PI * 1470 * i / 44100.0)));
        mic = tone.array();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try { Thread.sleep(size * 1000L / 88200); } catch (InterruptedException e) { }
                byte[] now = mic;
                for (int i = 0; i < size; i++) data[offset + i] = micPos < now.length ? now[micPos++] : 0;
                return size;
            }
        });
        audio.setWiredHeadsetOn(true);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
    }

    @Test(timeout = 120000)
    public void wiredSyncPlaysFramesAndReadsTheBandsAnswers() throws Exception {
        plugInABand();

        ABSynchronizer sync = ABSynchronizer.getSynchronizer();
        sync.enableBandDetection(true);
        assertTrue(sync.isBandConnected());
        ABResult result = sync.syncToDbAndBlockUntilDone(true);

        // The exchange's answer was read, so the sync went on to ask the band for its device info
        assertEquals(2, frames.get());
        assertEquals(ABResult.NAK, result);
    }

    @Test(timeout = 120000)
    public void theMusicVolumeIsLeftAsTheUserSetIt() throws Exception {
        plugInABand();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);

        // A modem session stopped with none started, as the link's release does, keeps the volume
        ModemAudioSession.getInstance().stopSession();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A sync plays at the configured level, then gives the user's volume back
        ABSynchronizer sync = ABSynchronizer.getSynchronizer();
        sync.enableBandDetection(true);
        sync.syncToDbAndBlockUntilDone(true);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test(timeout = 120000)
    public void tenWiredSyncsInARowAllReturn() throws Exception {
        plugInABand();
        ABSynchronizer sync = ABSynchronizer.getSynchronizer();
        sync.enableBandDetection(true);

        // Each sync stops the modem's playback as it ends, and the next starts it again
        for (int i = 0; i < 10; i++) {
            frames.set(0);
            micPos = 0;
            mic = tone.array();
            assertEquals(ABResult.NAK, sync.syncToDbAndBlockUntilDone(true));
        }
    }

    @Test(timeout = 120000)
    public void aResetThatDoesNotWaitMarksTheCallersBandReset() throws Exception {
        // The band's identity (serial 0000000000000000), then it takes the reset command and the clock
        byte[] identity = new byte[38];
        identity[0] = (byte) 0x81;
        identity[1] = 35;
        answers = new byte[][] {identity, {(byte) 0x91, 2, 0, 0, 0}, {(byte) 0x82, 0, 0}};
        plugInABand();
        Generator band = Generator.create(0, "0000000000000000", 1, "1.0", null, null, null);
        band.setFlagFour();
        ABSynchronizer sync = ABSynchronizer.getSynchronizer();
        sync.enableBandDetection(true);

        assertEquals(ABResult.OK, sync.resetBandAndBlockUntilDone(DeviceAdapter.create(band, ActiveBandDatabaseImpl.getInstance()), false));
        // The app hears of the reset's end through its synchronizer listener
        for (int i = 0; i < 400 && ActiveBand.getInstance().lastResetResult == null; i++) Thread.sleep(50);
        assertEquals(ABResult.OK, ActiveBand.getInstance().lastResetResult);
        assertEquals("USER RESET", band.getGeneratorName());
    }

    /** The band connections as the library makes them on a phone with no modem (no context for the audio service yet). */
    private static BandConnectionManager withoutAModem() throws Exception {
        for (int i = 0; i < 200 && ABDatabase.database() == null; i++) Thread.sleep(50);
        Context app = AppContext.getContext();
        AppContext.setContext(null);
        Constructor<BandConnectionManager> make = BandConnectionManager.class.getDeclaredConstructor();
        make.setAccessible(true);
        try {
            return make.newInstance();
        } finally {
            AppContext.setContext(app);
        }
    }

    @Test
    public void withoutAModemNoChannelIsHandedOut() throws Exception {
        assertNull(withoutAModem().getActiveChannel());
    }

    @Test
    public void withoutAModemNoBandIsConnectedAndDetectionCanBeSwitched() throws Exception {
        BandConnectionManager noModem = withoutAModem();
        noModem.setDetectionEnabled(true);
        assertFalse(noModem.hasConnectedBand());
    }

    @Test(timeout = 120000)
    public void aWiredSyncSavesTheLevelItPlaysAt() throws Exception {
        plugInABand();
        ABSynchronizer sync = ABSynchronizer.getSynchronizer();
        sync.enableBandDetection(true);
        sync.syncToDbAndBlockUntilDone(true);

        // The band answered at this level, so it is the one kept for the next start
        int saved = AppContext.getContext().getSharedPreferences("FPMS", Context.MODE_PRIVATE).getInt("volumeLevel", -1);
        assertEquals(ModemSettings.getInstance().getLevel(), saved);
    }

    @Test
    public void aFaintToneIsNotTakenForTheBandsPilotTone() {
        // The pilot tone at about 60% of full scale is heard; at 15% it is under the amplitude threshold
        PilotToneDetector detector = new PilotToneDetector();
        ShortBuffer loud = ShortBuffer.allocate(44100), faint = ShortBuffer.allocate(44100);
        for (int i = 0; i < 44100; i++) {
            double s = Math.sin(2 * Math.PI * 1470 * i / 44100.0);
            loud.put((short) (20000 * s));
            faint.put((short) (5000 * s));
        }
        assertTrue(detector.isPilotTone(loud, 44100));
        assertFalse(detector.isPilotTone(faint, 44100));
    }
}
