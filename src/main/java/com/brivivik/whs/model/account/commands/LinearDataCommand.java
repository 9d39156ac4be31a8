/*
 * Reports linear-channel viewing activity to a tracking service with an authenticated GET request.
 * sendData names the request after the channel and skips sending when URLRequest already holds a
 * request under that name. Otherwise it formats the query string, adds the active account's
 * authentication and starts the request on a single-thread executor. handleResponse and
 * handleError only log before handing over to the base class.
 */
package com.brivivik.whs.model.account.commands;

import android.util.Log;

import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRequestDelegate;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.HttpResponse;

public class LinearDataCommand extends URLRequestDelegate {

    private static final String TAG = LinearDataCommand.class.getSimpleName();

    public static final String LINEAR_REQUEST_TRACK_ACTIVITY_NAME = "linear_track_activity";

    private URLRequest _request;

    /**
     * Created once per instance and shut down after the first request is submitted, so an instance
     * starts at most one request; a later execute on it would be rejected by the executor.
     */
    private ScheduledExecutorService _executorOnNetwork = Executors.newSingleThreadScheduledExecutor();

    public LinearDataCommand(IURLResponseDelegate responseDelegate) {
        super(responseDelegate);
    }

    @Override
    public void handleResponse(HttpResponse response) {
        // Logs the HTTP status and the per-channel request name before the base class processes
        // the response.
        Log.i(TAG, "Handling response: " + response.getStatusLine().getStatusCode() + " : " + getRequest().getName());
        super.handleResponse(response);
    }

    @Override
    public void handleError(IMoxiError error) {
        // A null error is not logged but is still passed to the base class.
        if (error != null) {
            Log.w(TAG, "Handling error: " + error.getErrorCode());
        }
        super.handleError(error);
    }

    /**
     * Send linear activity data
     * @param url - Base URL of the service
     * @param startTimeString - Start time string
     * @param stopTimeString - Stop time string
     * @param channelId - channel id
     * @param status - Status of the collected data
     * @param platform - Platform description
     * @param drmtype - DRM type
     * @param streamtype - Stream type
     * @return true if a request for this channel is already pending, false otherwise
     */
    public boolean sendData(String url,
                            String startTimeString,
                            String stopTimeString,
                            String channelId,
                            int status,
                            String platform,
                            String drmtype,
                            String streamtype) {


        // For channel "42" this gives "linear_track_activity : 42", so each channel has at most
        // one request in flight.
        String requestName = getRequestName(LINEAR_REQUEST_TRACK_ACTIVITY_NAME, channelId);

        // Check to see if a request is already trying to send data
        URLRequest request = URLRequest.requestForName(requestName);
        if (request != null) {
            // A pending request for the channel means nothing new is sent; the caller sees true.
            return true;
        }

        if (url == null) {
            Log.d(TAG, "sendData, not url");
            // Without a base URL nothing is sent, and false is returned as for a normal send.
            return false;
        }

        URLRetryPolicy retries = new URLRetryPolicy(
                0,
                15,
                1,
                IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);

        String urlstr = null;
        try {
            // Build up URL
            urlstr = String.format(Locale.US, "%s/1?startTime=%s&stopTime=%s&channelId=%s&status=%d&platform=%s&drmtype=%s&streamtype=%s", url, startTimeString, stopTimeString, channelId, status, platform, drmtype, streamtype);
        } catch (Exception e) {
            // A formatting failure leaves urlstr null, so the request below is skipped.
            Log.e(TAG, "sendData", e);
        }

        IMoxiAccount activeAccount = MoxiAccount.activeAccount();

        // Make the request
        if ((urlstr != null) && (activeAccount != null)) {
            _request = new URLRequest(
                    requestName,
                    urlstr.toString(),
                    null,
                    null,
                    this,
                    retries);

            // Authentication is added to the underlying request before it starts on the executor
            // thread.
            activeAccount.addAuthentication(_request.getRequest(), false);

            _executorOnNetwork.execute(new Runnable() {

                @Override
                public void run() {
                    _request.start();
                }
            });
            _executorOnNetwork.shutdown();
        }

        Log.d(TAG, "sendData, url: " + urlstr);
        // False is returned both when a request was started and when it was skipped for a missing
        // URL string or account.
        return false;

    }

    private String getRequestName(String name, String identity) {
        return String.format("%s : %s", name, identity);
    }
}
