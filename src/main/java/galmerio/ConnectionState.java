/*
 * Connection states of a band, each with an integer code kept in value.
 */
package galmerio;

public enum ConnectionState {
    UNKNOWN(-1),
    UNCONNECTED(0),
    PENDING_CONNECT(1),
    CONNECTED(2);

    private final int value;

    private ConnectionState(int value)
    {
        this.value = value;
    }
}
