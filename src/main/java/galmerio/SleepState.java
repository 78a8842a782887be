/*
 * Four sleep states, each tied to an int code from 0 to 3, with a lookup from a code back to its
 * state.
 */
package galmerio;

/**
 * Sleep states.
 */
public enum SleepState {
    UNDEFINED(0), AWAKE(1), LIGHT(2), DEEP(3);

    private static SleepState[] cache = null;
    private final int code;

    SleepState(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static SleepState fromCode(final int code) {
        // values() returns a fresh array on each call, so it is kept after the first lookup; a
        // code outside 0 to 3 falls through the loop and returns null.
        if (cache == null) cache = SleepState.values();
        for (int i = 0; i < cache.length; ++i) {
            if (cache[i].getCode() == code) return cache[i];
        }
        return null;
    }
}
