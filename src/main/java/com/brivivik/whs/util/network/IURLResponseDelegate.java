package com.brivivik.whs.util.network;

/**
 * Called back once a request has completed or failed.
 */
public interface IURLResponseDelegate {
    void handleResponse(IURLRequestDelegate response);
}
