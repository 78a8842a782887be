package galmerio;

/**
 * Base class for messages.
 */
public abstract class Message {

    /**
     * Nothing in this class assigns flags, so getFlags returns 0.
     */
    private int flags;

    public int getFlags() {
        return flags;
    }

    /**
     * Each subclass returns a fixed number that identifies its message kind.
     */
    public abstract int getType();
}
