package com.brivivik.whs.util.network;

import com.brivivik.whs.app.IMoxiError;

import java.util.Calendar;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * A named HTTP request, started once and retried as its retry policies decide.
 */
public interface IURLRequest {

    enum URLRequestStatus {
        URLRequestStatusNotStarted,
        URLRequestStatusInProgress,
        URLRequestStatusWillRetry,
        URLRequestStatusComplete,
        URLRequestStatusFailed,
        URLRequestStatusTimeout,
        URLRequestStatusCancelled
    }

    void start();
    void cancel();
    boolean willRetry();

    boolean isBackground();
    void setBackground(boolean background);

    /**
     * Formats a date as an HTTP header value.
     */
    String dateForHeader(Calendar date);

    String getName();
    HttpUriRequest getRequest();
    void setConflictRetryPolicy(IURLRetryPolicy conflictRetryPolicy);
    Calendar getCompleted();
    IMoxiError getError();
    URLRequestStatus getStatus();
    String getDescription();
    void setDescription(String description);
    int getStatusCode();
}
