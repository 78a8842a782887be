/*
 * Holds a band's hardware platform, versions, receive-buffer size and memory zones, filled from a
 * DeviceInfoResponse by load and rendered as text by toString. The zone list keeps the app zone at
 * index 0 and the aux zones after it, and toString reads those entries as RecordHeader, so load
 * must run before toString.
 */
package galmerio;

import java.util.ArrayList;

public class DeviceInfo {

    private int hwPlatform;
    private int minorVersion;
    private int remoteRxBufferSize;
    /**
     * Raw list: index 0 is the app zone, and later entries are aux zones in response order.
     */
    private ArrayList zones;


    public DeviceInfo() {
        this.zones = new ArrayList();
    }

    public boolean hasRemoteRxBuffer() {
        return this.remoteRxBufferSize != 0;
    }

    public int getHwPlatform() {
        return this.hwPlatform;
    }

    public int getRemoteRxBufferSize() {
        return this.remoteRxBufferSize;
    }

    void load(DeviceInfoResponse response) {
        this.hwPlatform = response.hwPlatform;
        this.minorVersion = response.minorVersion;
        this.remoteRxBufferSize = response.rxBufferSize;
        this.zones.add(response.appZone);
        // i counts down from zoneCount while zoneCount - i counts up from 0, so with zoneCount 2
        // the aux zones are appended as auxZones[0] then auxZones[1]. Each call appends, so a
        // second load adds to the zones already held.
        for (int i = response.zoneCount; i != 0; i--) {
            this.zones.add(response.auxZones[response.zoneCount - i]);
        }
    }

    public String toString() {
        StringBuilder result;
        int i;
        RecordHeader r;

        result = new StringBuilder();
        result.append("HW platform: ");
        result.append(getHwPlatform());
        result.append('\n');
        result.append("Remote RX buffer size: ");
        result.append(getRemoteRxBufferSize());
        result.append(" bytes\n");
        result.append("App Zone base: 0x");
        result.append(Integer.toHexString(((RecordHeader) zones.get(0)).base));
        result.append(" Page size: ");
        result.append(((RecordHeader) zones.get(0)).pageSize);
        result.append(" Page count: ");
        result.append(((RecordHeader) zones.get(0)).pageCount);
        result.append('\n');
        result.append("Aux zone count: ");
        // The app zone is not counted: three stored zones print as an aux count of 2, listed as
        // Aux zone 1 and Aux zone 2.
        result.append(zones.size()-1);
        result.append('\n');
        i = zones.size();
        for (int j = 1; j < i; j++) {
            result.append(" Aux zone ");
            result.append(j);
            result.append('\n');
            result.append("   Zone base: 0x");
            result.append(Integer.toHexString(((RecordHeader) zones.get(j)).base));
            result.append("   Page size: ");
            result.append(((RecordHeader) zones.get(j)).pageSize);
            result.append("   Page count: ");
            result.append(((RecordHeader) zones.get(j)).pageCount);
            if (j+1 <= i) {
                result.append('\n');
            }
        }
        return result.toString();
    }


}
