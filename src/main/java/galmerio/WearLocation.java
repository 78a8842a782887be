package galmerio;

/**
 * Where a heart-rate sensor was worn (eSensorLoc of TSlotHeartDetail). The codes are persisted; an unknown code reads as UNDEFINED.
 */
public enum WearLocation {
    UNDEFINED(0),
    FINGER(1),
    FOUNDATION_MATTRESS(2);

    private final int code;

    WearLocation(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static WearLocation fromCode(final int code) {
        for (WearLocation v : values()) {
            if (v.code == code) {
                return v;
            }
        }
        return UNDEFINED;
    }
}
