/*
 * Lists sort fields with integer codes; DEFAULT_ORDER aliases UNDEFINED and ID_ORDER aliases
 * IDENTIFIER.
 */
package galmerio;

/**
 * Sort Field
 */
public enum SortField {
    /* @formatter:off */

	UNDEFINED (0),
	NAME(1),
	IDENTIFIER(2),
	PRIORITY(3),
	CREATE_TIME(4),
	SYNC_TIME(5)
	;

	public final static SortField DEFAULT_ORDER = UNDEFINED;
	public final static SortField ID_ORDER = IDENTIFIER;

	private final int code;
	 
	 private SortField(int code) {
		 this.code = code;
	 }

	 /* @formatter:on */

    private static SortField[] VALUES = null;

}
