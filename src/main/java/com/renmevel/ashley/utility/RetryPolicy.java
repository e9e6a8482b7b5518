/*
 * Tracks a timeout that grows with each retry and the number of retries made. Each call to retry()
 * lengthens the timeout and reports whether one more attempt is allowed.
 */
package com.renmevel.ashley.utility;

public class RetryPolicy {

    public static final long DEFAULT_TIMEOUT_MS = 2500;
    public static final int DEFAULT_MAX_RETRIES = 1;
    public static final float DEFAULT_BACKOFF_MULT = 1f;

    private final long initialTimeoutMs;
    private final int maxRetries;
    private final float backoffMultiplier;

    private long currentTimeoutMs;
    private int currentRetryCount;

    public RetryPolicy(long initialTimeoutMs, int maxRetries, float backoffMultiplier) {
        this.initialTimeoutMs = initialTimeoutMs;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
        // The current timeout starts at 0, not at the initial value, so getCurrentTimeoutMS
        // returns 0 until retry is first called.
        this.currentTimeoutMs = 0;
        this.currentRetryCount = 0;
    }

    public static RetryPolicy defaultPolicy() {
        return new RetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
    }

    public long getCurrentTimeoutMS() {
        return currentTimeoutMs;
    }

    /**
     * With the defaults, the first call gives a timeout of 2500 and returns true; the second gives
     * 5000 and returns false.
     */
    public boolean retry() {
        ++currentRetryCount;
        // Each step adds the same amount, so growth is linear. The float product is truncated to
        // long by the compound assignment.
        currentTimeoutMs += (initialTimeoutMs * backoffMultiplier);

        return currentRetryCount <= maxRetries;
    }

}
