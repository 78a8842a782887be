/*
 * Plain holder for the four power-nap duration values, with a field copy and a field-by-field
 * equality check.
 */
package galmerio;

/**
 * The user's power-nap settings as stored in TUser (bNapUseMxCalculatedDuration,
 * nNapDefaultDurationSecs, nNapMaxDurationSecs, nNapMxCalculatedDurationSecs).
 */
public class DurationSettings {

    public boolean useCalculatedDuration;
    public int defaultDurationSecs;
    public int maxDurationSecs;
    public int calculatedDurationSecs;

    /**
     * Copies all four fields; a null source throws NullPointerException.
     */
    public void copyFrom(DurationSettings src) {
        useCalculatedDuration = src.useCalculatedDuration;
        defaultDurationSecs = src.defaultDurationSecs;
        maxDurationSecs = src.maxDurationSecs;
        calculatedDurationSecs = src.calculatedDurationSecs;
    }

    /**
     * True only when all four fields match. This does not override equals, and a null argument
     * throws NullPointerException.
     */
    public boolean isSameAs(DurationSettings other) {
        return useCalculatedDuration == other.useCalculatedDuration
                && defaultDurationSecs == other.defaultDurationSecs
                && maxDurationSecs == other.maxDurationSecs
                && calculatedDurationSecs == other.calculatedDurationSecs;
    }
}
