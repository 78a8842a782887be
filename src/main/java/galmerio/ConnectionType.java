/*
 * Maps connection kinds to fixed integer codes and back; fromCode caches values() on its first
 * call, scans the cache in order and returns null for an unknown code.
 */
package galmerio;

public enum ConnectionType {
/* @formatter:off */
	
	UNDEFINED(0),
	NONE(1),
	WIRED(2),
	BLE(3),
	LOCAL_WIRED(4),
	;
	private final int code;
	 
	 private ConnectionType(int code) {
		 this.code = code;
	 }
	 
	 public int getCode() {
		 return this.code;
	 }
	
	private static ConnectionType[] VALUES = null;
	public static ConnectionType fromCode(int code) {
		if(VALUES == null) {
			VALUES = values();
		}
		
		for(int i = 0; i < VALUES.length; i++) {
			if(VALUES[i].getCode() == code) {
				return VALUES[i];
			}
		}
		
		return null;
	}
	/* @formatter:on */
}
