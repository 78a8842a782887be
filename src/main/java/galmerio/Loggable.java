package galmerio;

/**
 * Marker for messages that can be logged.
 */
public interface Loggable {
}
