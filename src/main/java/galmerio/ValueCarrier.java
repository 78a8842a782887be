package galmerio;

/**
 * Interface for objects that carry an integer value.
 */
public interface ValueCarrier {

    /**
     * Read by ValueLookup.findByValue, which returns the first element whose value matches.
     */
    int value();
}
