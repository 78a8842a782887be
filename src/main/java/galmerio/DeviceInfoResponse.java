package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Encapsulates a response packet to a device information request.
 *
 */
public class DeviceInfoResponse extends PacketResponse {
    
    /** The hardware platform */
    public int hwPlatform;
    
    /** The major version */
    public int majorVersion;
    
    /** The minor version */
    public int minorVersion;
    
    /** The transmit/receive remote buffer size in bytes */
    public int rxBufferSize;
    
    /** The number of aux zones */
    public int zoneCount;
    
    /** The application zone record */
    public RecordHeader appZone;
    
    /** The aux zone records */
    public RecordHeader[] auxZones;

    /**
     * Instantiates a device info response packet.
     * 
     * @param header
     *      A filled in header for this response packet
     */
    DeviceInfoResponse(PacketHeader header) {
        super(header);
        this.appZone = new RecordHeader();
    }

    @Override
    protected void readPayload(byte[] buffer, int startIdx) {
        hwPlatform = ByteUtil.readShortLE(buffer, startIdx);
        majorVersion = buffer[startIdx + 2] & 0xFF;
        minorVersion = buffer[startIdx + 3] & 0xFF;
        startIdx += 4;
        rxBufferSize = ByteUtil.readIntLE(buffer, startIdx);
        startIdx += 4;
        appZone.read(buffer, startIdx);
        zoneCount = ByteUtil.readShortLE(buffer, startIdx + 12);
        startIdx += 12 + 2;  // skip the app zone record and the zone count
        zoneCount = Math.max(0, Math.min(zoneCount, Math.max(0, (buffer.length - startIdx) / 12)));
        auxZones = new RecordHeader[zoneCount];
        for (int j = 0; j < zoneCount; j++) {
            auxZones[j] = new RecordHeader();
            auxZones[j].read(buffer, startIdx);
            startIdx += 12;
        }
    }
}
