package com.brivivik.whs.util.network;

/**
 * How often and how long apart a request is retried.
 */
public interface IURLRetryPolicy {

    /**
     * How the wait between retries grows.
     */
    enum URLRetryFallbackPolicy {
        URLRetryFallbackNone,
        URLRetryFallbackLinear,
        URLRetryFallbackGeometric
    }

    /**
     * @param increment true to use up a retry
     * @return the wait in ms, or Integer.MIN_VALUE when no retry is left
     */
    int getNextRetryInterval(boolean increment);

    /**
     * @return the connection and socket timeout in seconds
     */
    int getTimeout();

    int reset();
}
