package galmerio;

/**
 * Generic pair of values
 */
public class Pair2 {

    /**
     * Public and mutable; the no-argument constructor leaves both fields null.
     */
    public Object first, second;

    public Pair2() {

    }

    public Pair2(final Object first, final Object second) {
        this.first = first;
        this.second = second;
    }
}
