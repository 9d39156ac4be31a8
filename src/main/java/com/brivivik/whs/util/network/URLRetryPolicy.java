/*
 * Decides whether to retry a failed request and how long to wait first, keeping its own count of
 * retries used. HttpClient calls retryRequest after an I/O failure. That method takes the wait
 * from getNextRetryInterval and sleeps on the calling thread. Other code can pass false to preview
 * the next wait without using up a retry, and reset zeroes the count so the policy can be used
 * again.
 */
package com.brivivik.whs.util.network;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

public class URLRetryPolicy  extends DefaultHttpRequestRetryHandler implements IURLRetryPolicy
{
    private int _maximumRetries;
    private int _timeout;
    private int _fallbackInterval;
    private URLRetryFallbackPolicy _fallbackPolicy;
    /**
     * Only getNextRetryInterval(true) raises this count, and only reset lowers it.
     */
    private int _currentRetryCount;


    public URLRetryPolicy(int maximumRetries, int timeout, int fallbackInterval, URLRetryFallbackPolicy fallbackPolicy)
    {
        // The base handler is set not to retry requests already sent, but retryRequest here does
        // not consult it.
        super(maximumRetries, false);
        _maximumRetries = maximumRetries;
        _timeout = timeout;
        _fallbackInterval = fallbackInterval;
        _fallbackPolicy = fallbackPolicy;
        _currentRetryCount = 0;
    }

    public URLRetryPolicy(URLRetryPolicy copyPolicy)
    {
        // Copies the settings, but the copy starts with a retry count of zero.
        this(copyPolicy._maximumRetries, copyPolicy._timeout, copyPolicy._fallbackInterval, copyPolicy._fallbackPolicy);

    }

    public static URLRetryPolicy policyWithMaximumRetries(int maximumRetries, int timeout, int fallbackInterval, URLRetryFallbackPolicy fallbackPolicy)
    {
        return new URLRetryPolicy( maximumRetries,  timeout,  fallbackInterval,  fallbackPolicy);
    }

    /**
     * Uses {@link #getNextRetryInterval(boolean)} to decide on a retry and sleeps for the interval first.
     * @return True if the request should be retried.
     */
    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        // The exception and executionCount are not read; the decision rests only on this policy's
        // own counter.
        boolean shouldRetry = true;
        int retryInterval = getNextRetryInterval(true);
        // Integer.MIN_VALUE means no retries are left.
        if(retryInterval != Integer.MIN_VALUE) {
            if(retryInterval > 0) {
                try {
                    Thread.sleep(retryInterval);
                } catch(InterruptedException e) {
                    // Restores the interrupt flag so callers can see it, and gives up the retry.
                    Thread.currentThread().interrupt();
                    shouldRetry = false;
                }
            }
        } else {
            shouldRetry = false;
        }
        return shouldRetry;
    }

    public int getNextRetryInterval(boolean increment)
    {
        // Stays at the sentinel when retries are used up or no case matches; for example, a
        // maximum of 3 with 3 retries used returns Integer.MIN_VALUE.
        int ret = Integer.MIN_VALUE;

        if (_currentRetryCount < _maximumRetries)
        {
            // With increment false the count stays put, so the result is the wait for the next
            // retry.
            if(increment) _currentRetryCount++;

            switch (_fallbackPolicy)
            {

                case URLRetryFallbackNone:
                    ret = 0;
                    break;
                case URLRetryFallbackLinear:
                    // Converts seconds to milliseconds; an interval of 5 gives 5000 ms on every
                    // retry.
                    ret = _fallbackInterval * 1000;
                    break;
                case URLRetryFallbackGeometric:
                    // The wait grows with the square of the retry number. For example, an
                    // interval of 2 on the third retry gives 2 * 9 * 1000 = 18000 ms.
                    int retryNumber = _currentRetryCount + (increment ? 0 : 1);
                    ret = _fallbackInterval * (retryNumber * retryNumber) * 1000;
                    break;
                default:
            }
        }

        return ret;
    }

    public int getTimeout()
    {
        return _timeout;
    }

    public int getRetryCount()
    {
        // Returns the maximum, the same as getMaximumRetryCount, not the number of retries used.
        return _maximumRetries;
    }

    public int getMaximumRetryCount()
    {
        return _maximumRetries;
    }

    public int getCurrentRetryCount()
    {
        return _currentRetryCount;
    }


    public int reset() {
        // Makes all retries available again; the method always returns 0.
        _currentRetryCount = 0;
        return 0;
    }

}
