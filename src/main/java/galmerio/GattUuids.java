/*
 * Parses the band's GATT UUIDs once, when the class loads. The service UUIDs follow the order of
 * ServiceUuids.SERVICE_UUIDS, and onServicesDiscovered tries them in that order. A malformed entry
 * throws during class initialization.
 */
package galmerio;

import java.util.UUID;

class GattUuids {

	public static final UUID writeCharUuid;
	public static final UUID indicateCharUuid;
	public static final UUID readCharUuid;
	public static final UUID auxCharUuid;
	public static final UUID[] serviceUuids;
	static {
		String svcUuids[] = ServiceUuids.SERVICE_UUIDS;
		int len = svcUuids.length;
		serviceUuids = new UUID[len];
		for(int i = 0;i < len;i++) {
			serviceUuids[i] = UUID.fromString(svcUuids[i]);
		}
		
		writeCharUuid = UUID.fromString("F7C9B162-6658-4390-B53C-1DE5E1453654");
		indicateCharUuid = UUID.fromString("F7C9BA82-6658-4390-B53C-1DE5E1453654");
		readCharUuid = UUID.fromString("F7C9BA91-6658-4390-B53C-1DE5E1453654");
		auxCharUuid = UUID.fromString("F7C9BAFF-6658-4390-B53C-1DE5E1453654");
	}

}
