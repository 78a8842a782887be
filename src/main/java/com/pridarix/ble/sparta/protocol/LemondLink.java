/*
 * Groups command byte values by family, each family in its own range: ticks 0x30–0x38, alarms
 * 0x40–0x49, motion 0x71–0x73, maintenance 0x80–0x8E, heart rate 0xA1 and settings 0xC0–0xD2.
 * Values above 0x7F are cast to byte and so are negative in Java. The request classes in
 * Heartrate, Settings, Notifications, Motion and MaintenanceCmd pass their command bytes as
 * literals rather than reading these constants, so editing a value here does not change what they
 * send. DateTime is a separate 12-byte layout based on ProtocolMeta.
 */
package com.pridarix.ble.sparta.protocol;

import com.pridarix.ble.common.protocol.BitField;
import com.pridarix.ble.common.protocol.ProtocolMeta;

public class LemondLink {
    public static class Protocol {
        public static final byte DEFAULT_PROTOCOL = 0;
    }

    public static class Heartrate {
        /**
         * As a Java byte this is -95, so it matches a received byte only when compared as a byte;
         * comparing it with the int 0xA1 (161) gives false.
         */
        public static final byte HEARTRATE_CMD = (byte) 0xa1;
    }

    public static class MaintenanceCommand {
        public static final byte MAINTENANCE_0 = (byte) 0x80;
        public static final byte MAINTENANCE_1 = (byte) 0x81;
        public static final byte MAINTENANCE_2 = (byte) 0x82;
        public static final byte MAINTENANCE_3 = (byte) 0x83;
        public static final byte MAINTENANCE_4 = (byte) 0x84;
        public static final byte MAINTENANCE_5 = (byte) 0x85;
        public static final byte MAINTENANCE_6 = (byte) 0x86;
        public static final byte MAINTENANCE_7 = (byte) 0x87;
        public static final byte MAINTENANCE_8 = (byte) 0x88;
        public static final byte MAINTENANCE_9 = (byte) 0x89;
        public static final byte MAINTENANCE_10 = (byte) 0x8A;
        public static final byte MAINTENANCE_11 = (byte) 0x8B;
        /**
         * 0x8C is -116 as a byte, the command value ResetDeviceRequest passes.
         */
        public static final byte MAINTENANCE_12 = (byte) 0x8C;
        public static final byte MAINTENANCE_13 = (byte) 0x8D;
        public static final byte MAINTENANCE_14 = (byte) 0x8E;
    }

    /**
     * Contiguous from 0xC0 to 0xD2; the settings requests use several of these as negative
     * literals, e.g. PersonRequest -64 (SETTINGS_0), DailyGoals -63 (SETTINGS_1),
     * StartTimerRequest -58 (SETTINGS_6) and both notification requests -46 (SETTINGS_18).
     */
    public static class SettingsCommand {
        public static final byte SETTINGS_0 = (byte) 0xC0;
        public static final byte SETTINGS_1 = (byte) 0xC1;
        public static final byte SETTINGS_2 = (byte) 0xC2;
        public static final byte SETTINGS_3 = (byte) 0xC3;
        public static final byte SETTINGS_4 = (byte) 0xC4;
        public static final byte SETTINGS_5 = (byte) 0xC5;
        public static final byte SETTINGS_6 = (byte) 0xC6;
        public static final byte SETTINGS_7 = (byte) 0xC7;
        public static final byte SETTINGS_8 = (byte) 0xC8;
        public static final byte SETTINGS_9 = (byte) 0xC9;
        public static final byte SETTINGS_10 = (byte) 0xCA;
        public static final byte SETTINGS_11 = (byte) 0xCB;
        public static final byte SETTINGS_12 = (byte) 0xCC;
        public static final byte SETTINGS_13 = (byte) 0xCD;
        public static final byte SETTINGS_14 = (byte) 0xCE;
        public static final byte SETTINGS_15 = (byte) 0xCF;
        public static final byte SETTINGS_16 = (byte) 0xD0;
        public static final byte SETTINGS_17 = (byte) 0xD1;
        public static final byte SETTINGS_18 = (byte) 0xD2;
    }

    public static class Alarms {
        /**
         * All alarm values stay below 0x80, so no byte cast is needed.
         */
        public static final byte ALARM_0 = 0x40;
        public static final byte ALARM_1 = 0x41;
        public static final byte ALARM_2 = 0x42;
        public static final byte ALARM_3 = 0x43;
        public static final byte ALARM_4 = 0x44;
        public static final byte ALARM_5 = 0x45;
        public static final byte ALARM_6 = 0x46;
        public static final byte ALARM_7 = 0x47;
        public static final byte ALARM_8 = 0x48;
        public static final byte ALARM_9 = 0x49;
    }

    public static class Motion {
        public static final byte MOTION_0 = 0x71;
        public static final byte MOTION_1 = 0x72;
        /**
         * 0x73 is 115, the command byte SetStepThreshold passes.
         */
        public static final byte MOTION_2 = 0x73;
    }

    public static class TickRequest {
        public static final byte TICK_0 = 0x30;
        public static final byte TICK_1 = 0x31;
        public static final byte TICK_2 = 0x32;
        public static final byte TICK_3 = 0x33;
        public static final byte TICK_4 = 0x34;
        public static final byte TICK_5 = 0x35;
        public static final byte TICK_6 = 0x36;
        public static final byte TICK_7 = 0x37;
        public static final byte TICK_8 = 0x38;
    }

    /**
     * Several values equal the low end of a family range above: 0x30 ticks, 0x40 alarms, 0x80
     * maintenance, 0xC0 settings; 0x70 and 0xA0 sit one below the motion and heart-rate values.
     */
    public static class Component {
        public static final byte COMPONENT_0 = 0;
        public static final byte COMPONENT_1 = 0x30;
        public static final byte COMPONENT_2 = 0x40; //  1000000
        public static final byte COMPONENT_3 = 0x70;
        public static final byte COMPONENT_4 = 0x50; //  1010000
        public static final byte COMPONENT_5 = (byte) 0x80; // 10000 000
        public static final byte COMPONENT_6 = (byte) 0xA0;
        public static final byte COMPONENT_7 = (byte) 0xC0; // 11000000
    }

    /**
     * Fields start at offset 0: six single bytes for year through second at 0–5, millis at 6–7 and
     * unixTime at 8–11, twelve bytes in all.
     */
    public static class DateTime extends ProtocolMeta {

        @BitField(offset = 0)
        public byte year;
        @BitField(offset = 1)
        public byte month;
        @BitField(offset = 2)
        public byte day;
        @BitField(offset = 3)
        public byte hour;
        @BitField(offset = 4)
        public byte minute;
        @BitField(offset = 5)
        public byte second;
        @BitField(offset = 6, swap = true)
        public short millis;
        @BitField(offset = 8, swap = true)
        public int unixTime;

        public DateTime() {
            super(DateTime.class);
        }
    }

}
