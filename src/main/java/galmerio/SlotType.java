/*
 * Lists slot kinds with the integer codes stored in TSlot.eSlotType. fromCode maps a stored code
 * back and returns null when no constant carries it. DEFAULT_TYPE and TIMED_TYPE name MONITOR and
 * RECORDING.
 */
package galmerio;

public enum SlotType {

    MONITOR(0),
    RECORDING(1),
    SLEEP(2),
    MARKER(3),
    RMR(4),
    HEART_RATE(5),
    LOG(6),
    WEIGHT(7),
    RESPIRATION(8),
    UNDEFINED(99);

    public static final SlotType DEFAULT_TYPE = MONITOR;
    public static final SlotType TIMED_TYPE = RECORDING;

    private SlotType(int value) {
        code = value;
    }

    public final int getCode() {
        return code;
    }

    private static SlotType[] values;

    public static SlotType fromCode(int code) {
        // values() returns a new array on each call, so one copy is kept and scanned linearly.
        if (values == null) {
            values = SlotType.values();
        }
        SlotType slotType = null;
        for (int i = 0; i < values.length; ++i) {
            if (values[i].getCode() == code) {
                slotType = values[i];
                break;
            }
        }
        return slotType;
    }

    private final int code;
}
