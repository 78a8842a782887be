/*
 * Named device that is given a HasState as its state handler.
 */
package galmerio;

/**
 * State device.
 */
public interface StateDevice extends Named {

    void setStateHandler(HasState state);
}
