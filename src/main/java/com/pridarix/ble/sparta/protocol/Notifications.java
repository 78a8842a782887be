/*
 * Builds SMS and phone-call notification requests, both under command byte -46 (0xD2) and told
 * apart by the type byte at offset 4, 2 for SMS and 1 for a call. Text arrives as already-encoded
 * byte arrays copied into fixed zero-filled buffers, and each constructor adds NOTIFICATION_BASE
 * to the length left by the base constructor.
 */
package com.pridarix.ble.sparta.protocol;

import com.pridarix.ble.common.protocol.BitField;
import com.pridarix.framework.utils.JBLog;

public class Notifications {
    public static final int NOTIFICATION_BASE = 51;

    public static class SetSMSNotification extends BtleLink.Request {
        @BitField(offset = 4)
        public byte type5 = 2;
        @BitField(offset = 5)
        public byte senderLength;
        @BitField(offset = 6)
        public byte[] sender;
        @BitField(offset = 22)
        public byte bodyLength;
        @BitField(offset = 23)
        public byte[] body;

        public SetSMSNotification(byte[] senderBytes, byte[] bodyBytes) {
            super(SetSMSNotification.class, (byte) -46);

            // A null senderBytes or bodyBytes throws NullPointerException when its length is read.
            this.senderLength = (byte) senderBytes.length;
            this.sender = new byte[16];

            this.bodyLength = (byte) bodyBytes.length;
            this.body = new byte[32];

            System.arraycopy(senderBytes, 0, sender, 0,
                    senderBytes.length > 16 ? 16 : senderBytes.length);
            System.arraycopy(bodyBytes, 0, body, 0,
                    bodyBytes.length > 32 ? 32 : bodyBytes.length);

            // 51 is the SMS payload size: type, sender length, 16 sender bytes, body length and 32
            // body bytes, 1+1+16+1+32, filling offsets 4–54.
            this.length += NOTIFICATION_BASE;
        }
    }

    public static class SetPhoneCallNotification extends BtleLink.Request {
        @BitField(offset = 4)
        public byte type4;
        @BitField(offset = 6)
        public byte callerIdLength;
        @BitField(offset = 7)
        public byte[] callerId;
        /**
         * mode sits at offset 5, between type4 and callerIdLength, though declared last.
         */
        @BitField(offset = 5)
        public byte mode;

        public SetPhoneCallNotification(byte[] callerIdBytes, byte mode) {
            super(SetPhoneCallNotification.class, (byte) -46);

            JBLog.debug("ALM", "phone CALLERID CMD =-46");
            
            this.type4 = 1;
            this.callerIdLength = (byte) callerIdBytes.length;
            this.callerId = new byte[16];
            this.mode = mode;
            this.length += NOTIFICATION_BASE;

            System.arraycopy(callerIdBytes, 0, callerId, 0,
                    callerIdBytes.length > 16 ? 16 : callerIdBytes.length);
        }
    }


}
