/*
 * Tracks repeated attempts at an operation: each retry call counts one attempt and grows the
 * current timeout by the multiplier. Once the count passes maxRetries, it rethrows the given
 * failure unchecked. The no-argument constructor starts at 2500 ms with one retry and multiplier
 * 1.
 */
package galmerio;

public class BackoffPolicy implements RetryPolicy {

    private int currentTimeoutMs;
    private final int maxRetries;
    private final float backoffMultiplier;
    private int attemptCount;

    public BackoffPolicy() {
        this(2500, 1, 1f);
    }

    public BackoffPolicy(int timeoutMs, int maxRetries, float backoffMultiplier) {
        this.currentTimeoutMs = timeoutMs;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    @Override
    public int getCurrentTimeoutMs() {
        return currentTimeoutMs;
    }

    @Override
    public int getAttemptCount() {
        return attemptCount;
    }

    @Override
    public void retry(Failure error) {
        attemptCount++;

        // With multiplier 1 the timeout doubles, 2500 to 5000 ms; the compound assignment narrows
        // the float product back to int.
        currentTimeoutMs += (currentTimeoutMs * backoffMultiplier);

        if (!hasAttemptRemaining()) {
            throw BackoffPolicy.<RuntimeException>sneakyThrow(error);
        }
    }

    protected boolean hasAttemptRemaining() {
        // With maxRetries 1, the first retry leaves the count at 1 and passes; the second makes it
        // 2 and throws.
        return attemptCount <= maxRetries;
    }

    // Rethrows the error without declaring it as a checked exception
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
