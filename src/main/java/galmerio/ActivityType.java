package galmerio;

/**
 * Possible activity type.
 */
public enum ActivityType {
    UNDEFINED(0x00000000),
    WALKING(0x00000004),
    RUNNING(0x00000005);


    /**
     * Cached because values() returns a new array copy on every call.
     */
    private static ActivityType[] VALUES = null;


    private final int code;


    ActivityType(int code) {
        this.code = code;
    }


    public int getCode() {
        return code;
    }

    /**
     * Returns the enum coresponding to the passed code param.
     *
     * @param code
     * @return the corresponding enum
     */
    static public ActivityType fromCode(int code) {
        if (VALUES == null) {
            VALUES = values();
        }

        for (int index = 0; index < VALUES.length; index++) {
            if (VALUES[index].getCode() == code) return VALUES[index];
        }

        // Codes other than 0, 4 and 5 return null rather than throwing.
        return null;
    }
}
