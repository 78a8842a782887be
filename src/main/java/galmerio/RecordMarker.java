package galmerio;

/**
 * Marker interface for records.
 */
public interface RecordMarker
{

}
