/*
 * Motion messages over BtleLink: a step-threshold request and two walking notifications.
 */
package com.pridarix.ble.sparta.protocol;

import com.pridarix.ble.common.protocol.BitField;

public class Motion {

    public static final int MOTION_PARAM_1 = 10;
    public static final int MOTION_PARAM_2 = 200;
    public static final int MOTION_PARAM_3 = 1;
    public static final int MOTION_PARAM_4 = 5;
    public static final int MOTION_PARAM_5 = 1;
    public static final int MOTION_PARAM_6 = 10;

    public static class SetStepThreshold extends BtleLink.Request {
        @BitField(offset = 4)
        public byte lowThreshold;
        @BitField(offset = 5)
        public byte highThreshold;

        public SetStepThreshold(byte lowThreshold, byte highThreshold) {
            // 115 is 0x73, LemondLink.Motion.MOTION_2; length 2 covers lowThreshold at offset 4
            // and highThreshold at 5, both signed bytes, so a threshold such as 200 is passed as
            // (byte) 200, i.e. -56.
            super(SetStepThreshold.class, (byte) 115);
            this.length = 2;
            this.lowThreshold = lowThreshold;
            this.highThreshold = highThreshold;
        }
    }

    public static class BeginWalkingNotification extends BtleLink.Response {
        public BeginWalkingNotification() {
            super(BeginWalkingNotification.class);
        }
    }

    public static class EndWalkingNotification extends BtleLink.Response {
        public EndWalkingNotification() {
            super(EndWalkingNotification.class);
        }
    }
}
