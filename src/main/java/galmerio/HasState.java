package galmerio;

/**
 * A message with a state field.
 */
public interface HasState {

    /**
     * StateMessage implements this; its toString prints ON only for 6501.
     */
    int getState();
}
