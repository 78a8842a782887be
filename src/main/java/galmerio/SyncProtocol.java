/*
 * Maps sync protocol kinds to integer codes; fromCode fills its value cache on first use, scans it
 * in order and returns null when no constant has the code.
 */
package galmerio;

public enum SyncProtocol {
/* @formatter:off */

	UNDEFINED(0),
	UNSUPPORTED(1),
	MSP_2010(2),
	SYNC_PROTO_DOWNLOAD_AND_ACTIVATE(3),
	DIRECT_BURN_2014(4)
	;
	
	 private final int code;
	 
	 private SyncProtocol(int code) {
		 this.code = code;
	 }
	 
	 public int getCode() {
		 return this.code;
	 }
	
	private static SyncProtocol[] VALUES = null;
	public static SyncProtocol fromCode(int code) {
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
