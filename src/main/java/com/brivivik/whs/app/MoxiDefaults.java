/*
 * Process-wide holder of device and configuration values, reached through the synchronized
 * defaults() singleton. Most getters compute a value once from MoxiSharedPreferences, resources,
 * display metrics or Build and cache it for the life of the instance; onLocaleChanged clears only
 * the collator and article list so they are rebuilt for the new locale. getUUID, getLocaleCollator
 * and getIgnoredArticlesSort guard their caches with locks, while the other cached getters are
 * unsynchronized.
 */
package com.brivivik.whs.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;

import com.brivivik.whs.R;
import com.brivivik.whs.util.configuration.Configuration;
import com.brivivik.whs.util.network.Reachability;
import com.brivivik.whs.util.player.StreamingServiceManager;

import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MoxiDefaults extends Configuration implements IMoxiDefaults {

    private static final long serialVersionUID = -2763313449219168002L;
    private static final String TAG = MoxiDefaults.class.getSimpleName();

	private static MoxiDefaults s_defaults = null;

	private static final String PREF_IS_TABLET = "is_tablet";
	private static final String AGENT_PHONE = "android_phone";
	private static final String AGENT_TABLET = "android_tablet";

	/**
	 * Last-resort values for sharedStringForKey, filled with the device model and OS release at
	 * construction.
	 */
	private Map<String,Object> _values;
	private UUID _uuid;

	private String[] _ignoredArticlesSort;

	private String _userAgent;
	private String _agent;

	private Collator _localeCollator;
	/**
	 * Null until isPhone first reads the preference; later changes to that preference are not seen
	 * by this instance.
	 */
	private Boolean _isTablet;

	private Integer _guideStackedPixelsPerHour;
	private Integer _guideGridPixelsPerHour;

	public synchronized static MoxiDefaults defaults() {
		if (s_defaults == null) {
			s_defaults = new MoxiDefaults();
		}
		return s_defaults;
	}

	private MoxiDefaults() {
		_values = new HashMap<>();
		_values.put("device_model", android.os.Build.MODEL);
		_values.put("device_version", android.os.Build.VERSION.RELEASE);
	}

	public void onLocaleChanged() {
		Log.i(TAG, "onLocaleChanged");
		_localeCollator = null;
		_ignoredArticlesSort = null;
	}

	public String UUID() {
		return getUUID();
	}

	/**
	 * True when mobile DVR is supported with a source equal to "moxi" in any case, or when
	 * mobile_mp_supported is set; a missing source reads as empty and fails the match.
	 */
	public boolean deviceExpected() {
		MoxiSharedPreferences sp = MoxiSharedPreferences.getInstance(); 
		String dvrSource = sp.getString("mobile_dvr_source", "");
		return ((sp.getBoolean("mobile_dvr_supported", false) && dvrSource.equalsIgnoreCase("moxi")) ||
				sp.getBoolean("mobile_mp_supported", false));
	}

	public boolean isPhone() {
		if ( _isTablet == null)
			_isTablet = MoxiSharedPreferences.getInstance().getBoolean(PREF_IS_TABLET,  false);
		return ( _isTablet)?false:true;
	}

	public int getGuideStackedPixelsPerHour() {
		if (_guideStackedPixelsPerHour == null) {
			// Converts the stored dp value to pixels and truncates: 200 dp at density 2.0 gives
			// 400. A missing preference yields 0, which is cached like any other value.
			_guideStackedPixelsPerHour = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MoxiSharedPreferences.getInstance().getInt("guide_stacked_dp_per_hour", 0), BaseApplication.getAppContext().getResources().getDisplayMetrics());
		}
		return _guideStackedPixelsPerHour.intValue();
	}

	public int getGuideGridPixelsPerHour() {
		if (_guideGridPixelsPerHour == null) {
			_guideGridPixelsPerHour = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MoxiSharedPreferences.getInstance().getInt("guide_grid_dp_per_hour", 0), BaseApplication.getAppContext().getResources().getDisplayMetrics());
		}
		return _guideGridPixelsPerHour.intValue();
	}

	public String getAgentId() {
		if (_agent == null) {
			_agent = isPhone() ? AGENT_PHONE : AGENT_TABLET;
		}
		return _agent;
	}

	public String getUserAgent() {
		if (_userAgent == null) {
			// Built once from the version code and the http.agent system property.
			_userAgent = "WHS/Android/" + MoxiSharedPreferences.getInstance().versionCode() + " " + System.getProperty("http.agent");
		}
		return _userAgent;
	}

	/**
	 * Looks up a string using first SharedPreferences followed by the resources. If it is not found in either of those places,
	 * then it checks the _values map
	 * @param key identical in SharedPreferences, resource identifier, and _values map
	 */
	public String sharedStringForKey(Context context, String key) {

		// Reads the separate PRIVATE preferences file, not MoxiSharedPreferences.
		SharedPreferences prefs = context.getSharedPreferences("PRIVATE", Context.MODE_PRIVATE);
		String value = prefs.getString(key, null);

		if (value == null) {
			Resources res = context.getResources();
			// getIdentifier returns 0 when no string resource has this name.
			int resourceId = res.getIdentifier(key, "string", context.getPackageName());
			if (resourceId != 0) {
				value = res.getString(resourceId);
			}
		}

		if (value == null) {
			value = (String)_values.get(key);
		}
		return value;
	}

	/**
	 * Lookup order: a stored device_uuid, then a name-based UUID from ANDROID_ID, then one from
	 * the telephony device id, then a random UUID. The result is saved with commit, so later
	 * launches reuse the same value.
	 */
	private String getUUID() {
		if (_uuid == null) {
			synchronized (MoxiDefaults.class) {
				if (_uuid == null) {
					MoxiSharedPreferences sp = MoxiSharedPreferences.getInstance();
					String uuidString = sp.getString("device_uuid", null);
					if (uuidString != null) {
						_uuid = java.util.UUID.fromString(uuidString);
					}
					else {
						Context context = BaseApplication.getAppContext();

						String deviceid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
						// try to generate the UUID from the Android Device ID
						try {
							// A null ANDROID_ID and this one listed value both fall through to the
							// telephony id.
							if (deviceid != null && !"9774d56d682e549c".equals(deviceid)) {
								_uuid = java.util.UUID.nameUUIDFromBytes(deviceid.getBytes("utf8"));
							}
							// this is the best-guess for a UUID on the device instead of a device-unique random number
							else {
								TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
								String deviceId = tm.getDeviceId();
								_uuid = (deviceId != null) ? java.util.UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : java.util.UUID.randomUUID();
							}
						} catch (UnsupportedEncodingException e) {
							// Any encoding failure also falls back to a random UUID.
							_uuid = java.util.UUID.randomUUID();
						}
						sp.edit().putString("device_uuid", _uuid.toString()).commit();
					}
				}
			}
		}
		return _uuid.toString();
	}

	public boolean streamingEnabled() {
		return StreamingServiceManager.getInstance().hasStreamingService() && MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_android", false);
	}

	/**
	 * Reports whether a cellular (WWAN) connection is available.
	 */
	public boolean cellularEnabled() {
		return Reachability.getInstance().isWWANAvailable();
	}

	/**
	 * Built for the default locale on first call; TERTIARY strength makes case and accent
	 * differences count in comparisons.
	 */
	public synchronized Collator getLocaleCollator() {
		if (_localeCollator == null) {
			_localeCollator = Collator.getInstance();
			_localeCollator.setStrength(Collator.TERTIARY);
		}
		return _localeCollator;
	}

	public  synchronized String[] getIgnoredArticlesSort() {
		if (_ignoredArticlesSort == null) {
			// Splits the comma-separated resource and appends a space to every entry, so an entry
			// X is stored as "X ".
			String[] articlesStr = BaseApplication.getAppContext().getString(R.string.query_articles).split(",");
			_ignoredArticlesSort = new String[articlesStr.length];

			for (int i = 0; i < articlesStr.length; i++) {
				_ignoredArticlesSort[i] = articlesStr[i] + " ";
			}
		}

		return _ignoredArticlesSort;
	}
}
