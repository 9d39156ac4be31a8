// Stand-in for the Google Analytics SDK v3 (com.google.analytics.tracking.android): sends nothing, hands hits on to android.util.Log.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the parameters of one hit.
 */
public class MapBuilder {

    private final Map<String, String> _map = new HashMap<String, String>();

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
                        .set("&ev", value == null ? null : value.toString());
    }

    public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
        return new MapBuilder().set("&t", "timing").set("&utc", category)
                        .set("&utt", intervalInMilliseconds == null ? null : intervalInMilliseconds.toString())
                        .set("&utv", name).set("&utl", label);
    }

    public static MapBuilder createException(String exceptionDescription, Boolean fatal) {
        return new MapBuilder().set("&t", "exception").set("&exd", exceptionDescription)
                        .set("&exf", fatal == null ? null : fatal ? "1" : "0");
    }

    /**
     * A null value leaves the parameter out.
     */
    public MapBuilder set(String paramName, String paramValue) {
        if (paramValue != null) {
            _map.put(paramName, paramValue);
        }
        else {
            _map.remove(paramName);
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(_map);
    }
}
