package galmerio;

/**
 * Marker interface.
 */
public interface EventMarker {
}
