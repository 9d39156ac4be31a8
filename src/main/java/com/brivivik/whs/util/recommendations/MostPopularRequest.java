/*
 * Loads the "most popular" showings for a country through one shared instance, with all state held
 * in static fields. getInstance sets the country and item count for the next load. loadData either
 * re-announces a non-empty list cached for the same day of month and country, or requests the list
 * over the network. handleResponse starts a parse task on success and broadcasts at once on
 * failure. The parse task turns the JSON "series" array into batched guide queries, keeps the
 * server's popularity order, and records the cache key before sending "most_popular_updated" with
 * the country code.
 */
package com.brivivik.whs.util.recommendations;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.util.StringUtils;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MostPopularRequest implements IURLResponseDelegate {

	private static final String TAG = MostPopularRequest.class.getSimpleName();
	private static MostPopularRequest _instance;
	private static String _countryCode;
	private static int _itemsCountToRetrieve;
	/**
	 * Zero never equals a real day of month (1 to 31), so the first load always goes to the
	 * network.
	 */
	private static int _dayOfMonthLastRequest = 0;
	private static String _countryCodeLastRequest;
	private static List<IShowing> _mostPopularShowings = new ArrayList<>();

	/**
	 * Each call overwrites the static country and count; the parse task reads them when it runs,
	 * so it uses the values from the latest call.
	 */
	public static MostPopularRequest getInstance(String countryCode, int itemsCountToRetrieve){

		if(_instance == null){
			_instance = new MostPopularRequest();
		}

		_countryCode = countryCode;
		_itemsCountToRetrieve = itemsCountToRetrieve;
		return _instance;
	}

	private MostPopularRequest(){
	}

	public String getCountryCode() {
		return _countryCode;
	}

	public List<IShowing> getShowings(){
		return _mostPopularShowings;
	}

	/**
	 * The cache key is the day of the month and the country code, and an empty list is always fetched again. A
	 * cached list is announced without a network call.
	 */
	public void loadData(){
		// Results are cached for the rest of the day
		if(_mostPopularShowings != null && _mostPopularShowings.size() > 0 &&
				_dayOfMonthLastRequest == Calendar.getInstance().get(Calendar.DAY_OF_MONTH) &&
				TextUtils.equals(_countryCode, _countryCodeLastRequest)){

			if(_mostPopularShowings != null || _mostPopularShowings.size() > 0){
				Intent intent = new Intent("most_popular_updated");
				intent.putExtra("most_popular_country_code", _countryCode);
				BaseApplication.sendNotification(intent);
			}
		}
		else {
			String defaultUrl = "http://portal.example/recommendations/mostpopular";
			String recommendationUrl = MoxiSharedPreferences.getInstance().getString("webservice_url_portal_recommendations_mostpopular", defaultUrl);

			if (recommendationUrl != null) {
				// The country code is appended without encoding.
				String url = recommendationUrl + "/1?country_code=" + _countryCode;
				IURLRetryPolicy retries = new URLRetryPolicy(1, 90, 1, URLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);

				final URLRequest request = new URLRequest("recommend.mostpopular", url, null, null, new MostPopularRequestDelegate(this), retries);
				ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
				worker.execute(new Runnable() {
					@Override
					public void run() {
						request.start();
					}
				});
				worker.shutdown();
			}
		}
	}

	@Override
	public void handleResponse(IURLRequestDelegate response) {
		// Every path that fails still broadcasts, so listeners waiting on the update are not left
		// hanging.
		if ((response.getError() == null) && (response.getStatusCode() == 200)){
			Log.d(TAG, "Most Popular recommendations load succeeded");

			StringBuilder responseStrBuilder = new StringBuilder();
			try {
				BufferedReader streamReader = new BufferedReader(new InputStreamReader(response.getHttpResponse().getEntity().getContent(), "UTF-8"));

				String inputStr;
				while ((inputStr = streamReader.readLine()) != null) {
					responseStrBuilder.append(inputStr);
				}

				// Launch parse task
				new ParseMostPopularResponseTask().execute(responseStrBuilder.toString());

			} catch (IOException e) {
				Log.e(TAG, "handleResponse", e);
				Intent intent = new Intent("most_popular_updated");
				intent.putExtra("most_popular_country_code", _countryCode);
				BaseApplication.sendNotification(intent);
			}
		}
		else {
			Log.d(TAG, "Most Popular recommendations not loaded");
			if (response.getError() != null) {
				Log.d(TAG, response.getError().getErrorString());
			}
			Intent intent = new Intent("most_popular_updated");
			intent.putExtra("most_popular_country_code", _countryCode);
			BaseApplication.sendNotification(intent);
		}
	}

	private class ParseMostPopularResponseTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... data) {

			// Cleared before parsing begins, so a body that fails to parse leaves the list empty.
			_mostPopularShowings.clear();
			boolean epgSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false);

			try {
				JSONObject jData = new JSONObject(data[0]);
				JSONArray jSeries = jData.getJSONArray("series");
				List<String> ids = new ArrayList<>();

				for (int i = 0; i < jSeries.length(); ++i) {

					JSONObject jMostPopularSerie = jSeries.getJSONObject(i);
					String serieId = jMostPopularSerie.getString("id");
					String serieType = jMostPopularSerie.getString("type");

					// Series ids are quoted for the "(...)" id list
					String aux = "'";
					// Ids are only collected when mobile EPG is enabled in preferences; otherwise
					// the list stays empty and the next loadData fetches again.
					if(serieType.equalsIgnoreCase("EPG") && epgSupported){
						// Single quotes are doubled inside the quoted id, so O'Neil becomes
						// 'O''Neil'.
						aux = aux.concat(serieId.replace("'", "''"));
						aux = aux.concat("'");
						ids.add(aux);
					}
				}

				// Each pass removes ids from the front of the list, so the loop ends when enough
				// showings are found or every id has been used.
				while (_mostPopularShowings.size() < _itemsCountToRetrieve && ids != null && !ids.isEmpty()) {

					List<String> idsToRequest = new ArrayList<>();

					// The int index is compared with the double limit; for 3 items the limit is
					// 3.6, so i runs from 0 to 3 and each batch holds 4 ids.
					for (int i = 0; i < getNumOfSeriesIdPerRequest() && !ids.isEmpty(); ++i) {
						idsToRequest.add(ids.remove(0));
					}

					String seriesIds = "(";
					if (!idsToRequest.isEmpty()) {
						seriesIds = seriesIds.concat(StringUtils.join(idsToRequest, ","));
					}

					seriesIds = seriesIds.concat(")");

					// Current time in whole seconds since the epoch, narrowed to int for the guide
					// query.
					int date = (int) (new Date().getTime() / 1000);
					Cursor cursor = GuideManager.getInstance().getNextShowingsWithSeriesIds(seriesIds, date, true);

					HashMap<String, Integer> map = new HashMap<>();
					if (cursor != null) {
						int cursorSerieIdColumnIndex = cursor.getColumnIndex("alt_series_id");
						while (cursor.moveToNext()) {
							String itemSerieId = cursor.getString(cursorSerieIdColumnIndex);
							// Maps each returned series id to its row position; if a series has
							// several rows, the last one wins.
							map.put(itemSerieId, cursor.getPosition());
						}

						// Keep the popularity order of the requested ids
						for (int i = 0; _mostPopularShowings.size() < _itemsCountToRetrieve && i < idsToRequest.size(); ++i) {
							String id = idsToRequest.get(i);
							// Strips the surrounding quotes and undoes the doubling, so 'O''Neil'
							// is looked up as O'Neil.
							Integer cursorPosition = map.get(id.substring(1, id.length() - 1).replace("''", "'"));
							if (cursorPosition != null) {
								if (cursor.moveToPosition(cursorPosition)) {
									Showing showing = new Showing();
									showing.bind(cursor);
									_mostPopularShowings.add(showing);

								}
							}
						}

						cursor.close();
					}
				}

			} catch (JSONException e) {
				// On a JSON error the showings found so far are kept, and the cache key and
				// broadcast below still happen.
				e.printStackTrace();
			}

			if (LogManager.isDebug()) {
				Log.d(TAG, "Parsed recommendations size: " + _mostPopularShowings.size());
			}

			// The key is stamped even when the list is empty; loadData's size check makes an empty
			// result fetch again.
			_dayOfMonthLastRequest = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			_countryCodeLastRequest = _countryCode;
			Intent intent = new Intent("most_popular_updated");
			intent.putExtra("most_popular_country_code", _countryCode);
			BaseApplication.sendNotification(intent);
			return null;
		}

		/**
		 * Returns items times 1.2 as a double, so each batch asks for about a fifth more series
		 * than showings are needed.
		 */
		private double getNumOfSeriesIdPerRequest(){
			return _itemsCountToRetrieve * 1.2;
		}
	}
}
