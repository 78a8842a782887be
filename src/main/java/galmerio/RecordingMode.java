/*
 * Lists the recording types with the integer code each one stores, and maps a stored code back to
 * its constant.
 */
package galmerio;

public enum RecordingMode {
    UNDEFINED(0),
    TIMED(1),
    SLEEP(2),
    NAP(3);

    private final int code;
    private static RecordingMode[] valuesCache;

    private RecordingMode(final int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Linear scan for the constant whose code is n; an unknown code such as 7 returns null.
     * values() is cached on first use because each call builds a new array.
     */
    public static RecordingMode fromCode(final int n) {
        if (RecordingMode.valuesCache == null) {
            RecordingMode.valuesCache = values();
        }
        for (int i = 0; i < RecordingMode.valuesCache.length; ++i) {
            if (RecordingMode.valuesCache[i].getCode() == n) {
                return RecordingMode.valuesCache[i];
            }
        }
        return null;
    }

    static {
        RecordingMode.valuesCache = null;
    }
}
