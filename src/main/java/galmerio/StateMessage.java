/*
 * Message of type 7 that holds one int state.
 */
package galmerio;

/**
 * State message.
 */
public class StateMessage extends Message implements HasState {

    private int state;

    public StateMessage(final int state) {
        this.state = state;
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public String toString() {
        // Only state 6501 prints as ON; every other value prints as OFF.
        return "state," + ((state == 6501) ? "ON" : "OFF");
    }
}
