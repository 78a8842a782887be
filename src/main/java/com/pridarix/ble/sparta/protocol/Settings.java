/*
 * Defines the settings messages exchanged over BtleLink: requests for the user profile, daily
 * goals, settings version, NFC id, user mode and recording timers, each setting its command byte
 * and payload length, plus the responses read back at fixed offsets from 4. RecordingMode maps the
 * timer modes to their wire codes. The timer responses also carry a local timestamp taken from the
 * phone clock when the object is built.
 */
package com.pridarix.ble.sparta.protocol;

import com.pridarix.ble.common.protocol.BitField;

import java.util.Calendar;

public class Settings {
    public static final byte OFF = 0;
    public static final byte ON = 1;
    public static final int DEFAULT_VALUE = 0;


    public static final class UserMode {
        public static byte USER_MODE_0 = 0x00;
        public static byte USER_MODE_1 = 0x01;
        public static byte USER_MODE_2 = 0x02;
        public static byte USER_MODE_3 = 0x03;
    }

    /**
     * Values repeat as 1, 0, 1, 0, so TIMER_STATUS_1 equals TIMER_STATUS_3 and TIMER_STATUS_2
     * equals TIMER_STATUS_4, and a received byte cannot tell them apart.
     */
    public static final class BandTimerStatus {
        public static byte TIMER_STATUS_1 = 0x01;
        public static byte TIMER_STATUS_2 = 0x00;
        public static byte TIMER_STATUS_3 = 0x01;
        public static byte TIMER_STATUS_4 = 0x00;
    }

    public static final class BandTimerType {
        public static byte TIMER_TYPE_0 = 0x00;
        public static byte TIMER_TYPE_1 = 0x01;
    }

    public enum RecordingMode {
        WORKOUT(0), SLEEP(1), NONE(2);

        private int code;

        RecordingMode(int code) {
            this.code = code;
        }

        /**
         * Keeps the low 8 bits: WORKOUT gives 0, SLEEP 1 and NONE 2.
         */
        public byte getCode() {
            return (byte) (0xff & code);
        }
    }

    public static class DailyGoals extends BtleLink.Request {
        @BitField(offset = 4, swap = true)
        public int stepGoal;
        @BitField(offset = 8, swap = true)
        public int sleepGoal;

        public DailyGoals(int stepGoal, int sleepGoal) {
            // -63 is 0xC1 (SETTINGS_1); the two 4-byte goals at offsets 4 and 8 give length 8.
            super(DailyGoals.class, (byte) -63);

            this.stepGoal = stepGoal;
            this.sleepGoal = sleepGoal;
            this.length = 8;
        }
    }


    public static class PersonRequest extends BtleLink.Request {
        @BitField(offset = 4)
        public byte male;
        @BitField(offset = 5, swap = true)
        public short height;
        @BitField(offset = 7, swap = true)
        public short weight;
        @BitField(offset = 9)
        public byte age;
        @BitField(offset = 10)
        public byte stride;
        @BitField(offset = 11, swap = true)
        public short targetSteps;

        public PersonRequest(boolean male, short heightCm, short weightKg, byte age, byte stride, short targetSteps) {
            // -64 is 0xC0 (SETTINGS_0); the payload is 1+2+2+1+1+2 bytes over offsets 4–12, hence
            // length 9.
            super(PersonRequest.class, (byte) -64);

            this.male = male ? (byte) 1 : (byte) 0;
            // Height and weight are stored as given, with no unit conversion.
            this.height = heightCm;
            this.weight = weightKg;
            this.age = age;
            this.stride = stride;
            this.targetSteps = targetSteps;
            this.length = 9;
        }

    }

    public static class SettingsVersionRequest extends BtleLink.Request {
        public SettingsVersionRequest() {
            // (byte) -62 is 0xC2; this request also clears the header status (flags) byte.
            super(SettingsVersionRequest.class, (byte) -62);

            length = 0;
            this.status = 0;
        }
    }

    /**
     * Reads a 4-byte int at offset 4 without swap, unlike the swapped ints of the request classes.
     */
    public static class SyncVersionResponse extends BtleLink.Response {
        @BitField(offset = 4)
        public int syncVersion;

        public SyncVersionResponse() {
            super(SyncVersionResponse.class);
        }
    }

    /**
     * Four unswapped ints fill offsets 4–19, one per version part.
     */
    public static class SettingsSyncVersionResponse extends BtleLink.Response {
        @BitField(offset = 4)
        public int versionMajor;
        @BitField(offset = 8)
        public int versionMinor;
        @BitField(offset = 12)
        public int versionPatch;
        @BitField(offset = 16)
        public int versionBuild;


        public SettingsSyncVersionResponse() {
            super(SettingsSyncVersionResponse.class);
        }
    }

    public static class NfcIdRequest extends BtleLink.Request {
        public NfcIdRequest() {
            // -59 is 0xC5 (SETTINGS_5); the request has no payload.
            super(NfcIdRequest.class, (byte) -59);
            length = 0;
        }
    }

    public static class NfcIdResponse extends BtleLink.Response {
        @BitField(offset = 4)
        public byte[] nfcId;

        public NfcIdResponse() {
            super(NfcIdResponse.class);
        }
    }

    public static class UserModeRequest extends BtleLink.Request {
        public UserModeRequest() {
            // -56 is 0xC8 (SETTINGS_8), sent with no payload.
            super(UserModeRequest.class, (byte) -56);
            length = 0;
        }
    }

    public static class UserModeResponse extends BtleLink.Response {
        @BitField(offset = 4)
        public byte mode;

        public UserModeResponse() {
            super(UserModeResponse.class);
        }
    }

    /**
     * Two swapped shorts at 4–5 and 6–7 are followed by four flag bytes at 8–11, so the payload
     * ends at offset 11.
     */
    public static class UserModeChangedResponse extends BtleLink.Response {
        @BitField(offset = 4, swap = true)
        public short valueOne;
        @BitField(offset = 6, swap = true)
        public short valueTwo;
        @BitField(offset = 8)
        public byte flagOne;
        @BitField(offset = 9)
        public byte flagTwo;
        @BitField(offset = 10)
        public byte flagThree;
        @BitField(offset = 11)
        public byte flagFour;

        public UserModeChangedResponse() {
            super(UserModeChangedResponse.class);
        }
    }

    public static class StartTimerRequest extends BtleLink.Request {
        @BitField(offset = 4)
        public byte mode;

        public StartTimerRequest(RecordingMode mode) {
            // -58 is 0xC6 (SETTINGS_6); length 1 covers the mode byte, and a null mode throws
            // NullPointerException at getCode().
            super(StartTimerRequest.class, (byte) -58);
            length = 1;
            this.mode = mode.getCode();
        }

    }

    public static class StartTimerResponse extends BtleLink.Response {
        @BitField(offset = 4)
        public byte mode;
        public long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;

        public StartTimerResponse() {
            super(StartTimerResponse.class);
        }
    }

    public static class StopTimerRequest extends BtleLink.Request {
        @BitField(offset = 4)
        public byte mode;

        public StopTimerRequest(RecordingMode mode) {
            // -57 is 0xC7 (SETTINGS_7); the mode byte again carries RecordingMode.getCode().
            super(StopTimerRequest.class, (byte) -57);
            length = 1;
            this.mode = mode.getCode();
        }

    }

    public static class StopTimerResponse extends BtleLink.Response {
        @BitField(offset = 4)
        public byte mode;
        /**
         * Same local, construction-time seconds stamp as StartTimerResponse.
         */
        public long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;

        public StopTimerResponse() {
            super(StopTimerResponse.class);
        }
    }
}
