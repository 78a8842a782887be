package galmerio;

/**
 * Nap filter of the recording queries: NO leaves naps out, YES takes them in, ONLY keeps only naps.
 */
public enum TriState {
    NO,
    YES,
    ONLY
}
