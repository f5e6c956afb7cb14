/*
 * Volley retry policy that grows the timeout on each retry and rethrows the error once the retry
 * count exceeds the maximum.
 */
package app.retry;

import com.android.volley.VolleyError;

public class RetryPolicy implements com.android.volley.RetryPolicy {

    private static final int TIMEOUT_MS = 2500;
    private static final int RETRY_COUNT = 1;
    private static final float DEFAULT_BACK_OFF_MULTIPLIER = 1f;

    private int timeoutMs;
    private int retryCount;
    private final int maxRetries;
    private final float backoffMultiplier;

    public RetryPolicy() {
        this(TIMEOUT_MS, RETRY_COUNT, DEFAULT_BACK_OFF_MULTIPLIER);
    }

    public RetryPolicy(int timeoutMs, int maxRetries, float backoffMultiplier) {
        this.timeoutMs = timeoutMs;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    @Override
    public int getCurrentTimeout() {
        return timeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return retryCount;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        retryCount++;
        // Adds timeout times multiplier. With the defaults, 2500 ms becomes 5000 ms on the first
        // retry, which is allowed since 1 <= 1. The second retry reaches 10000 ms, count 2 exceeds
        // 1, and the error is thrown.
        timeoutMs += (int) (timeoutMs * backoffMultiplier);
        if (!hasAttemptRemaining()) {
            throw error;
        }
    }

    protected boolean hasAttemptRemaining() {
        return retryCount <= maxRetries;
    }
}
