/*
 * Lists the event kinds passed through EventQueue, each paired with a numeric code. The codes fall
 * into ranges for motion and sleep, buttons, battery, timer and test mode, connection, UI task and
 * monitor task events. Lookup from a code goes through ValueLookup over a cached copy of the
 * constants.
 */
package galmerio;

public enum EventType2 implements ValueCarrier {
    MOTION_IDLE_SHORT(0x01),
    MOTION_IDLE_LONG(0x02),
    MOTION_ACTIVE(0x03),
    SHAKE_SHAKE(0x04),
    TAP_TAP(0x05),
    MULTI_SHAKE(0x06),
    SHAKE_OTHER(0x07),
    STEP_MODE_ACTIVE(0x08),
    STEP_MODE_IDLE(0x09),
    STEP_DETECTED(0x0a),
    USER_AWAKE(0x0b),
    USER_ASLEEP(0x0c),
    GET_ACTIVE_ALERT(0x0d),
    SMART_ALARM_TRIGGER(0x0e),
    FULLPOWER_NAP_ALARM_TRIGGER(0x0f),
    SNOOZE_ALARM_TRIGGER(0x10),
    ALARM_PRE_WINDOW_OPEN(0x11),
    RECORDING_TICK(0x12),

    BUTTON1_DOWN(0x28),
    BUTTON1_UP(0x29),
    BUTTON1_TOGGLE(0x2a),
    BUTTON1_SHORT(0x2b),
    BUTTON1_LONG(0x2c),
    BUTTON1_VLONG(0x2d),

    BATTERY_CHARGING(0x3c),
    BATTERY_CHARGE_COMPLETE(0x3d),

    STATE_TIMER(0x50),
    ENTER_TEST_MODE(100),
    LEAVE_TEST_MODE(101),

    CONNECT(200),
    DISCONNECT(201),

    _RESERVED_UI_TASK_(1000),
    IDLE_TIMEOUT(1001),
    USB_PLUGGED(1002),
    USB_UNPLUGGED(1003),
    LEDS_DONE(1004),
    BUTTON_PRESS_TIMEOUT(1005),
    UART_ESC(1008),
    BATTERY_CRITICAL(1012),
    BATTERY_LOW(1013),
    BATTERY_NORMAL(1014),

    PDU_GOODBYE(1015),
    BLE_CONNECTED(1016),
    BLE_USER_DISCONNECTED(1017),
    BLE_LOSS_DISCONNECTED(1018),
    TIME_SET(1019),
    PAIRING_REQUEST(1020),
    BLE_SLEEPING(1021),
    BLE_ADVERTISING(1022),
    DISMISS_ALARM(1023),
    SNOOZE_ALARM(1024),
    BLE_AUTHENTICATED(1025),

    _RESERVED_MON_TASK_(2000),
    _COMMAND_READY(2001),

    INVALID(10000);

    private final int code;
    /**
     * Filled on the first fromValue call, so later lookups reuse one array instead of getting a
     * new copy from values() each time.
     */
    private static EventType2[] cachedValues = null;

    EventType2(int code) {
        this.code = code;
    }

    @Override
    public final int value() {
        return this.code;
    }

    /**
     * Returns whatever ValueLookup.findByValue returns for the code, cast to this enum. For
     * example, 0x2b maps to BUTTON1_SHORT.
     */
    public static EventType2 fromValue(int value) {
        if (cachedValues == null) {
            cachedValues = EventType2.values();
        }

        return (EventType2) ValueLookup.findByValue(cachedValues, value);
    }
}
