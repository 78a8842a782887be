/*
 * Decodes the tracker's system information block into public fields laid out by BitField offsets,
 * using the reflection machinery of ProtocolMeta.
 */
package com.pridarix.ble.common.protocol;

/**
 * System information read from the tracker.
 */
public class SystemInfo extends ProtocolMeta {
    @BitField(offset=0)
    public byte flags;

    @BitField(offset=1)
    public int uptime;

    @BitField(offset=5)
    public short hardwareVersion;

    // serialNumber and mode share offset 7; declaration order decides which is handled first
    @BitField(offset=7)
    public byte[] serialNumber;

    @BitField(offset=12)
    public byte major;

    @BitField(offset=13)
    public byte minor;

    @BitField(offset=14)
    public byte state;

    @BitField(offset=7)
    public byte mode = -1;

    @BitField(offset=8, swap=true)
    public int count = 0;

    public SystemInfo() {
        super(SystemInfo.class);
    }

    public SystemInfo(byte[] data) {
        super(SystemInfo.class);
        this.decode(data);
    }

    public boolean isPaired() {
        // Paired only when the state byte is exactly 1; any other value counts as not paired.
        return this.state == 1;
    }

    public static SystemInfo parse(byte[] buffer) {
        SystemInfo info = new SystemInfo();
        // Rejects null, empty, or buffers shorter than the length computed from the fields,
        // returning null instead of a partly decoded object.
        if (buffer == null || buffer.length == 0 || info.getLength() > buffer.length) {
            info = null;
        } else {
            info.decode(buffer);
        }
        return info;
    }
}
