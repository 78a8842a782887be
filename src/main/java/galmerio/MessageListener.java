package galmerio;

/**
 * Listener for messages.
 */
public interface MessageListener {

    /**
     * Receives any Message subclass; check getType() before casting.
     */
    void onMessage(Message message);
}
