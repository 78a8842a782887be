package galmerio;

/**
 * Interface for consuming event records.
 */
public interface EventSink extends Named
{
    /**
     * Consume an event record.
     * 
     * @param event event record
     */
    void accept(RecordMarker event);
}
