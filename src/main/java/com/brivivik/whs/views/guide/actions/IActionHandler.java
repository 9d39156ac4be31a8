/*
 * Base type for the action handlers, plus static helpers that turn query-parameter strings into
 * ints, longs, string arrays and station maps. Subclasses implement handleAction and call these
 * helpers on raw parameter values. Most helpers report bad input by returning -1 or null instead
 * of throwing, so callers pass those values straight on.
 */
package com.brivivik.whs.views.guide.actions;

import android.net.Uri;

import com.brivivik.whs.views.guide.jsinterface.IGuideControl;
import com.google.analytics.tracking.android.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class IActionHandler {

    /**
     * Declared to throw Exception so subclasses need not catch their own failures; the dispatcher
     * catches them.
     */
    public abstract void handleAction(Uri actionUri, IGuideControl guideControl) throws Exception;



    /**
     * Returns -1 for null or unparsable input, e.g. "42" gives 42 but "4.2" gives -1; a literal
     * "-1" is indistinguishable from a failure.
     */
    public static int getIntValue(String intString) {
        int result = -1;

        if (intString != null) {
            try {
                result = Integer.parseInt(intString);
            } catch (Exception ex) {
            }
        }
        return result;
    }


    /**
     * Strips every bracket and splits on commas, so "[1,2,x]" gives {1,2,0}: an entry that fails
     * to parse, including one with a space like " 3", keeps the default 0. Null input returns
     * null.
     */
    public static int[] getIntArrayFromString(String intArray) {
        String[] items;
        int[] result = null;

        if (intArray != null) {

            // remove brackets
            String values = intArray.replaceAll("\\[", "").replaceAll("\\]", "");

            // split by comma
            items = values.split(",");

            result = new int[items.length];
            // parse int
            for (int i = 0; i < items.length; i++) {
                try {
                    int parsed = Integer.parseInt(items[i]);
                    result[i] = parsed;
                } catch (NumberFormatException nfe) {
                    Log.e("Error parsing data " + nfe.getMessage());
                }
            }

        }

        return result;
    }

    /**
     * Items are read with JSONArray.getString, so ["a",5] gives {"a","5"}; invalid JSON logs and
     * returns null.
     */
    public static String[] getStringArrayFromString(String stringArray) {
        String[] result = null;

        try {
            JSONArray jsonArray = new JSONArray(stringArray);

            result = new String[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++) {
                String item = jsonArray.getString(i);
                result[i] = item;
            }

        } catch (JSONException e) {
            Log.e("Error parsing data " + e.getMessage());
        }

        return result;
    }

    /**
     * Each element must be an object holding tmsidKey, majorChannellKey and minorChannelKey; if
     * any element fails, the whole result is null rather than a partial array.
     */
    public static Map<String, String>[] getStationDataArrayFromString(String stationDataArrayString) {

        Map<String, String>[] result = null;
        try {
            JSONArray jsonArray = new JSONArray(stationDataArrayString);
            // A raw HashMap array is used because Java cannot create arrays of a generic type.
            result = new HashMap[jsonArray.length()];

            for (int i = 0; i < result.length; i++) {

                JSONObject jsonStation = jsonArray.getJSONObject(i);

                Map<String, String> stationData = new HashMap<String, String>();
                stationData.put("tmsidKey", jsonStation.getString("tmsidKey"));
                stationData.put("majorChannellKey", jsonStation.getString("majorChannellKey"));
                stationData.put("minorChannelKey", jsonStation.getString("minorChannelKey"));

                result[i] = stationData;
            }

        } catch (Exception e) {
            Log.e("Error parsing station data " + e.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * Same three keys as the array form, for one JSON object; any missing key or bad JSON returns
     * null.
     */
    public static Map<String, String> getStationDataFromString(String stationDataArrayString) {

        Map<String, String> stationData = null;
        try {
            JSONObject jsonStation = new JSONObject(stationDataArrayString);

            stationData = new HashMap<String, String>();
            stationData.put("tmsidKey", jsonStation.getString("tmsidKey"));
            stationData.put("majorChannellKey", jsonStation.getString("majorChannellKey"));
            stationData.put("minorChannelKey", jsonStation.getString("minorChannelKey"));

        } catch (Exception e) {
            Log.e("Error parsing station data " + e.getMessage());
            stationData = null;
        }

        return stationData;
    }

    /**
     * Parses as a double and then casts, so "1e3" gives 1000 and "1500.9" gives 1500 (truncated
     * toward zero); null or unparsable input gives -1.
     */
    public static long getLongValue(String longString) {
        long result = -1;

        if (longString != null) {
            try {
               result = (long) Double.parseDouble(longString);
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * True only for "true" in any letter case; null and everything else give false.
     */
    protected boolean getBooleanValue(String boolString) {
       return Boolean.parseBoolean(boolString);
    }


}
