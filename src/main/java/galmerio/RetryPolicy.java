package galmerio;

/**
 * Decides the timeout of each attempt and whether a failed request is sent again.
 */
public interface RetryPolicy {

    int getCurrentTimeoutMs();

    int getAttemptCount();

    /**
     * Prepares the next attempt; throws the failure when no attempt is left.
     */
    void retry(Failure error) throws Failure;
}
