/*
 * Sends commands to the local device over HTTP, one at a time, on a background thread. Callers add
 * commands through sendLocalCommand or sendCommand, which behave the same. The worker polls the
 * queue with a one-second timeout, so it notices cancellation within about a second. Each command
 * is sent as a POST if it has post data and as a GET otherwise. A 200 body is parsed as JSON. An
 * HTTP or application error clears the whole queue and is reported to the delegate. start must be
 * called before any queued command is sent.
 */
package com.brivivik.whs.model.account.commands;

import android.util.Log;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.util.network.UpnpDiscoveryManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalCommandQueue implements ILocalCommandQueue {
	private static final String TAG = LocalCommandQueue.class.getSimpleName();

	private IMoxi _moxi;
	private LinkedBlockingDeque<ILocalCommand> _queue;
	private LocalCommandQueueThread _localCommandQueueThread;
	private ILocalCommandDelegate _localCommandDelegat;

	public LocalCommandQueue(IMoxi moxi) {
		_moxi = moxi;
		_queue = new LinkedBlockingDeque<ILocalCommand>();
	}

	/**
	 * Each call makes a new worker thread, so two calls would leave two workers draining the same
	 * queue.
	 */
	public void start() {
		_localCommandQueueThread = new LocalCommandQueueThread();
		_localCommandQueueThread.start();
	}

	/**
	 * Only sets a flag. A poll or HTTP call already in progress finishes first (up to one second
	 * of polling, or the 5-second timeouts), and commands still queued stay there.
	 */
	public void stop() {
		if (_localCommandQueueThread != null) {
			_localCommandQueueThread.cancel();
		}
	}
	
	public void setLocalCommandDelegate(ILocalCommandDelegate delegat) {
		_localCommandDelegat = delegat;
	}

	@Override
	public boolean sendLocalCommand(ILocalCommand command) {
		// The deque is unbounded, so add does not block and the call always returns true.
		_queue.add(command);
		return true;
	}	

	@Override
	public boolean sendCommand(ILocalCommand command) {
		_queue.add(command);
		return true;
	}

	private class LocalCommandQueueThread extends Thread {
		private volatile boolean _isCanceled = false;

		public void cancel() {
			_isCanceled = true;
		}

		@Override
		public void run() {
			while (!_isCanceled) {
				sendNextCommandInQueue();
			}
		}

		private void sendNextCommandInQueue() {

			try {
				// The timeout keeps the loop returning to check _isCanceled instead of blocking
				// forever on an empty queue.
				final ILocalCommand command = _queue.poll(1000, TimeUnit.MILLISECONDS);

				// A command taken after cancellation is dropped, not sent.
				if (_isCanceled || command == null) {
					return;
				}

				Log.i(TAG, String.format("Sending command: %s\n%s", command.getRequest(_moxi), command.getPostData()));
				// Create URL
				URL url = null;
				// getRequest runs again here, so a key-based command rebuilds its URL from the
				// current IP.
				url = new URL(command.getRequest(_moxi));

				HttpURLConnection connection = null;

				connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(5000);
				connection.setConnectTimeout(5000);
				// Post data must not be null: a null value throws here, the outer catch logs it,
				// and the command is lost.
				if (command.getPostData().length() > 0) {

					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					connection.setRequestProperty("charset", "utf-8");
					connection.setRequestProperty("Content-Length", "" + Integer.toString(command.getPostData().getBytes().length));
					connection.setUseCaches(false);

					DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
					wr.writeBytes(command.getPostData());
					wr.flush();
					wr.close();

				} else {
					connection.setRequestMethod("GET");
					connection.connect();
				}

				// Check response first: for HTTP error statuses getInputStream throws IOException,
				// which is handled by the catch below.
				BufferedReader in = null;
				try {
					// For a non-200 code the queue is cleared and the delegate is told before the
					// body is read.
					if (connection.getResponseCode() != 200) {
						handleHttpResponseError(connection.getResponseCode());
					}
					in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					String inputLine;
					StringBuffer response = new StringBuffer();

					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
					parseData(command, response.toString());
				} finally {
					if (in != null) {
						in.close();
					}
					// The connection is disconnected even when reading or parsing throws.
					connection.disconnect();
				}

			} catch (Exception e) {
				// Every failure, including a malformed URL or I/O error, is only logged; the loop
				// then carries on with the next command.
				Log.e(TAG, "sendNextCommandInQueue", e);
			}
		}
	}

	private void handleHttpResponseError(int statusCode) {
		String error = Integer.toString(statusCode);
		boolean restart = false;
		// Any HTTP error drops every pending command, not just the failed one.
		_queue.clear();
		switch (statusCode) {
		// A status of 0 is treated as no response and sets restart, which rediscovers the device.
		case 0:
			restart = true;
			// Each text is looked up from preferences with the numeric code as default; for
			// example 503 with no "alert.moxi.response.error" entry yields "503". The text is only
			// logged, and the delegate receives the raw code.
			error = MoxiSharedPreferences.getInstance().getString("alert.moxi.no.response.error", error);
			break;
		case 500:
			error = MoxiSharedPreferences.getInstance().getString("alert.moxi.server.error", error);
			break;
		case 400:		
		case 404:
			error = MoxiSharedPreferences.getInstance().getString("alert.moxi.request.error", error);
			break;
		default:
			error = MoxiSharedPreferences.getInstance().getString("alert.moxi.response.error", error);
		}

		Log.i(TAG, "handleHttpResponseError " + statusCode + ": " + error);
		if (_localCommandDelegat != null) {
			 _localCommandDelegat.handleLocalHttpResponseError(statusCode);
		 }
		if (restart) {
			// No response from the device: restart discovery
			UpnpDiscoveryManager.getSharedSingleton().stopSearch();
			UpnpDiscoveryManager.getSharedSingleton().startSearch();

		}
	}

	private void parseData(ILocalCommand command, String data) {
		try {
			Log.i(TAG, "parseData " + data);
			// A body that is not a JSON object throws JSONException, which is logged, and no
			// delegate is called.
			JSONObject jObject = new JSONObject(data);
			if (jObject.has("error")) {
				JSONObject error = jObject.getJSONObject("error");
				if (error != null) {
					// A missing or non-integer "mws_error_code" also throws JSONException and ends
					// up logged.
					int mwsError = error.getInt("mws_error_code");
					handleResponseError(mwsError);
				} else if (_localCommandDelegat != null && command.showSuccess()) {
					_localCommandDelegat.handleLocalCommandSuccess();
				}

			} else if (_localCommandDelegat != null && command.showSuccess()) {
				_localCommandDelegat.handleLocalCommandSuccess();
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseData", e);
		}
	}
	
	private void handleResponseError(int errorCode) {
		// An application error clears the queue in the same way as an HTTP error.
		_queue.clear();
		if (_localCommandDelegat != null) {
			 _localCommandDelegat.handleLocalResponseError(errorCode);
		 }
	}

}
