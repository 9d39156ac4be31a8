/*
 * Fetches "more like this" recommendations for one correlation id and publishes them as guide
 * showings. loadData builds a URL from a stored preference and starts a URLRequest on a one-off
 * background thread. A 200 reply with no error arrives in handleResponse, which reads the body as
 * text and hands it to an AsyncTask. That task parses the JSON "programs" array, looks up each EPG
 * program in the guide, and keeps its first future showing. When parsing ends, a
 * "more_like_this_updated" broadcast carrying the correlation id tells listeners that getShowings
 * is ready to read.
 */
package com.brivivik.whs.util.recommendations;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLRequest;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreLikeThisRequest implements IURLResponseDelegate {

	private static final String TAG = MoreLikeThisRequest.class.getSimpleName();
	/**
	 * Filled by the parse task on a background thread and returned as is by getShowings; each
	 * parse clears and refills it, so read it after the update broadcast.
	 */
	private List<IShowing> _moreLikeThisShowings = new ArrayList<>();
	/**
	 * Sent both in the request URL and in the update broadcast, so a listener can match a
	 * broadcast to the request that caused it.
	 */
	private String _correlationId;

	public MoreLikeThisRequest(String correlationId) {
		_correlationId = correlationId;
	}

	public String getCorrelationId() {
		return _correlationId;
	}

	public List<IShowing> getShowings(){
		return _moreLikeThisShowings;
	}

	public void loadData(String channelMapId){
		// With no URL stored, nothing is requested and no broadcast is sent.
		String recommendationUrl = MoxiSharedPreferences.getInstance().getString("webservice_url_portal_recommendations_morelikethis", null);

		if (recommendationUrl != null) {
			// Values are appended as given, without encoding; for example map "42" and id "abc"
			// give base + "/1?channel_map_id=42&correlation_id=abc".
			String url = recommendationUrl + "/1?channel_map_id="+ channelMapId + "&correlation_id=" + _correlationId;
			IURLRetryPolicy retries = new URLRetryPolicy(1, 90, 1, URLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);

			final URLRequest request = new URLRequest("recommend.morelikethis", url, null, null, new MoreLikeThisRequestDelegate(this), retries);
			// start() runs on this new single thread rather than on the caller's thread.
			ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
			worker.execute(new Runnable() {
				@Override
				public void run() {
					request.start();
				}
			});
			// shutdown lets the queued task finish and then frees the thread.
			worker.shutdown();
		}
	}

	@Override
	public void handleResponse(IURLRequestDelegate response) {
		// Any error or non-200 status is dropped here with no broadcast.
		if ((response.getError() == null) && (response.getStatusCode() == 200)){
			Log.d(TAG, "More Like This recommendations load succeeded");

			StringBuilder responseStrBuilder = new StringBuilder();
			try {
				// Lines are joined without separators; JSON treats newlines as whitespace, so
				// parsing is unaffected.
				BufferedReader streamReader = new BufferedReader(new InputStreamReader(response.getHttpResponse().getEntity().getContent(), "UTF-8"));

				String inputStr;
				while ((inputStr = streamReader.readLine()) != null) {
					responseStrBuilder.append(inputStr);
				}

				// Launch parse task
				new ParseMoreLikeThisResponseTask().execute(responseStrBuilder.toString());

			} catch (IOException e) {
				// A read failure starts no parse and sends no broadcast.
				Log.e(TAG, "handleResponse", e);
			}
		}
	}

	private class ParseMoreLikeThisResponseTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... data) {
			try {
				JSONObject jData = new JSONObject(data[0]);
				JSONArray jPrograms = jData.getJSONArray("programs");

				// The list is cleared only after the body has parsed into an object with a
				// "programs" array, so a malformed body leaves the previous results in place.
				_moreLikeThisShowings.clear();

				for (int i = 0; i < jPrograms.length(); ++i) {
					JSONObject jMoreLikeThisProgram = jPrograms.getJSONObject(i);
					String programId = jMoreLikeThisProgram.getString("id");
					String programType = jMoreLikeThisProgram.getString("type");

					// Programs of any type other than EPG (any letter case) add nothing.
					if(programType.equalsIgnoreCase("EPG")){
						Cursor cursor = GuideManager.getInstance().getShowingsWithExternalId(programId);

						if(cursor != null){
							// Keep only the first upcoming showing of each program
							while (cursor.moveToNext()) {
								Showing showing = new Showing();
								showing.bind(cursor);
								// Rows are checked in cursor order, and the break keeps only the
								// first one that starts after now.
								if (showing.getStartTimeInterval() > System.currentTimeMillis()) {
									_moreLikeThisShowings.add(showing);
									break;
								}
							}

							cursor.close();
						}
					}
				}
			} catch (JSONException e) {
				// A JSON error ends the loop early, but showings already added are kept and the
				// broadcast below still goes out.
				e.printStackTrace();
			}

			if (LogManager.isDebug()) {
				Log.d(TAG, "Parsed recommendations size: " + _moreLikeThisShowings.size());
			}

			Intent intent = new Intent("more_like_this_updated");
			intent.putExtra("more_like_this_correlation_id", _correlationId);
			BaseApplication.sendNotification(intent);
			return null;
		}
	}

}
