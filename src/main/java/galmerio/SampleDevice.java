/*
 * Named device that accepts a Loggable as its sample handler.
 */
package galmerio;

public interface SampleDevice extends Named {

    void setSampleHandler(Loggable samples);
}
