/*
 * Callback contract that receives an internal event type along with an untyped payload.
 */
package galmerio;

public interface MessageHandler
{
    void handle(InternalEventType type, Object data);
}
