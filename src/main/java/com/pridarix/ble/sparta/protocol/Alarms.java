/*
 * Builds three upload requests for the band. Each is a BtleLink request whose payload is a run of
 * fixed-size entries. SetAlarmRequest packs 7-byte SmartAlarmCommand entries under command 65.
 * SetReminderRequest packs 6-byte ReminderCommand entries under command 71. SetIdleAlertRequest
 * packs 9-byte IdleAlertCommand entries under command 68. Each request encodes every entry through
 * ProtocolMeta into a scratch array and copies it into the payload in array order.
 * BtleLink.Response.create builds the Fired response types for commands 67, 72 and 70, and maps
 * replies to 65, 68 and 71 to Settings.SyncVersionResponse.
 */
package com.pridarix.ble.sparta.protocol;

import com.pridarix.ble.common.protocol.BitField;
import com.pridarix.ble.common.protocol.ProtocolMeta;

public class Alarms {
    /**
     * Entry limits. At these counts the payload length still fits the header's signed length byte;
     * for example 8 alarms take 8 × 7 = 56 bytes.
     */
    public static final int MAX_SMART_ALARMS = 8;
    public static final int MAX_REMINDERS = 8;
    public static final int MAX_IDLE_ALERTS = 4;

    public enum AlarmType {
        SMART_ALARM,
        REMINDER
    }

    public class ReminderType {
        public static final int TYPE_EVENT      = 0x00;
        public static final int TYPE_MEDICATION = 0x01;
        public static final int TYPE_MEAL       = 0x02;
        public static final int TYPE_WORKOUT    = 0x03;
        public static final int TYPE_SLEEP      = 0x04;
        public static final int TYPE_WAKE       = 0x05;
        public static final int TYPE_CUSTOM     = 0x06;
    }

    public class SmartAlarmFired {
        public static final int FIRED_PENDING   = 0x00;
        public static final int FIRED_RINGING   = 0x01;
        public static final int FIRED_DISMISSED = 0x02;
    }

    /**
     * Seven-byte alarm entry: a two-byte time at offset 0 flagged swap, then type, enabled,
     * repeat, window and snooze as single bytes at offsets 2 to 6. SetAlarmRequest encodes it into
     * exactly 7 bytes.
     */
    public static class SmartAlarmCommand extends ProtocolMeta {
        @BitField(offset=0,swap=true)    private short time;
        @BitField(offset=2)                  private byte type;
        @BitField(offset=3)                  private byte enabled;
        @BitField(offset=4)                  private byte repeat;
        @BitField(offset=5)                  private byte window;
        @BitField(offset=6)                  private byte snooze;

        public SmartAlarmCommand() { super(SmartAlarmCommand.class); }

        public short getTime() { return time; }

        /**
         * Keeps only the low 16 bits, so setTime(0x10005) stores 5. Values from 32768 to 65535
         * read back negative from getTime but keep the same bit pattern.
         */
        public void setTime(int time) { this.time = (short)(time & 0xffff); }
        public byte getType() { return type; }
        /**
         * Masks to 8 bits, so setType(300) stores 300 & 0xff = 44.
         */
        public void setType(int type) { this.type = (byte)(type & 0xff); }
        /**
         * Returns the raw byte rather than a boolean; it is 1 or 0 when set through setEnabled.
         */
        public byte isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled ? (byte)1 : 0; }
        public byte getRepeat() { return repeat; }
        public void setRepeat(byte repeat) { this.repeat = repeat; }
        public byte getWindow() { return window; }
        public void setWindow(byte window) { this.window = window; }
        public byte getSnooze() { return snooze; }
        /**
         * Values 128 to 255 keep their bit pattern, so setSnooze(200) reads back as -56 from
         * getSnooze.
         */
        public void setSnooze(int snooze) { this.snooze = (byte)(snooze & 0xff); }
    }

    /**
     * Alarm upload under command 65. The entries follow the 4-byte header in the order given, 7
     * bytes each.
     */
    public static class SetAlarmRequest extends BtleLink.Request {
        @BitField(offset=BtleLink.Header.HEADER_SIZE) public byte[] payload2;

        public SetAlarmRequest(SmartAlarmCommand[] events) {
            super(SetAlarmRequest.class, (byte) 65);
            // length is a byte, so the compound add narrows. From a header length of 0, three
            // alarms give 21; 19 alarms would give 133, which wraps to -123 and makes the
            // allocation below throw.
            length += (events.length * 7);
            // The payload array is sized from length, the same byte count that serialize adds to
            // the 4-byte header.
            payload2 = new byte[length];
            int offset = 0;
            for(SmartAlarmCommand event : events) {
                // A fresh 7-byte scratch array per entry matches the alarm layout at offsets 0 to
                // 6. Each copy then lands at offset 0, 7, 14 and so on.
                byte[] eventPayload = new byte[7];
                event.encode(eventPayload);
                System.arraycopy(eventPayload, 0, payload2, offset, eventPayload.length);
                offset += eventPayload.length;
            }
        }
    }

    /**
     * Six-byte reminder entry with the same layout as the alarm entry up to repeat, then snooze at
     * offset 5 and no window byte.
     */
    public static class ReminderCommand extends ProtocolMeta {
        @BitField(offset=0,swap=true)    private short time;
        @BitField(offset=2)                  private byte type;
        @BitField(offset=3)                  private byte enabled;
        @BitField(offset=4)                  private byte repeat;
        @BitField(offset=5)                  private byte snooze;

        public ReminderCommand() { super(ReminderCommand.class); }

        public short getTime() { return time; }

        /**
         * Uses the same 16-bit and 8-bit masking as the alarm entry setters.
         */
        public void setTime(int time) { this.time = (short)(time & 0xffff); }
        public byte getType() { return type; }
        public void setType(int type) { this.type = (byte)(type & 0xff); }
        public byte isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled ? (byte)1 : 0; }
        public byte getRepeat() { return repeat; }
        public void setRepeat(byte repeat) { this.repeat = repeat; }
        public byte getSnooze() { return snooze; }
        public void setSnooze(int snooze) { this.snooze = (byte)(snooze & 0xff); }
    }

    /**
     * Reminder upload under command 71. Entries are packed back to back at 6 bytes each, so three
     * reminders add 18 to length.
     */
    public static class SetReminderRequest extends BtleLink.Request {
        @BitField(offset=BtleLink.Header.HEADER_SIZE) public byte[] payload4;

        public SetReminderRequest(ReminderCommand[] events) {
            super(SetReminderRequest.class, (byte) 71);
            length += (events.length * 6);
            payload4 = new byte[length];
            int offset = 0;
            for(ReminderCommand event : events) {
                // The 6-byte scratch array covers offsets 0 to 5 of ReminderCommand.
                byte[] eventPayload = new byte[6];
                event.encode(eventPayload);
                System.arraycopy(eventPayload, 0, payload4, offset, eventPayload.length);
                offset += eventPayload.length;
            }
        }
    }

    /**
     * Nine bytes per entry: start and stop time (minutes past midnight) and the idle duration in
     * minutes as three two-byte fields at 0, 2 and 4, then the day mask, the enabled byte and
     * flags.
     */
    public static class IdleAlertCommand extends ProtocolMeta {
        /**
         * The fields are public and set directly, with no masking setters as on the other entry
         * types.
         */
        @BitField(offset=0,swap=true)    public short startTime;
        @BitField(offset=2,swap=true)    public short stopTime;
        @BitField(offset=4,swap=true)    public short duration;
        @BitField(offset=6)                  public byte dayMask;
        @BitField(offset=7)                  public byte enabled;
        @BitField(offset=8)                  public byte flags;

        public IdleAlertCommand() { super(IdleAlertCommand.class); }
    }

    /**
     * Idle-alert upload under command 68. Each entry adds 9 bytes, so MAX_IDLE_ALERTS entries take
     * 36.
     */
    public static class SetIdleAlertRequest extends BtleLink.Request {
        @BitField(offset=BtleLink.Header.HEADER_SIZE) public byte[] payload3;

        public SetIdleAlertRequest(IdleAlertCommand[] events) {
            super(SetIdleAlertRequest.class, (byte) 68);
            length += (events.length * 9);
            payload3 = new byte[length];
            int offset = 0;
            for(IdleAlertCommand event : events) {
                // 9 bytes reaches the last field, flags, at offset 8.
                byte[] eventPayload = new byte[9];
                event.encode(eventPayload);
                System.arraycopy(eventPayload, 0, payload3, offset, eventPayload.length);
                offset += eventPayload.length;
            }
        }
    }

    /**
     * Response.create builds this for command 67; alarmId is the first payload byte at offset 4.
     */
    public static class SmartAlarmFiredResponse extends BtleLink.Response {
        @BitField(offset=BtleLink.Header.HEADER_SIZE) public byte alarmId;

        public SmartAlarmFiredResponse() { super(SmartAlarmFiredResponse.class); }
    }

    /**
     * Response.create builds this for command 72. It reads two payload bytes, reminderId at offset
     * 4 then reminderState at offset 5.
     */
    public static class ReminderFiredResponse extends BtleLink.Response {
        @BitField(offset=BtleLink.Header.HEADER_SIZE) public byte reminderId;
        @BitField(offset=BtleLink.Header.HEADER_SIZE+1) public byte reminderState;

        public ReminderFiredResponse() { super(ReminderFiredResponse.class); }
    }

    /**
     * Response.create builds this for command 70. It adds no fields to Response, so any payload
     * stays in the inherited payload field.
     */
    public static class IdleAlertFiredResponse extends BtleLink.Response {

        public IdleAlertFiredResponse() { super(IdleAlertFiredResponse.class); }
    }
}
