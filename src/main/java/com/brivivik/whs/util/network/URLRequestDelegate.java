/*
 * Records the outcome of one HTTP request attempt and passes it to a response delegate. The
 * network layer calls handleResponse with a received response or handleError with a failure. Both
 * set the status code and error, then go through downloadComplete, which notifies the delegate at
 * most once until resetForRetry clears the flag. Statuses of 400 and above become errors, and some
 * of them are marked fatal. displayError turns the final status code into a user alert or an
 * authorization notification, and it needs setRequest to have been called first.
 */
package com.brivivik.whs.util.network;

import android.content.Intent;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.logging.LogManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;

public abstract class URLRequestDelegate implements IURLRequestDelegate {

    /**
     * Guards downloadComplete so the response delegate hears about an attempt only once;
     * resetForRetry clears it.
     */
    protected boolean _complete;
    protected HttpResponse _response;
    /**
     * Holds either an HTTP status or a code mapped from an IMoxiError in handleError (7014, 7007,
     * 7008 or 0); displayError switches on it.
     */
    protected int _statusCode;
    protected IMoxiError _error;
    /**
     * Held weakly so the delegate does not keep the request alive; getRequest returns null before
     * setRequest or after the request is collected.
     */
    protected WeakReference<IURLRequest>  _request;
    /**
     * Set by setErrorStatus or setFatal; resetForRetry leaves it as it was.
     */
    protected boolean _fatal;
    protected IURLResponseDelegate _responseDelegate;
    protected List<NameValuePair> _parameters;
    
    private static final String TAG = URLRequestDelegate.class.getSimpleName();
    
    public URLRequestDelegate(IURLResponseDelegate responseDelegate) { 
        _responseDelegate = responseDelegate; 
    }

    public URLRequestDelegate(IURLResponseDelegate responseDelegate, List<NameValuePair> parameters) { 
        this(responseDelegate);  
        // Copies the list so later changes to the caller's list do not alter these parameters.
        _parameters = new ArrayList<NameValuePair>(parameters); 
    }
    
    /**
     * Clears only the error and the completion flag; the status code, response and fatal flag keep
     * the previous attempt's values until they are overwritten.
     */
    public void resetForRetry(){
        _error = null;
        _complete = false;
    };
    
    public void handleResponse(HttpResponse response)
    {
        Log.i(TAG, "Handling response: " + response.getStatusLine().getStatusCode() + " : " + this.getRequest().getName());
        _response = response;
        _statusCode = _response.getStatusLine().getStatusCode();
        if(_statusCode >= 400)
        {
            setErrorStatus();
        }
        // Runs for error statuses too, so the delegate always learns the outcome.
        downloadComplete();
    }
    
    public void handleError(IMoxiError error)
    {
        if(error != null) {
            Log.w(TAG, "Handling error: " + error.getErrorCode());
        }
        // Only the first error is kept; a later call still reaches downloadComplete, which does
        // nothing once the attempt is complete.
        if(_error == null)
        {
            _error = error;
            // Maps into the status codes that displayError reads. For example, -1 becomes 7014,
            // which no case there names, so it gets the generic response-error alert. Any other
            // code except 7007 and 7008 becomes 0, which is treated as no response.
            switch(_error.getErrorCode()) {
                case -1:
                    _statusCode = 7014;
                    break;
                case 7007:
                case 7008:
                    _statusCode = _error.getErrorCode(); 
                    break;
                default:
                    _statusCode = 0;
                    break;
            }
        }
        downloadComplete();
    }
    
    public void setErrorStatus()
    {
        String httpError = "Unknown";
        if (_response != null)
        {
            httpError = _response.getStatusLine().getReasonPhrase();
        }
        // For example, status 404 with reason "Not Found" gives "(Code:404) Not Found"; with no
        // response the reason reads "Unknown".
        String errorStr = String.format(Locale.getDefault(),  "(Code:%d) %s", _statusCode, httpError);
        _error = new MoxiError(_statusCode, errorStr, new Object[0]); // FIXME: need real error
    
        // Fatal for 400, 401, 403 and 490 to 499; for example, 404 and 500 stay non-fatal while
        // 495 is fatal.
        if (_statusCode == 400 || _statusCode == 401 
                || _statusCode == 403
                || (_statusCode >= 490 && _statusCode < 500)) {
            _fatal = true;
        }
        
        Log.e(TAG, errorStr);
        if (LogManager.isDebug()) {
            Log.d(TAG, String.format("         %s : %s", _request.get().getName(), _request.get().getDescription()));
        }
    } 


    /***
     * Display Error Utility call
     * @param statusCode The status code to display
     * @param error The IMoxiError to display
     * @param requestName The name of the request
     * @return always true
     */
    static public boolean displayError(int statusCode, IMoxiError error, String requestName)
    {
      Log.e(TAG, String.format("%s delegate error - status code: %d, error: %d", requestName, statusCode, (error != null ? error.getErrorCode() : -999)));

			switch (statusCode)
			{
			    case 400:
			    	MoxiSharedPreferences.displayAlert("alert_portal_request_error", null, String.valueOf(statusCode));
			    	break;
			    case 409:
			    {
			    	MoxiSharedPreferences.displayAlert("alert_portal_conflict_error", null, String.valueOf(statusCode));
			    	break;
    	}
			    case 7016:
          {
            MoxiSharedPreferences.displayAlert("app_invalid_version", null);
            break;
          }
			    case 500:
			    	MoxiSharedPreferences.displayAlert("alert_portal_server_error", null, String.valueOf(statusCode));
			    	break;
			    case 7007:
			    // Code 0 arrives here for any unlisted error from handleError; the alert depends
			    // on whether the network is connected.
			    case 0:
            {
              UpnpDiscoveryManager udm = UpnpDiscoveryManager.getSharedSingleton();
              if (!udm.isNetworkConnected()) {
                MoxiSharedPreferences.displayAlert("alert_network_not_available_error", null);
              } else {
                MoxiSharedPreferences.displayAlert("alert_portal_no_response_error", null);
              }
            break;
			    }
			    case 401:
			    case 490:
            {
              // Authorization failures broadcast a notification instead of showing an alert.
              BaseApplication.sendNotification(new Intent("kAuthorizationFailedNotification"));
              break;
            }
			    // No alert is shown for this code.
			    case 7008:
			    	break;
			    default:
			    	MoxiSharedPreferences.displayAlert("alert_portal_response_error", null, String.valueOf(statusCode));
    }    
    		return true;
			}
	
	public boolean displayError()
	{
		IURLRequest request = getRequest();
		if (request == null) {
			throw new RuntimeException("Request not set for display error");
		}
		// Shows nothing while the request still has retries left, so only the final failed attempt
		// produces an alert.
		if (request.willRetry()) return false;
		
		return URLRequestDelegate.displayError(_statusCode, _error, request.getName());
	}

    public void downloadComplete() 
    {
        if (!_complete) {
            _complete = true;
            _responseDelegate.handleResponse(this);
        }
    };
    
    public IMoxiError getError() {return _error;}

	public IURLResponseDelegate getResponseDelegate() {return _responseDelegate;}
    
    public boolean isComplete() {return _complete;};

    public List<NameValuePair> getParameters() {return _parameters;}

	public int getStatusCode() {return _statusCode;}
	
	public void setRequest(IURLRequest request) {_request = new WeakReference<IURLRequest>(request);}
	
	public IURLRequest getRequest() { return _request != null ? _request.get() : null;}
	
	public void setFatal(boolean fatal) { _fatal = fatal;}
	
	public boolean isFatal() {return _fatal;}

	public Header[] getResponseHeaders() {
	    // Null until handleResponse has stored a response.
	    if(_response != null) return _response.getAllHeaders();
	    return null;
	}


	public HttpResponse getHttpResponse() {
	    return _response;
	}
}
