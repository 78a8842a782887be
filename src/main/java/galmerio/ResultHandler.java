package galmerio;

/**
 * Handler for band results and events.
 */
public interface ResultHandler
{
    /**
     * @param band band the result belongs to
     * @param wrapper result
     */
    void onData(final Band band, final Result wrapper);

    /**
     * Handle a result together with a follow-up task.
     */
    void onDataThen(final Band band, final Result result, final Runnable r);

    /**
     * @param band band the event belongs to
     * @param failure failure event
     */
    void onEvent(final Band band, Failure failure);
}
