/*
 * Defines the framing used with the band: each message is a 4-byte header of command, status,
 * sequence and payload length, followed by the payload. BitField offsets place the fields, and
 * ProtocolMeta encodes and decodes them. Outgoing messages subclass Request, whose constructor
 * stamps the command and a sequence number from one counter shared by every request. Once a
 * subclass has set length and its payload fields, serialize() turns the request into bytes.
 * Incoming bytes go through Response.parse, which picks a Response subclass by command byte,
 * decodes the frame into it and returns it. The other types cover key exchange (3), authentication
 * (4), challenge (5), secure channel (6), connection speed (1, 2), and the raw packet and OTA
 * chunk layouts.
 */
package com.pridarix.ble.sparta.protocol;

import com.pridarix.ble.common.protocol.BitField;
import com.pridarix.ble.common.protocol.ProtocolMeta;
import com.pridarix.ble.common.security.SecuredStream;
import com.pridarix.ble.common.utils.HexBin;
import com.pridarix.framework.utils.JBLog;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class BtleLink {
    public static final String TAG = BtleLink.class.getSimpleName();
    public static final short HEADER_MAGIC = 0x1f6f;
    public static final short MIN_VALUE = 0;
    public static final short MAX_VALUE = 32;

    /**
     * The 16-byte size used for keys, nonces and the fixed payload length of the handshake
     * requests below.
     */
    public static final int KEY_SIZE = 16;
    /**
     * Half of KEY_SIZE. AuthenticateRequest builds its 16-byte plaintext from one random block and
     * one zero block of this size.
     */
    public static final int BLOCK_SIZE = 8;
    public static final int MAX_PACKET_LENGTH = 18;

    public static final int SPEED_NORMAL = 1;
    public static final int SPEED_FAST = 2;

    /**
     * Every Request in the process shares this counter and decrements it atomically, so concurrent
     * constructors get distinct values. The first request sends (byte) 250 = -6 (0xFA), the next
     * -7, and the byte wraps every 256 requests.
     */
    private static AtomicInteger sequenceCounter = new AtomicInteger(250);

    /**
     * Common 4-byte frame header. length counts payload bytes only, not the header.
     */
    public static class Header extends ProtocolMeta {
        public static final int HEADER_SIZE = 4;
        public @BitField(offset=0)  byte  command;
        public @BitField(offset=1)  byte  status;
        public @BitField(offset=2)  byte  sequence;
        public @BitField(offset=3)  byte  length;

        public Header() { super(Header.class); }
        public Header(Class<?> cls) { super(cls); }
        /**
         * Total frame size is payload length plus 4, masked to 0..255. A length of 16 gives 20,
         * while a length byte of 0xFC reads as -4 and gives 0.
         */
        @Override
        public final int getLength() { return (length + HEADER_SIZE) & 0xff; }

        /**
         * Decoding through this override goes to decodeFrame with size trimming on, so bytes past
         * the declared frame are ignored.
         */
        @Override
        public void decode(byte[] value) { decodeFrame(value, true); }

        /**
         * Null input, or input shorter than the header, is ignored and leaves the fields
         * untouched. With checkSize, byte 3 read unsigned plus 4 is the frame size: a 10-byte
         * buffer whose byte 3 is 3 is cut to its first 7 bytes. A buffer shorter than that size is
         * decoded whole rather than rejected.
         */
        public void decodeFrame(byte[] value, boolean checkSize) {
            if (value != null && value.length >= 4) {
                byte[] truncated = value;
                if (checkSize) {
                    int datalen = (value[3] & 0xff) + 4;
                    if (value.length >= datalen) {
                        truncated = new byte[datalen];
                        System.arraycopy(value, 0, truncated, 0, datalen);
                    }
                }
                super.decode(truncated);
            }
        }
    }

    /**
     * Generic incoming frame. payload at offset 4 holds whatever follows the header, for types
     * without named fields.
     */
    public static class Response extends Header {
        @BitField(offset=4)  public byte[] payload;
        public Response() { super(Response.class); }
        public Response(Class<?> cls) { super(cls); }

        /**
         * size is the number of bytes actually received. It must cover the header and also the
         * total that the already-decoded length field declares; for example length 6 needs a size
         * of 10 or more. Call it only after decode, because getLength reads that field.
         */
        public boolean isSizeValid(int size) {
            if (size >= HEADER_SIZE) {
                JBLog.debug(BtleLink.TAG, "validated size ="+getLength());
                return size >= getLength();
            }
            return false;
        }
        /**
         * Status 0 is the only success value.
         */
        public boolean isSuccess() { return status == ResponseStatus.STATUS_OK; }
        public byte getHeaderStatus() { return status; }

        /**
         * Error frames are recognized by the command byte, not the status byte, when it is -2, -3
         * or -4 (0xFE, 0xFD, 0xFC).
         */
        public boolean isError() {
            return command == ResponseType.TYPE_ERROR_A ||
                    command == ResponseType.TYPE_ERROR_B ||
                    command == ResponseType.TYPE_ERROR_C;
        }
        /**
         * Joins a frame's payload across received chunks in arrival order: a 3-byte payload plus a
         * 2-byte update becomes 5 bytes. The first chunk is kept by reference, not copied, so
         * later writes to that array show in payload.
         */
        public void appendPayload(byte[] update) {
            if (payload == null) payload = update;
            else {
                byte[] newPayload = new byte[payload.length + update.length];
                System.arraycopy(payload, 0, newPayload, 0, payload.length);
                System.arraycopy(update, 0, newPayload, payload.length, update.length);
                payload = newPayload;
            }
        }

        /**
         * The command is read from byte 0, so an empty array throws
         * ArrayIndexOutOfBoundsException.
         */
        public static Response parse(byte[] data) { return create(data, data[0]); }
        /**
         * Picks the subclass whose field layout matches the command byte; bytes above 0x7F arrive
         * negative, so -124 is 0x84. Commands -64, -63, 65, 68 and 71 share SyncVersionResponse,
         * and 50 and 53 both give EpochResponse. Any command not listed falls back to a plain
         * Response with only header and payload.
         */
        public static Response create(byte[] data, byte command) {
            Response newMessage;
            switch(command) {
                case -124: {
                    newMessage = new Alert.BatteryReading();
                    break;
                }
                case -122: {
                    newMessage = new Ota.GetStageFirmwareInfoResponse();
                    break;
                }
                case -121: {
                    newMessage = new Ota.OtaProgressResponse();
                    break;
                }
                case -95: {
                    newMessage = new Heartrate.HeartRateNotification();
                    break;
                }
                case -64:
                case -63:
                /* Smart Alarms */
                case 65:
                /* Idle Alert */
                case 68:
                /* Reminder */
                case 71: {
                    newMessage = new Settings.SyncVersionResponse();
                    break;
                }
                case -62: {
                    newMessage = new Settings.SettingsSyncVersionResponse();
                    break;
                }
                case -60: {
                    newMessage = new Heartrate.HeartRateResponse();
                    break;
                }
                case -59: {
                    newMessage = new Settings.NfcIdResponse();
                    break;
                }
                case -58: {
                    newMessage = new Settings.StartTimerResponse();
                    break;
                }
                case -57: {
                    newMessage = new Settings.StopTimerResponse();
                    break;
                }
                case -56: {
                    newMessage = new Settings.UserModeResponse();
                    break;
                }
                case -47: {
                    newMessage = new Settings.UserModeChangedResponse();
                    break;
                }
                case 0: {
                    newMessage = new ProtocolVersion();
                    break;
                }
                case 1: {
                    newMessage = new SetConnectionSpeedResponse();
                    break;
                }
                case 2: {
                    newMessage = new SpeedChangeCompleteResponse();
                    break;
                }
                case 49: {
                    newMessage = new Response();
                    break;
                }
                case 50: {
                    newMessage = new Tick.EpochResponse();
                    break;
                }
                case 52: {
                    newMessage = new Tick.ReplayResponse();
                    break;
                }
                case 53: {
                    newMessage = new Tick.EpochResponse();
                    break;
                }
                case 54: {
                    newMessage = new Tick.ActivitySummary();
                    break;
                }
                case 67: {
                    newMessage = new Alarms.SmartAlarmFiredResponse();
                    break;
                }
                case 70: {
                    newMessage = new Alarms.IdleAlertFiredResponse();
                    break;
                }
                case 72: {
                    newMessage = new Alarms.ReminderFiredResponse();
                    break;
                }
                case 113: {
                    newMessage = new Motion.BeginWalkingNotification();
                    break;
                }
                case 114: {
                    newMessage = new Motion.EndWalkingNotification();
                    break;
                }
                default: {
                    newMessage = new Response();
                    break;
                }
            }
            // Decodes into the chosen type's fields. Command is then forced to the argument, so a
            // caller passing a command other than data[0] sees its own value.
            newMessage.decode(data);
            newMessage.command = command;
            return newMessage;
        }
    }

    /**
     * Base for outgoing frames. Subclasses set length to their payload byte count and fill their
     * payload fields before serialize is called.
     */
    public static abstract class Request extends Header {
        @BitField(offset=4)  public byte[] payload;
        public static final int FLAG_NONE = 0;
        public static final int FLAG_ACK = 0x01;

        /**
         * Only command and sequence are set here; status and length are left to the subclass.
         */
        public Request(Class<?> cls, byte cmd) {
            super(cls);
            this.command = cmd;
            // sequence numbers count down from the shared counter
            this.sequence = (byte) sequenceCounter.getAndDecrement();
        }

        /**
         * Allocates length + 4 bytes and lets encode place every BitField, so length alone decides
         * the buffer size. It is package-private, so only classes in this package can serialize.
         */
        byte[] serialize() {
            byte[] payload = new byte[length + HEADER_SIZE];
            encode(payload);
            JBLog.debug(BtleLink.TAG, KEY_SIZE + " >>> " + HexBin.toHexString(payload));
            return payload;
        }
    }

    /**
     * Transport chunk: a type byte at offset 0, then up to 19 data bytes, so at most 20 bytes per
     * packet.
     */
    public static class Packet extends ProtocolMeta {
        @BitField(offset=0) public byte packetType;
        @BitField(offset=1) public byte[] data;

        /**
         * Only sizes data from the buffer's remaining bytes, capped at 19: 50 remaining gives 19,
         * and 7 gives 7. The buffer is not read, so its position is unchanged and data stays
         * zero-filled.
         */
        public Packet(ByteBuffer buffer, byte packetType) {
            super(Packet.class);
            this.packetType = packetType;
            if (buffer.remaining() > 19)
                { data = new byte[19]; }
            else
                { data = new byte[buffer.remaining()]; }
        }

        /**
         * data is sized to all but the first byte before decode, so the byte[] field at offset 1
         * takes the rest. An empty rawData gives a size of -1 and throws.
         */
        public Packet(byte[] rawData) {
            super(Packet.class);
            data = new byte[rawData.length - 1];
            decode(rawData);
        }
    }

    /**
     * The first named field sits at offset 7, so bytes 0 to 6 are skipped. status reads -1 until
     * decode overwrites it.
     */
    public static class LemondInfo extends ProtocolMeta {
        @BitField(offset=7)              public byte status = -1;
        @BitField(offset=8,swap=true)    public int buildNumber;
        @BitField(offset=12)             public byte hardwareRevision;
        @BitField(offset=13)             public byte flags;
        @BitField(offset=14)             public byte ready;

        public LemondInfo() { super(LemondInfo.class); }
        public LemondInfo(byte[] data) {
            super(LemondInfo.class);             decode(data);
        }

        /**
         * Only a ready byte of exactly 1 counts as ready.
         */
        public boolean isReady() {
            return ready == 1;
        }
    }

    /**
     * Command 0 with an empty payload, a 4-byte frame. Response.create maps the reply with command
     * 0 to ProtocolVersion.
     */
    public static class ProtocolVersionRequest extends BtleLink.Request {
        public ProtocolVersionRequest() {
            super(ProtocolVersionRequest.class, (byte) 0);
            this.length= 0;
            status = 0;
        }
    }

    /**
     * Three 2-byte fields at offsets 4, 6 and 8, so a complete reply is 10 bytes.
     */
    public static class ProtocolVersion extends BtleLink.Response {
        @BitField(offset=BtleLink.Header.HEADER_SIZE,swap=true) public short major;
        @BitField(offset=BtleLink.Header.HEADER_SIZE+2,swap=true) public short minor;
        @BitField(offset=BtleLink.Header.HEADER_SIZE+4,swap=true) public short patch;

        public ProtocolVersion() { super(ProtocolVersion.class); }
    }

    public static class ResponseType {
        public static final byte TYPE_ERROR_A = -3;
        public static final byte TYPE_ERROR_B = -4;
        public static final byte TYPE_ERROR_C = -2;
    }

    /**
     * Command 3 with a 16-byte payload, either fresh random bytes or a caller-supplied key.
     */
    public static class KeyExchangeRequest extends BtleLink.Request {

        public KeyExchangeRequest() {
            super(KeyExchangeRequest.class, (byte) 3);
            SecureRandom sr = new SecureRandom();
            payload = new byte[BtleLink.KEY_SIZE];
            sr.nextBytes(payload);
            length = BtleLink.KEY_SIZE;
            status = 0;
        }

        public KeyExchangeRequest(byte[] encryptedKey) {
            super(KeyExchangeRequest.class, (byte) 3);
            payload = encryptedKey;
            // length is fixed at 16 whatever encryptedKey's length, so serialize sizes the frame
            // at 20 bytes regardless.
            length = BtleLink.KEY_SIZE;
            status = 0;
        }
    }

    public interface TransactionResponse {

        public void onStart();

        public void onFinish();

        public void onFailure();
    }

    /**
     * Command 4. It encrypts an 8-byte random block followed by 8 zero bytes through
     * SecuredStream.crypt with the given key and a zero IV, and sends the result.
     */
    public static class AuthenticateRequest extends BtleLink.Request {

        public AuthenticateRequest(byte[] key) {
            super(AuthenticateRequest.class, (byte) 4);

            SecureRandom sr = new SecureRandom();
            byte[] randomData = new byte[BtleLink.BLOCK_SIZE];
            sr.nextBytes(randomData);
            // A new Java array is zero-filled, so this serves as the zero block.
            byte[] zeroPadding = new byte[BtleLink.BLOCK_SIZE];
            byte[] tmp   = new byte[BtleLink.KEY_SIZE];
            /* random block followed by a zero block */
            System.arraycopy(randomData, 0, tmp, 0, BtleLink.BLOCK_SIZE);
            System.arraycopy(zeroPadding, 0, tmp, BtleLink.BLOCK_SIZE, BtleLink.BLOCK_SIZE);

            JBLog.debug("NEWTICK", "Authentication Request : PC_Z =" + HexBin.toHexString(tmp));

            byte[] bandKey = key;
            byte[] iv = new byte[16];
            Arrays.fill(iv, (byte) 0);
            payload = SecuredStream.crypt(tmp, bandKey, iv, 1, 2);
            JBLog.debug("NEWTICK", "Authentication Request : PC_Z encrypt =" + HexBin.toHexString(payload));
            // length is set to KEY_SIZE rather than taken from the array crypt returns.
            length = BtleLink.KEY_SIZE;
            status = 0;
        }
    }

    /**
     * Command 5. The payload is pr XORed byte by byte with nonce; for example 0x0F ^ 0xF0 = 0xFF.
     * The loop runs over pr, so a pr longer than 16 bytes or longer than nonce throws, and a
     * shorter pr leaves the remaining payload bytes zero.
     */
    public static class ChallengeRequest extends BtleLink.Request {

        public ChallengeRequest(byte[] key, byte[] nonce, byte[] pr) {
            super(ChallengeRequest.class, (byte) 5);
            JBLog.debug(BtleLink.TAG, "Challenge PR > " + HexBin.toHexString(nonce));

            payload = new byte[BtleLink.KEY_SIZE];
            int index = 0;
            for (byte data : pr) {
                // The payload[index] subscript is evaluated before index++ on the right, so both
                // arrays use the same position for each byte.
                payload[index] = (byte) (data ^ nonce[index++]);
            }
            JBLog.debug(BtleLink.TAG, "Challenge PR xor Z_BC > " + HexBin.toHexString(payload));
            length = BtleLink.KEY_SIZE;
            status = 0;
        }
    }

    /**
     * result is the single payload byte at offset 4; Response.create has no case for this type.
     */
    public static class ChallengeResponse extends BtleLink.Response {
        @BitField(offset=BtleLink.Header.HEADER_SIZE) public byte result;

        public ChallengeResponse() { super(ChallengeResponse.class); }
    }

    /**
     * Command 6 carrying a fresh 16-byte random nonce at offset 4. The field is public, so the
     * caller can read back the value that was sent.
     */
    public static class SecureChannelRequest extends Request {
        public @BitField(offset=4) byte[] nonce;

        public SecureChannelRequest() {
            super(SecureChannelRequest.class, (byte) 6);
            SecureRandom sr = new SecureRandom();
            nonce = new byte[BtleLink.KEY_SIZE];
            sr.nextBytes(nonce);
            length = BtleLink.KEY_SIZE;
            status = 0;
        }
    }

    public static class ConnectionSpeed {
        public static final byte SPEED_LOW = 0x01;
        public static final byte SPEED_HIGH = 0x02;
    }

    public static class RequestType {
        public static final byte REQ_PROTOCOL_VERSION = 0x00;
        public static final byte REQ_AUTHENTICATE = 0x01;
        public static final byte REQ_KEY_EXCHANGE = 0x02;
        public static final byte REQ_CHALLENGE = 0x03;
        public static final byte REQ_SECURE_CHANNEL = 0x04;
        public static final byte REQ_SET_SPEED = 0x05;
        public static final byte REQ_ERROR_CURSOR = 0x06;
    }

    /**
     * Command 1 with a one-byte payload: SPEED_HIGH (2) when isFast, else SPEED_LOW (1).
     */
    public static class SetConnectionSpeedRequest extends BtleLink.Request {
        public @BitField(offset=4)  byte speedCode;

        public SetConnectionSpeedRequest(boolean isFast) {
            super(SetConnectionSpeedRequest.class, (byte) 1);
            if (isFast)
                this.speedCode = ConnectionSpeed.SPEED_HIGH;
            else
                this.speedCode = ConnectionSpeed.SPEED_LOW;
            this.length = 1;
        }
    }

    /**
     * Reply to command 1: a 2-byte interval at offset 4 and a latency byte at offset 6.
     */
    public static class SetConnectionSpeedResponse extends BtleLink.Response {

        public SetConnectionSpeedResponse() { super(SetConnectionSpeedResponse.class); }

        public @BitField(offset=4,swap=true)  short interval;
        public @BitField(offset=6)            byte latency;
    }

    /**
     * Built for command 2: a status byte at offset 4 and a 4-byte speed at offsets 5 to 8. status2
     * is separate from the header's own status byte at offset 1.
     */
    public static class SpeedChangeCompleteResponse extends BtleLink.Response {

        public SpeedChangeCompleteResponse() { super(SpeedChangeCompleteResponse.class); }

        public @BitField(offset=4)            byte status2;
        public @BitField(offset=5,swap=true)  int speed;
    }

    /**
     * OTA chunk: a 2-byte index at offset 0, then the data bytes from offset 2. The given array is
     * stored by reference.
     */
    public static class OtaPacket extends ProtocolMeta {
        public @BitField(offset=0,swap=true) short index;
        public @BitField(offset=2)           byte[] data;

        public OtaPacket(short packet, byte[] packetData) {
            super(OtaPacket.class);
            index = packet;
            data = packetData;
        }
    }

    /**
     * Values of the header status byte; isSuccess accepts only STATUS_OK (0).
     */
    public static class ResponseStatus {
        public static final byte STATUS_OK = 0x00;
        public static final byte STATUS_ERR_1 = -1;
        public static final byte STATUS_ERR_2 = -2;
        public static final byte STATUS_ERR_3 = -3;
        public static final byte STATUS_ERR_4 = -4;
        public static final byte STATUS_ERR_5 = -5;
        public static final byte STATUS_ERR_6 = -6;
        public static final byte STATUS_ERR_7 = -7;
        public static final byte STATUS_ERR_8 = -8;
        public static final byte STATUS_ERR_9 = -9;
        public static final byte STATUS_ERR_10 = -10;
        public static final byte STATUS_ERR_11 = -11;
        public static final byte STATUS_ERR_12 = -12;
        public static final byte STATUS_ERR_13 = -13;
    }
}
