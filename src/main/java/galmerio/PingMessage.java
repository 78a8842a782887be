/*
 * Message with no fields whose type number is always 6.
 */
package galmerio;

/**
 * Message without fields.
 */
public class PingMessage extends Message implements RecordMarker {

    public PingMessage() {
    }

    @Override
    public int getType() {
        return 6;
    }
}
