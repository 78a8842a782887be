package galmerio;

/**
 * A message with a status field.
 */
public interface HasStatus {

    /**
     * SampleMessage returns Integer.MIN_VALUE from this when it was built with samples.
     */
    int getStatus();
}
