/*
 * Adapter availability states, each carrying a fixed integer code that getValue returns.
 */
package galmerio;

public enum AdapterState {
    UNKNOWN(0),
    UNSUPPORTED(1),
    POWERED_OFF(2),
    NOT_AUTHORIZED(3),
    READY(4);

    private final int value;

    private AdapterState(int value)
    {
        this.value = value;
    }
    public int getValue() { return value; }
}
