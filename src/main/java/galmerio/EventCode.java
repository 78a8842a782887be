package galmerio;

/**
 * Uniquely identifies an event off the activeband.
 */
public class EventCode {

    // The unique identifier of the event
    private final Object value;

    // Storage for the value if expressed as an int.
    private final int code;

    /** Audio modem event. */
    public static final EventCode audioModem  = new EventCode("AUDIO_MODEM", 15);

    /**
     * Constructs an event code from a unique object identifier, to be used for
     * equals() and hashCode().
     *
     * @param value an int, String or other object that uniquely identifies
     * @param code the unique value for this event type
     */
    public EventCode( Object value, int code ) {
        // value must be non-null for equals to work, because equals calls this.value.equals.
        this.value = value;
        this.code = code;
    }

    /**
     * Two event codes are equal when their codes match and their identifying objects are
     * equal according to Object#equals().
     */
    @Override
    public boolean equals(Object o) {
        boolean value = false;
        if (o != null && (o instanceof EventCode)) {
            EventCode event = (EventCode) o;
            // Both the int code and the value must match.
            value = (this.code ==  event.getCode()  && this.value.equals( event.getValue() ));
        }
        return value;
    }

    /**
     * Returns the hash code value of the underlying object for this command.
     */
    @Override
    public int hashCode() {
        // The hash uses value alone. Codes that differ only in code therefore collide, which still
        // keeps hashCode consistent with equals.
        return (value != null ? value.hashCode() : 0);
    }

    /**
     * Returns the underlying object that identifies this command.
     */
    public Object getValue() {
        return this.value;
    }

    /**
     * Returns the integer value.
     */
    public int getCode() {
        return code;
    }
}
