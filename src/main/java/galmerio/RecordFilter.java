/*
 * Names record filters with integer codes; there is no lookup by code.
 */
package galmerio;

public enum RecordFilter {
/* @formatter:off */

	ALL(0),
	NOT_INVALID(1)
	;

	private final int code;
	 
	 private RecordFilter(int code) {
		 this.code = code;
	 }
	
	private static RecordFilter[] VALUES = null;
	/* @formatter:on */
}
