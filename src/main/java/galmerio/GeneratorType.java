package galmerio;

/**
 * Kind of a TGenerator row (eType). The codes are persisted and shared with
 * ABDefs.ABDeviceType (WIRED 0, UNDEFINED 1, USB 2, WIRELESS 4, LOCAL 5, STATION 8, WATCH 9),
 * which DeviceAdapter.type() reads through fromValue(getCode()).
 */
public enum GeneratorType {
    WIRED(0),
    UNDEFINED(1),
    WIRED_DEVICE(2),
    MXAE(3),
    BLE(4),
    EMU_LOCAL(5),
    EMU_M7(6),
    REMOTE_PIR(7),
    FOUNDATION_MATTRESS(8),
    WATCH(9),
    SERVER(10),
    USER(11);

    /** The band kind synced over the audio jack. */
    public static final GeneratorType DEFAULT = WIRED;

    private final int code;

    GeneratorType(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns UNDEFINED for an unknown code.
     */
    public static GeneratorType fromCode(final int code) {
        for (GeneratorType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        return UNDEFINED;
    }
}
