/*
 * Downloads a provider-app catalog from the active account's
 * "webservice_url_portal_vod_appcatalog" base URL plus ProvidersDataConfig.json, parses it into
 * VODAppInfo entries and broadcasts "vod_appcatalog_updated". requestVODApps cancels any earlier
 * request and starts a CatalogRequestTask. The task's background thread fetches the text and then,
 * while holding the catalog's monitor, parses it unless it has been cancelled. cancelRunningTask
 * takes the same monitor, so a cancel either lands before parsing starts or waits until parsing
 * ends. Callers read the results through getCurrentApps and getImageUrlForApp.
 */
package com.brivivik.whs.util.vodapps;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.account.MoxiAccount;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VODAppCatalog {

    private static final String TAG = VODAppCatalog.class.getSimpleName();

    /**
     * Appended directly to the base URL with no separator added in between.
     */
    private static final String VOD_APP_CAT_FILENAME = "ProvidersDataConfig.json";

    // JSON Attribute Names
    private static final String JSON_TAG_APPS_ARRAY = "apps";
    private static final String JSON_TAG_APP_TITLE = "app_title";
    private static final String JSON_TAG_APP_IMAGE = "app_image";
    /**
     * Key of the array whose first object holds the phone links; the tablet key below can override
     * them.
     */
    private static final String JSON_TAG_OS = "android";
    private static final String JSON_TAG_OS_TABLET = "android_tablet";
    private static final String JSON_TAG_APP_SCHEME_URL = "app_scheme_url";
    private static final String JSON_TAG_APP_STORE_URL = "app_store_url";

    /**
     * Member Variables
     */
    long _lastModified;
    /**
     * A parse that yields apps replaces this list wholesale, while clearAppCache empties it in
     * place; getCurrentApps hands out this same list.
     */
    List<VODAppInfo> _vodApps;
    /**
     * Only the most recent task is kept; starting a new one cancels the previous one first.
     */
    CatalogRequestTask _requestTask;

    public VODAppCatalog() {
        _lastModified = 0;
        _vodApps = new ArrayList<VODAppInfo>();
    }

    /**
     * Request VOD Apps
     */
    public void requestVODApps() {
        Log.i(TAG, "Requesting VOD apps info...");

        // Cancelled first so that an older fetch cannot overwrite this request's result.
        cancelRunningTask();

        String catUrl = MoxiAccount.activeAccount()
                    .getSettingValue("webservice_url_portal_vod_appcatalog");

        _requestTask = new CatalogRequestTask();
        _requestTask.execute(catUrl + VOD_APP_CAT_FILENAME);
    }

    /**
     * Returns List of currently available apps
     *
     * @return List<VODAppInfo>
     */
    public List<VODAppInfo> getCurrentApps() {
        // Returns the live list, not a copy; a later parse swaps in a new list, so a reference
        // held from before goes stale.
        return _vodApps;
    }

    /**
     * Cancel any running request and clear the cached apps.
     *
     */
    public void clearAppCache() {
        cancelRunningTask();
        _vodApps.clear();
    }

    /**
     * Stop any currently running catalog request task
     *
     */
    private synchronized void cancelRunningTask() {
        if (_requestTask != null) {
            // cancel(true) may interrupt the download, and the isCancelled check in doInBackground
            // keeps a cancelled task from parsing.
            _requestTask.cancel(true);
        }
    }

    /**
     * Convert InputStream to a String
     *
     * @param is
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        // Each line, the last one included, gets a trailing "\n"; the stream is not closed here.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    /**
     * Parse the VOD Catalog JSON data
     *
     * @param rawCatalogData The catalog data as returned by the server
     */
    private void parseCatalogData(String rawCatalogData) {

        String jsonResponse = rawCatalogData;
        List<VODAppInfo> newAppCatalog = new ArrayList<VODAppInfo>();

        // Empty text comes from a failed download or a missing URL; nothing is parsed, but the
        // notification below still goes out.
        if ((jsonResponse == null) || jsonResponse.isEmpty()) {
            Log.e(TAG, "Unexpected JSONP response.");
        } else {

            // Response data is in JSONP format so just extract JSON object as a String
            int jStartIdx = jsonResponse.indexOf("{");
            // Keeps the text from the first "{" through the first "};", semicolon included; for
            // "var d = {...};" the start index is 8. If either marker is missing or out of order,
            // the whole string is parsed as is.
            int jEndIdx = jsonResponse.indexOf("};");

            if ((jStartIdx > -1) && (jEndIdx > -1) && (jEndIdx > jStartIdx)) {
                jsonResponse = jsonResponse.substring(jStartIdx, jEndIdx + 2);
            }

            try {
                JSONObject mainObj = new JSONObject(jsonResponse);
                // A missing "apps" array throws and abandons the whole catalog.
                JSONArray jAppsArray = mainObj.getJSONArray(JSON_TAG_APPS_ARRAY);

                Log.i(TAG, "Parsing VOD App data. " + jAppsArray.length() + " objects.");

                for (int i = 0; i < jAppsArray.length(); i++) {
                    // The inner catch lets one bad entry be skipped without losing the others.
                    try {
                        JSONObject jObject = jAppsArray.getJSONObject(i);

                        if (jObject != null) {
                            String appTitle = jObject.getString(JSON_TAG_APP_TITLE);
                            String appImageUrl = jObject.getString(JSON_TAG_APP_IMAGE);

                            JSONArray jOS = jObject.getJSONArray(JSON_TAG_OS);
                            // Only the first object in the "android" array is used; a missing
                            // field throws and skips this entry.
                            JSONObject appOSObject = jOS.getJSONObject(0);
                            String appSchemeUrl = appOSObject.getString(JSON_TAG_APP_SCHEME_URL);
                            String appStoreUrl = appOSObject.getString(JSON_TAG_APP_STORE_URL);

                            boolean isDevicePhone = MoxiDefaults.defaults().isPhone();

                            // Tablets prefer the android_tablet links; any failure reading them is
                            // ignored.
                            if (!isDevicePhone) {
                                try {
                                    JSONArray jOSTablet = jObject.getJSONArray(JSON_TAG_OS_TABLET);
                                    JSONObject appOSTabletObject = jOSTablet.getJSONObject(0);
                                    String appSchemeUrlTablet = appOSTabletObject.getString(JSON_TAG_APP_SCHEME_URL);
                                    String appStoreUrlTablet = appOSTabletObject.getString(JSON_TAG_APP_STORE_URL);

                                    // The override applies only when both tablet links are
                                    // non-empty, so a half-filled tablet entry keeps both phone
                                    // links.
                                    if (!appSchemeUrlTablet.isEmpty() && !appStoreUrlTablet.isEmpty()) {
                                        appSchemeUrl = appSchemeUrlTablet;
                                        appStoreUrl = appStoreUrlTablet;
                                    }
                                } catch (Exception e) {
                                    // Tablet fields are optional; keep the default values
                                }
                            }

                            // All four fields must be non-empty, or the entry is skipped.
                            if (!appTitle.isEmpty() && !appImageUrl.isEmpty() && !appSchemeUrl.isEmpty() && !appStoreUrl.isEmpty()) {
                                VODAppInfo curApp = new VODAppInfo(appTitle, appImageUrl, appSchemeUrl, appStoreUrl);
                                newAppCatalog.add(curApp);
                            } else {
                                // The warning names the entry's index and each field that was
                                // empty.
                                StringBuilder logballs = new StringBuilder("Parsing VOD App data skipping ");
                                logballs.append(i);

                                if (appTitle.isEmpty()) {
                                    logballs.append(" App title is empty. ");
                                }

                                if (appImageUrl.isEmpty()) {
                                    logballs.append(" App Image URL is empty. ");
                                }

                                if (appSchemeUrl.isEmpty()) {
                                    logballs.append(" App Scheme URL is empty. ");
                                }

                                if (appStoreUrl.isEmpty()) {
                                    logballs.append(" App Store URL is empty. ");
                                }

                                Log.w(TAG, logballs.toString());
                            }
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, "Error parsing VOD App JSON object skipping #" + i);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not parse response ", e);
            }
        }

        // The old list is kept when nothing parsed, so a failed fetch leaves a previous catalog in
        // place; observers are notified either way.
        if (newAppCatalog.size() > 0) {
            _vodApps = newAppCatalog;
        }

        // Post notification to alert observers (such as UI) that VOD App data has been updated
        Intent appDataIntent = new Intent("vod_appcatalog_updated");
        BaseApplication.sendNotification(appDataIntent);
    }

    /**
     * Retrieve the full image location of the VOD App logo
     *
     * @param appTitle Title of the VOD App
     * @return Full image url or empty string if not found
     */
    public String getImageUrlForApp(String appTitle) {

        String imageUrl = "";

        for (VODAppInfo appInfo : _vodApps) {
            // Exact, case-sensitive title match; the first matching entry wins.
            if (appInfo.getTitle().compareTo(appTitle) == 0) {
                imageUrl = appInfo.getImageUrl();
                break;
            }
        }

        // The catalog base URL is prefixed only when an image was found; otherwise "" is returned.
        if (!imageUrl.isEmpty()) {
            String catUrl = MoxiAccount.activeAccount()
                    .getSettingValue("webservice_url_portal_vod_appcatalog");

            imageUrl = catUrl + imageUrl;
        }

        return imageUrl;
    }

    /**
     * Async Task to request the catalog data from the server and parse it
     */
    private class CatalogRequestTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            String rawCatalogData = "";
            // params[0] is the full catalog URL built by requestVODApps.
            String rawUrl = params[0];

            if ((rawUrl != null) && (!rawUrl.isEmpty())) {
                try {
                    URL url = new URL(rawUrl);

                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    // The read and connect timeouts are each 5 seconds; hitting one raises an
                    // IOException, which is caught below.
                    con.setReadTimeout(5000); //milliseconds
                    con.setConnectTimeout(5000); //milliseconds
                    con.setRequestMethod("GET");
                    con.connect();

                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    // Lines are joined without separators, so any newlines in the payload
                    // disappear; the parser only looks for braces.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }

                    in.close();

                    // Update the last modified date and close the connection
                    _lastModified = con.getLastModified();
                    con.disconnect();

                    // An exception skips this line, which leaves rawCatalogData empty, so
                    // parseCatalogData logs an error and notifies without changing the apps.
                    rawCatalogData = response.toString();

                } catch (MalformedURLException e) {
                    Log.e(TAG,  "VOD App Catalog URL is invalid ", e);
                } catch (IOException e) {
                    Log.e(TAG, "Unable to retrieve VOD App Catalog", e);
                }
            } else {
                Log.e(TAG, "VOD App Catalog URL is not available.");
            }

            // A task cancelled by clearAppCache or a newer request leaves the apps and observers
            // alone.
            synchronized (VODAppCatalog.this) {
                // isCancelled is checked while holding the lock that cancelRunningTask needs, so
                // no cancel can slip in between the check and the parse.
                if (!isCancelled()) {
                    parseCatalogData(rawCatalogData); // Parse the catalog data
                }
            }

            return null;
        }
    }
}
