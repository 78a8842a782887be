package galmerio;

/**
 * Single-method callback. The payload is untyped, so its class depends on the caller.
 */
public interface MessageHandler
{
    void handle(EventType3 type, Object data);
}
