package galmerio;

/**
 * Kind of sensor a heart-rate slot was measured with (eSensorType of TSlotHeartDetail). The codes are persisted; an unknown code reads as UNDEFINED.
 */
public enum SensorType {
    UNDEFINED(0),
    PULSOCS(1);

    private final int code;

    SensorType(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static SensorType fromCode(final int code) {
        for (SensorType v : values()) {
            if (v.code == code) {
                return v;
            }
        }
        return UNDEFINED;
    }
}
