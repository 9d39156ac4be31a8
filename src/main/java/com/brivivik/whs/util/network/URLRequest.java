/*
 * Runs one HTTP request at a time on the calling thread through the Apache client, then reports
 * the outcome to a delegate, records usage events and broadcasts intents. A failure, or a
 * non-fatal delegate error, goes through evaluateForRetry. That method asks the retry policy, or
 * the conflict policy for 409 responses, for a delay and reruns start() on the request's own
 * single-thread executor. A static nested registry keeps live requests by name and moves finished
 * ones to a completed list, which a background task prunes of entries older than a minute. State
 * changes happen under the request's lock, but the blocking execute call runs outside it so cancel
 * can abort it.
 */
package com.brivivik.whs.util.network;

import android.content.Intent;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.model.account.IPortalEnvironment;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.usage.UsageTracker;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class URLRequest implements IURLRequest
{
    private static final String TAG = URLRequest.class.getSimpleName();

	private String _name;
	private HttpUriRequest _request;
	private IURLRequestDelegate _delegate;
    private IURLRetryPolicy _retryPolicy;
    private IURLRetryPolicy _conflictRetryPolicy;
	private DefaultHttpClient _connection;
	private Calendar _started;
	private Calendar _completed;
	private String _description;
	private long _bytesReceived;
	private URLRequestStatus _status;
	private String _notification;
	private IMoxiError _error;
	private BasicNameValuePair _notificationKeyPair;
	private IPortalEnvironment _environment;
	/**
	 * One executor per request runs both immediate and delayed retries of start(). It is shut down
	 * when the request finishes or is cancelled.
	 */
	private final ScheduledExecutorService _retryThreadPool = Executors.newSingleThreadScheduledExecutor();
	/**
	 * When true, isBackground reports true whatever the status.
	 */
	private boolean _background;

	// static so that all requests share the same SchemeRegistry
	private static SchemeRegistry s_schemeRegistry;

	/**
	 * Process-wide registry of requests keyed by name. A request joins when it is constructed, is
	 * put back on each start, and moves to the completed list when it finishes.
	 */
	private static class RequestManager
	{
        private static final String TAG = RequestManager.class.getSimpleName();

        private static RequestManager s_manager = null;


		/**
		 * Lazily creates the one shared manager on first use.
		 */
		private static RequestManager getManager()
		{
			if(s_manager == null)
			{
				s_manager = new RequestManager();
			}

			return s_manager;
		}

		private Map<String, IURLRequest> _requests;
		private List<IURLRequest> _completedRequests;
		private ScheduledExecutorService _scheduledExecutor;
		private SimpleDateFormat _httpDateFormatter;

		private RequestManager()
		{
			// Initial capacity 10, load factor 0.9 and concurrency level 5. The map takes puts and
			// removes from request threads and from the cleanup task.
			_requests = new ConcurrentHashMap<String, IURLRequest>(10, 0.9f, 5);
			_completedRequests = Collections.synchronizedList(new ArrayList<IURLRequest>());
			_scheduledExecutor = Executors.newScheduledThreadPool(1);
			// SimpleDateFormat keeps mutable state, so every format or parse call synchronizes on
			// this shared instance. It produces dates such as "Sun, 06 Nov 1994 08:49:37 GMT".
			_httpDateFormatter = new SimpleDateFormat("EEE, dd MMM y HH:mm:ss 'GMT'", Locale.US); // HTTP-date    = rfc1123-date | rfc850-date | asctime-date
			// rfc1123-date = wkday "," SP date1 SP time SP "GMT"
			_httpDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		}

		public void addRequest(IURLRequest request)
		{
			Log.i(TAG, "Add request: " + request.getName());
			// This is read before the put. Cleanup is scheduled only while the completed list is
			// empty; once removeCompleteRequests runs, it reschedules itself every 60 seconds.
			boolean schedule = _completedRequests.isEmpty();
			IURLRequest oldRequest = _requests.get(request.getName());
			if (oldRequest != null)
			{
				Log.w(TAG, "Existing request: " + request.getName());
			}

			// A request with the same name replaces the earlier map entry; only a warning is
			// logged.
			_requests.put(request.getName(), request);

			if (schedule)
			{
				// schedule cleanup only when there are no completed requests yet
				_scheduledExecutor.schedule(new Runnable() {
					@Override
					public void run()
					{
						removeCompleteRequests();
					}
				}, 60, TimeUnit.SECONDS);
			}
		}

		// called by scheduler
		public void removeCompleteRequests()
		{
			// remove completed requests that are older than a minute
			synchronized (_completedRequests)
			{
			// Iterating a synchronizedList needs its lock, which the enclosing block holds.
			// Removal goes through the iterator so the loop does not throw
			// ConcurrentModificationException.
			Iterator<IURLRequest> i = _completedRequests.iterator();
			while(i.hasNext())
			{
				IURLRequest completedRequest = i.next();
				// The cutoff is recomputed for each entry. An entry completed at 10:00:30 is
				// removed by a pass at 10:01:31 but kept by one at 10:01:00.
				Calendar now = new GregorianCalendar();
				now.add(Calendar.MINUTE, -1);
				if (completedRequest.getCompleted().before(now))
				{
				    if (LogManager.isDebug())
				    {
					synchronized (_httpDateFormatter)
					{
						Log.d(TAG, String.format("Removing request: %s (%s)", completedRequest.getName(), _httpDateFormatter.format(completedRequest.getCompleted().getTime())));
					}
				    }

					i.remove();
				}
			}
			}

			// reschedule
			_scheduledExecutor.schedule(new Runnable() {
				@Override
				public void run()
				{
					// Each pass schedules the next one unconditionally, so pruning keeps running
					// every 60 seconds from then on.
					removeCompleteRequests();
				}
			}, 60, TimeUnit.SECONDS);
		}

		public void completedRequest(IURLRequest request)
		{
			_completedRequests.add(request);
            _requests.remove(request.getName());
		}

		/**
		 * Called on each start or restart so a retried request is live again. List.remove matches
		 * by equals and drops the first match.
		 */
		public void startRequest(IURLRequest request)
		{
            _requests.put(request.getName(), request);
            _completedRequests.remove(request); 
		}

		public Map<String, IURLRequest> getRequests() { return _requests; }
		public List<IURLRequest> getCompletedRequests() { return _completedRequests; }
		public SimpleDateFormat getHttpDateFormatter() { return _httpDateFormatter; }
	}

	public URLRequest(String name, HttpUriRequest request, String notification, BasicNameValuePair notificationKeyPair, IURLRequestDelegate delegate, IURLRetryPolicy retryPolicy)
	{
		_name = name;
		_request = request;
		_delegate = delegate;
        // A new URLRetryPolicy is built from the one passed in, so the argument must be a
        // URLRetryPolicy or the cast throws ClassCastException.
        _retryPolicy = new URLRetryPolicy((URLRetryPolicy)retryPolicy);
		_notification = notification;
		_notificationKeyPair = notificationKeyPair;
		_status = URLRequestStatus.URLRequestStatusNotStarted;

		// Registering here lists the request by name from construction, before start() is ever
		// called.
		RequestManager.getManager().addRequest(this);
	}

	public URLRequest(String name, String urlString, String notification, BasicNameValuePair notificationKeyPair, IURLRequestDelegate delegate, IURLRetryPolicy retryPolicy)
	{
		this(name, new HttpGet(urlString), notification, notificationKeyPair, delegate, retryPolicy);
	}

    /**
     * Copies the name, HTTP request, notification, key pair, delegate and retry policy. The
     * conflict policy, description, environment and background flag are not carried over, and the
     * copy replaces the original in the registry under the same name.
     */
    public URLRequest(final URLRequest request) {
        this(request.getName(),request.getRequest(),request.getNotification(),request.getNotificationKeyPair(),request.getDelegate(),request.getRetryPolicy());
    }
	@Override
	public void start()
	{
		DefaultHttpClient connection = null;
		synchronized (this)
		{
		// Only a request with no connection, no completion time and no cancellation starts. A
		// finished attempt can run again only after evaluateForRetry clears _completed and
		// _connection.
		if(_connection == null && _completed == null && _status != URLRequestStatus.URLRequestStatusCancelled)
		{
		    Log.i(TAG, "Request: "+_request.getURI().toString());
			_delegate.setRequest(this);
			_started = new GregorianCalendar();
			_status = URLRequestStatus.URLRequestStatusInProgress;
			_bytesReceived = 0;
			RequestManager.getManager().startRequest(this);
			BaseApplication.sendNotification(new Intent("url.download_begin"));

			// The registry is built once and shared. The https socket factory keeps the timeout of
			// whichever request starts first, and the policy timeout is in seconds, so 30 becomes
			// 30000 ms.
			if (s_schemeRegistry == null)
			{
				// set up the scheme registry by registering schemes for both http and https

				s_schemeRegistry = new SchemeRegistry();
				s_schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

                s_schemeRegistry.register(new Scheme("https", ArrisSSLSocketFactory.getDefault(_retryPolicy.getTimeout() * 1000), 443));

			}
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setUserAgent(params, MoxiDefaults.defaults().getUserAgent());
			HttpConnectionParams.setConnectionTimeout(params, _retryPolicy.getTimeout() * 1000); // millis
			HttpConnectionParams.setSoTimeout(params, _retryPolicy.getTimeout() * 1000); // millis
			// Each attempt gets its own connection manager and client. Both are shut down when the
			// request finishes, retries or is cancelled.
			ClientConnectionManager mgr = new ThreadSafeClientConnManager(params, s_schemeRegistry);
			_connection = new DefaultHttpClient(mgr, params);
			// The same policy object serves as the client's HttpRequestRetryHandler, so low-level
			// retries inside execute share state with the delays evaluateForRetry asks for.
			_connection.setHttpRequestRetryHandler((URLRetryPolicy)_retryPolicy);
			connection = _connection;
		}
		}
		// connection is a local copy so execute runs outside the lock. If the request was not
		// eligible to start, it stays null and start() does nothing.
		if(connection != null)
		{
			try
			{
				// Blocks the calling thread until a response arrives or an exception is thrown. The
				// lock is not held here, so cancel() on another thread can abort the request.
				HttpResponse response = connection.execute(_request);
				Log.i(TAG, "Response received: " + response.getStatusLine().getStatusCode());
				handleResponse(response);
				// The content length is read after the delegate has consumed the body; it is
				// negative when the length is unknown.
				if(response.getEntity() != null)
				{
					_bytesReceived = response.getEntity().getContentLength();
				}
			}
            catch (SocketTimeoutException e) {
            	// This catch comes before the general IOException, as do the protocol and
            	// handshake cases, because all three are IOException subclasses and would
            	// otherwise be reported as timeouts.
            	Log.e(TAG, "No Response received");
            	handleError(new MoxiError(7007, "Request timed out"),
					URLRequestStatus.URLRequestStatusTimeout, "url_download_timeout");
			}
            catch (ClientProtocolException e) {
                Log.e(TAG, "Client protocol exception", e);
                handleError(new MoxiError(-1, e.getMessage()), URLRequestStatus.URLRequestStatusFailed, null);
            }
            catch(SSLHandshakeException e)
			{
				Log.e(TAG, "SSL Handshake Error", e);
				// A handshake message containing "expired" gives code 7016 and any other handshake
				// failure gives 7015. Both mark the request failed and send no extra intent.
				if(e.getMessage() != null && e.getMessage().contains("expired"))
				{
					handleError(new MoxiError(7016, e.getMessage()), URLRequestStatus.URLRequestStatusFailed, null);
				}
				else
				{
					handleError(new MoxiError(7015, e.getMessage()), URLRequestStatus.URLRequestStatusFailed, null);
				}
			}
            catch(IOException e) {
            	Log.e(TAG, "Request Timed Out", e);
            	handleError(new MoxiError(7007, "Request timed out"),
					URLRequestStatus.URLRequestStatusTimeout, "url_download_timeout");
            }
			catch(Exception e)
			{
				Log.e(TAG, "general exception", e);
                handleError(new MoxiError(-1, e.getMessage()), URLRequestStatus.URLRequestStatusFailed, null);
			}
		}
	}

	@Override
    /*
     * true when flagged as background, or when the request is neither in progress nor waiting to retry
     */
	public boolean isBackground()
	{
	    if (_background) return true;
	    
	    if (_status == URLRequestStatus.URLRequestStatusInProgress ||
	            _status == URLRequestStatus.URLRequestStatusWillRetry)
	        return false;
	    
	    return true;
	}
    
    @Override
    public void setBackground(boolean background) {
        _background = background;
    }
	@Override
	public synchronized void cancel()
	{
	    Log.i(TAG, "Cancel: "+_name);
	    // This runs even when no attempt is active. A request waiting on a retry has a null
	    // connection and is cancelled here as well.
	    _retryThreadPool.shutdownNow();
		// A request that never started, or has already completed, is left alone apart from
		// stopping its retry executor.
		if (_status != URLRequestStatus.URLRequestStatusNotStarted && _completed == null) {
		    if (LogManager.isDebug())
			Log.d(TAG, "Cancelling: " + _name);
			if (_connection != null)
			{
				// Aborting the request ends the wait in start() at once.
				_request.abort();
				_connection.getConnectionManager().shutdown();
			}

			// have to set _completed before calling delegate to prevent nested cancelling
			_status = URLRequestStatus.URLRequestStatusCancelled;
			_completed = new GregorianCalendar();
			RequestManager.getManager().completedRequest(this);

			_error = new MoxiError(7008, "Request cancelled");
			_delegate.handleError(_error);
			// The device name is the part of the request name before the last " : ". For "Kitchen
			// : status" it is "Kitchen"; a name without the separator is used whole.
			int index = _name.lastIndexOf(" : ");
			String deviceName = null;
			if(index == -1)
			{
				deviceName = _name;
			}
			else
			{
				deviceName = _name.substring(0, index);
			}

            // The code is read back from the delegate after its handleError, so the event reports
            // whatever error the delegate stored.
            UsageTracker.getSharedTracker().sendEventWithCategory("setup", deviceName, String.valueOf(_delegate.getError().getErrorCode()), null);

			BaseApplication.sendNotification(new Intent("url_download_cancel"));
			_delegate = null; // don't go to delegate again
			_connection = null;

		}
	}

	/**
	 * Formats a date as an RFC 1123 GMT string for HTTP headers. It holds the shared formatter's
	 * lock while formatting.
	 */
	@Override
	public String dateForHeader(Calendar date)
	{
		SimpleDateFormat format = RequestManager.getManager().getHttpDateFormatter();
		synchronized (format)
		{
			return format.format(date.getTime());
		}
	}

	/////////////// private

	private synchronized void handleResponse(HttpResponse response)
	{
		// cancel() has already told the delegate and finished the request.
		if (_status == URLRequestStatus.URLRequestStatusCancelled)
			return;
		// Completion is stamped before the delegate runs, so the response time computed below uses
		// this moment.
		_completed = new GregorianCalendar();
		_status = URLRequestStatus.URLRequestStatusComplete;
		
		if (_delegate != null)
			_delegate.handleResponse(response);
        
		int index = _name.lastIndexOf(" : ");
		String deviceName = null;
		if(index == -1)
		{
			deviceName = _name;
		}
		else
		{
			deviceName = _name.substring(0, index);
		}

        UsageTracker.getSharedTracker().sendEventWithCategory("setup", deviceName, String.valueOf(_delegate.getStatusCode()), null);

		// Retry is considered when this request already holds an error or the delegate reports a
		// non-fatal error. Otherwise the request is finished here.
		if ((_status != null && _status != URLRequestStatus.URLRequestStatusCancelled && getError() != null) || (_delegate.getError() != null && !_delegate.isFatal()))
		{
			// will check for retry if need be
			evaluateForRetry(true);
		}
		else
		{
			// no retry needed - the request is finished
			long responseTime = _completed.getTimeInMillis() - _started.getTimeInMillis();
			// Timing is reported only for durations strictly between 0 and 5 minutes. For example,
			// 1200 ms is sent, but 0 or 300000 ms is not.
			if (0 < responseTime && responseTime < 300000)
			{
				UsageTracker.getSharedTracker().sendTimingWithCategory("setup", responseTime, deviceName, String.valueOf(_delegate.getStatusCode()));
			}
			RequestManager.getManager().completedRequest(this);
			sendNotification();

			if(_connection != null)
			{
				_connection.getConnectionManager().shutdown();
				_connection = null;
			}
			// shutdown lets queued tasks finish but accepts no new ones, so no later retry can be
			// scheduled on this request.
			_retryThreadPool.shutdown();
		}
	}

	private synchronized void handleError(IMoxiError error, URLRequestStatus status, String notification)
	{
		// cancel() has already told the delegate and finished the request.
		if (_status == URLRequestStatus.URLRequestStatusCancelled)
			return;
		// Only the first error is kept. Later errors still reach the delegate but do not replace
		// _error until a retry clears it.
		if(_error == null)
		{
			_error = error;
			Log.e(TAG, _error.getErrorString());
		}

		_completed = new GregorianCalendar();
		_status = status;

		if(_delegate != null)
		{
			_delegate.handleError(error);
		}

		int index = _name.lastIndexOf(" : ");
		String deviceName = null;
		if(index == -1)
		{
			deviceName = _name;
		}
		else
		{
			deviceName = _name.substring(0, index);
		}

		UsageTracker.getSharedTracker().sendEventWithCategory("setup", deviceName, String.valueOf(_delegate.getError().getErrorCode()), null);
        
		// Only the timeout paths in start() pass a notification name, namely url_download_timeout.
		if(notification != null)
		{
			// special case for timeouts
		    BaseApplication.sendNotification(new Intent(notification));
		}
		// do we need to retry or not?  Could be retry due to timeout
        // or necessary retry due to conflicts
        
        // gets next retry interval, indicating whether this is a resend.
        // only if a retry is scheduled will the retry counts get updated
        // (and the request will get resent)
        evaluateForRetry(true);
	}
    
    /*
     * determines if an attempt will be made to resend the request automatically, but does
     * not actually do the retrying
     */
    @Override
    public boolean willRetry()
    {
        // Makes the same decision as after a failure, but with performRetry false nothing is
        // rescheduled, reset, filed or shut down.
        return evaluateForRetry(false);
    }
    
    // determines whether a retry is necessary, and if so, whether it may be possible
    private synchronized boolean evaluateForRetry(final boolean performRetry)
    {
        // With no delegate, as after cancel or a finished request, a query answers false.
        if (!performRetry && _delegate == null)
            return false;
        // Integer.MIN_VALUE from a policy means no retry. Any other negative value means retry
        // immediately, and a non-negative value is a delay in milliseconds.
        int retryInMillis = _retryPolicy.getNextRetryInterval(performRetry);
        // if retryPolicy says no retry, but we are still prepared for conflict,
        // check the conflict policy for retrying
        int conflictRetryInMillis = Integer.MIN_VALUE;
        if (_conflictRetryPolicy != null)
        {
            conflictRetryInMillis = _conflictRetryPolicy.getNextRetryInterval(performRetry);
        }
        
        // if conflict error has occurred and we should retry for conflict.
        // Note that this will override the original retry policy if 
        // conflict and timeout happen at the same time.
        if( !_delegate.isFatal()                                        &&
            _delegate.getStatusCode() == HttpStatus.SC_CONFLICT         &&
            conflictRetryInMillis != Integer.MIN_VALUE                  &&
            _status != URLRequestStatus.URLRequestStatusCancelled )
        {
            Log.w(TAG,"conflict detected with request "+_name);
            // A non-fatal 409 with a conflict policy that allows a retry uses the conflict delay,
            // for example 5000 ms, in place of the normal policy's value.
            retryInMillis = conflictRetryInMillis;
            if(performRetry)
            {
                // clear the existing counter so that we will only retry for conflict
                // on a later attempt
                _retryPolicy.reset();
            }
        }
            
        boolean willRetry = retryInMillis != Integer.MIN_VALUE && 
                             (!_delegate.isFatal()) && 
                             (_status != URLRequestStatus.URLRequestStatusCancelled);
        if(performRetry)
        {
            if (willRetry) 
            {
                Log.w(TAG,String.format("retrying request %s in %f seconds", _name, ((double)retryInMillis)/1000.0));
                _error = null; // since we are retrying, previous error is moot?
                // Clearing _completed and _connection is what lets start() accept this request
                // again.
                _completed = null;
                if(_connection != null)
                {
                    _connection.getConnectionManager().shutdown();
                    _connection = null;
                }
                _delegate.resetForRetry();

                if (LogManager.isDebug())
                    Log.d(TAG, "retry:"+retryInMillis+" ms");

                // For example, -1 runs start() on the executor once this lock is released. A value
                // of 2000 sets WillRetry, broadcasts url_download_deferred and starts again after
                // two seconds.
                if (retryInMillis < 0)
                {
                    // immediate retry
                    _retryThreadPool.execute(new Runnable() {
                        @Override
                        public void run()
                        {                            
                            if(LogManager.isDebug())
                                Log.d(TAG,"Starting retry");
                            // start() begins under this request's lock, so the retry waits until
                            // the thread that scheduled it releases the lock.
                            URLRequest.this.start();
                        }
                    });
                }
                else
                {
                    // we're retrying.  start the request again after the delay.
                    _status = URLRequestStatus.URLRequestStatusWillRetry;
                    BaseApplication.sendNotification(new Intent("url_download_deferred"));
                    _retryThreadPool.schedule(new Runnable() {
                        @Override
                        public void run()
                        {
                            if(LogManager.isDebug()) Log.d(TAG,"Starting retry (Delayed)");
                            URLRequest.this.start();
                        }
                    }, retryInMillis, TimeUnit.MILLISECONDS);
                }
            }
            else
            {
                // no retry - we're done

                if (_status != URLRequestStatus.URLRequestStatusCancelled)
                    Log.w(TAG,"unable to retry request "+_name);

                // This is the end of any failed attempt that will not be retried: the request is
                // filed as completed, notifications go out and the executor stops.
                RequestManager.getManager().completedRequest(this);
                sendNotification();

                // get rid of references to the delegate, for GC purposes
                _delegate = null;
                if(_connection != null)
                {
                    // get rid of connection
                    _connection.getConnectionManager().shutdown();
                    _connection = null;
                }
                _retryThreadPool.shutdown();
            }
        }
        return willRetry;

    }

    /**
     * Copies the delegate's error into _error if none is set yet. It then broadcasts the request's
     * own intent, with the key pair as an extra when present, followed by the generic
     * url_download_complete intent.
     */
    public void sendNotification() {
        if(_error == null && _delegate.getError() != null) {
            _error = _delegate.getError();
        }

        // send notification
        if (_notification != null) {
            Intent intent = new Intent(_notification);
            if(_notificationKeyPair != null) {
                intent.putExtra(_notificationKeyPair.getName(), _notificationKeyPair.getValue());
            }
            BaseApplication.sendNotification(intent);
        }
        BaseApplication.sendNotification(new Intent("url_download_complete"));
    }

	///////// static
	public static URLRequest requestForName(String name)
	{
		// Only live requests are in the map; a finished request has been removed, so its name
		// returns null.
		return (URLRequest) RequestManager.getManager().getRequests().get(name);
	}

	public static Collection<IURLRequest> getRequests()
	{
		// Returns the live map's values view, which reflects later additions and removals.
		return RequestManager.getManager().getRequests().values();
	}

	public List<IURLRequest> getCompletedRequests()
	{
		// Returns a snapshot copy. ArrayList's constructor calls toArray, which the synchronized
		// list guards with its lock.
		return new ArrayList<IURLRequest>(RequestManager.getManager().getCompletedRequests());
	}

	/**
	 * Accepts only the RFC 1123 form the shared formatter uses; any other input prints the stack
	 * trace and returns null. The Calendar uses the default time zone but holds the same instant.
	 */
	public Calendar getDateFromHttpDate(String httpDateString)
	{
		
		try 
		{
			SimpleDateFormat format = RequestManager.getManager().getHttpDateFormatter();
			Date date;
			synchronized (format)
			{
				date = format.parse(httpDateString);
			}
			Calendar dateCal = Calendar.getInstance();
			dateCal.setTime(date);
			return dateCal;
		} 
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public String getName() { return _name; }
	public HttpUriRequest getRequest() { return _request; }
	public DefaultHttpClient getConnection() { return _connection; }
	public IURLRequestDelegate getDelegate() { return _delegate; }
    public IURLRetryPolicy getRetryPolicy() { return _retryPolicy; }
    public IURLRetryPolicy getConflictRetryPolicy() { return _conflictRetryPolicy; }
    public void setConflictRetryPolicy(final IURLRetryPolicy conflictRetryPolicy) { _conflictRetryPolicy = conflictRetryPolicy; }
	public Calendar getStarted() { return _started; }
	public Calendar getCompleted() { return _completed; }
	public IMoxiError getError() { return _error; }
	public String getNotification() { return _notification; }
	public BasicNameValuePair getNotificationKeyPair() { return _notificationKeyPair; }
	public URLRequestStatus getStatus() { return _status; }
	public long getBytesReceived() { return _bytesReceived; }
	public String getDescription() { return _description; }
	public void setDescription(String description) { _description = description; }
    /**
     * Reads the status from the delegate, so it works only while a delegate is attached.
     */
    public int getStatusCode() {
        return _delegate.getStatusCode();
    }
	public IPortalEnvironment getEnvironment() { return _environment; }
	public void setEnvironment(IPortalEnvironment environment) { _environment = environment; }
}
