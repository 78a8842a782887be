package galmerio;

/**
 * Listener for messages.
 */
public interface MessageListener {

    /**
     * Receives any Message2 subclass; check getType() before casting.
     */
    void onMessage(Message2 message);
}
