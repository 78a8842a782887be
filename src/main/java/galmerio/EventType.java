package galmerio;

/**
 * Marker type of a TSlotMarkerDetail row (eMarkerType). The codes are the band's event codes
 * (see EventRecord) and match ABDefs.ABMarker; LOG (0x80) marks a log entry.
 */
public enum EventType {
    UNDEFINED(0),
    STOP_WATCH_START(1),
    SLEEP_MODE_START(2),
    SLEEP_MODE_STOP(3),
    USB_PLUGGED(4),
    USB_UNPLUGGED(5),
    SMART_ALARM_TRIGGER(6),
    CALIBRATION_UPDATED(7),
    NAP_MODE_START(8),
    NAP_MODE_STOP(9),
    NAP_ALARM_TRIGGER(10),
    GET_ACTIVE_ALERT(11),
    STOP_AND_TRASH_ACTIVE_REC(12),
    DELETE_LAST_RECORDING(13),
    NOP(14),
    SINGLE_BUTTON(15),
    DOUBLE_BUTTON(16),
    SLEEP_AUTO_STOP(17),
    NAP_AUTO_STOP(18),
    BATTERY_CHARGE_COMPLETE(19),
    TIMED_STOP(20),
    TIMED_AUTO_STOP(21),
    SNOOZE_ALARM_TRIGGER(22),
    SLEEPTRACKER_EVENT(23),
    BATTERY_CRITICALLY_LOW(24),
    LOG(128);

    private final int code;

    EventType(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns null for an unknown code.
     */
    public static EventType fromCode(final int code) {
        for (EventType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        return null;
    }
}
