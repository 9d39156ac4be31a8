package com.brivivik.whs.util.network;

import com.brivivik.whs.app.IMoxiError;

import org.apache.http.HttpResponse;

/**
 * Receives the outcome of one request attempt and hands it to an {@link IURLResponseDelegate}.
 */
public interface IURLRequestDelegate {
    void setRequest(IURLRequest request);
    IURLRequest getRequest();

    void handleResponse(HttpResponse response);
    void handleError(IMoxiError error);
    void resetForRetry();

    /**
     * Shows the alert for the error, unless a retry is pending.
     * @return true if an alert was shown
     */
    boolean displayError();

    IMoxiError getError();
    int getStatusCode();
    boolean isFatal();
    HttpResponse getHttpResponse();
}
