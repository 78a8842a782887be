/*
 * Named device that is given a HasStatus as its status handler.
 */
package galmerio;

/**
 * Status device.
 */
public interface StatusDevice extends Named {

    void setStatusHandler(HasStatus status);
}
