/*
 * Mutable pair of two untyped object references, both null when built with no arguments.
 */
package galmerio;

/**
 * Generic pair of values
 */
public class Pair {

    public Object first, second;

    public Pair() {

    }

    public Pair(final Object first, final Object second) {
        this.first = first;
        this.second = second;
    }
}
