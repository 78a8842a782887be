package galmerio;

/**
 * Value lookup taking an integer and returning the element whose value()
 * matches it. Returning null if no element matches.
 */
public class ValueLookup {

    /**
     * Every element must implement ValueCarrier or the cast throws. If values repeat, the first
     * match wins.
     */
    public static Object findByValue(final Object[] values, final int intValue) {
        for (int index = 0; index < values.length; ++index) {
            if (((ValueCarrier)values[index]).value() == intValue) return values[index];
        }
        return null;
    }
}
