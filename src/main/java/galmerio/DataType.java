/*
 * Gives each record kind an integer code; deleted kinds use the live code plus 10000, e.g.
 * RecordingNap is 2 and DeletedRecordingNap is 10002. fromCode scans the cached values in order
 * and returns null for an unknown code.
 */
package galmerio;

/**
 * DataType
 */
public enum DataType {

    /* @formatter:off */
	
	Undefined (0),
	
	RecordingSleep (1),
	RecordingNap (2),
	RecordingTimed (3),
	
	SlotHeart (4),
	SlotMon (5),
	SlotRespiration (6),
	SlotRMR (7),
	SlotUserHeart (8),
	SlotUserWeight	(9),
	
	UserConfig	(10),
	
	DeletedRecordingSleep (10001),
	DeletedRecordingNap (10002),
	DeletedRecordingTimed (10003),

	DeletedSlotHeart (10004),
	DeletedSlotMon (10005),
	DeletedSlotRespiration (10006),
	DeletedSlotRMR (10007),
	DeletedSlotUserHeart (10008),
	DeletedSlotUserWeight (10009)
	;

	/* @formatter:on */

    private static final DataType VALUES[] = values();;

    /**
     * Public and final, so callers may read it directly or through getCode.
     */
    public final int code;

    public int getCode() {
        return code;
    }

    private DataType(int code) {
        this.code = code;
    }

    public static DataType fromCode(int value) {

        for (DataType val : VALUES) {
            if (val.code == value) {
                return val;
            }
        }

        return null;
    }
}
