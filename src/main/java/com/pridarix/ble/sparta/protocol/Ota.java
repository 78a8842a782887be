package com.pridarix.ble.sparta.protocol;

import com.pridarix.ble.common.protocol.BitField;
import com.pridarix.ble.common.protocol.ProtocolMeta;

/**
 * Firmware staging messages (maintenance commands 0x85 to 0x89). The image itself travels over
 * the OTA packet characteristic as BtleLink.OtaPacket blocks; these requests go over the stream.
 */
public class Ota {
    public static final int DIGEST_SIZE = 16;

    /**
     * 0x85: announces the image to stage, its MD5 digest at bytes 4 to 19 and its size in bytes at
     * 20 to 23.
     */
    public static class SetStageFirmwareInfo extends BtleLink.Request {
        @BitField(offset = 4) public byte[] digest;
        @BitField(offset = 20, swap = true) public int imageSize;

        public SetStageFirmwareInfo(byte[] digest, int imageSize) {
            super(SetStageFirmwareInfo.class, LemondLink.MaintenanceCommand.MAINTENANCE_5);
            this.digest = new byte[DIGEST_SIZE];
            System.arraycopy(digest, 0, this.digest, 0, Math.min(DIGEST_SIZE, digest.length));
            this.imageSize = imageSize;
            this.length = DIGEST_SIZE + 4;
        }
    }

    /**
     * 0x86 with no payload; answered by GetStageFirmwareInfoResponse.
     */
    public static class GetStageFirmwareInfo extends BtleLink.Request {
        public GetStageFirmwareInfo() {
            super(GetStageFirmwareInfo.class, LemondLink.MaintenanceCommand.MAINTENANCE_6);
            this.length = 0;
        }
    }

    /**
     * The digest of the image the band holds staged, followed by its size. A band with nothing
     * staged reports a zero digest.
     */
    public static class GetStageFirmwareInfoResponse extends BtleLink.Response {
        @BitField(offset = 4, len = DIGEST_SIZE) public byte[] digest = new byte[DIGEST_SIZE];
        @BitField(offset = 20, swap = true) public int imageSize;

        public GetStageFirmwareInfoResponse() {
            super(GetStageFirmwareInfoResponse.class);
        }
    }

    /**
     * 0x87 with no payload; answered by OtaProgressResponse.
     */
    public static class GetOtaProgress extends BtleLink.Request {
        public GetOtaProgress() {
            super(GetOtaProgress.class, LemondLink.MaintenanceCommand.MAINTENANCE_7);
            this.length = 0;
        }
    }

    /**
     * The index of the next block the band expects.
     */
    public static class OtaProgressResponse extends BtleLink.Response {
        @BitField(offset = 4, swap = true) public short blockIndex;

        public OtaProgressResponse() {
            super(OtaProgressResponse.class);
        }
    }

    /**
     * 0x88 with no payload: erases the staged image so staging starts again at block zero.
     */
    public static class EraseStageFirmware extends BtleLink.Request {
        public EraseStageFirmware() {
            super(EraseStageFirmware.class, LemondLink.MaintenanceCommand.MAINTENANCE_8);
            this.length = 0;
        }
    }

    /**
     * 0x89: asks the band to install the staged image with the given digest.
     */
    public static class PerformFirmwareUpdate extends BtleLink.Request {
        @BitField(offset = 4) public byte[] digest;

        public PerformFirmwareUpdate(byte[] digest) {
            super(PerformFirmwareUpdate.class, LemondLink.MaintenanceCommand.MAINTENANCE_9);
            this.digest = new byte[DIGEST_SIZE];
            System.arraycopy(digest, 0, this.digest, 0, Math.min(DIGEST_SIZE, digest.length));
            this.length = DIGEST_SIZE;
        }
    }

    /**
     * Indication on the OTA control characteristic: a type byte (0x8A block request, 0x8B staging
     * complete, 0x8D pause, 0x8E resume) and up to two payload bytes holding a little-endian block
     * index.
     */
    public static class OtaWriteIndication extends ProtocolMeta {
        @BitField(offset = 0) public byte type;
        @BitField(offset = 1, len = 2) public byte[] payload = new byte[2];

        public OtaWriteIndication() {
            super(OtaWriteIndication.class);
        }
    }
}
