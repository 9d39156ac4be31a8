/*
 * Holds one playable variant of a video-on-demand asset, read from a database row, and decides
 * whether that variant may be played here. The constructor fills every field through bind, which
 * reads each column by the alias names declared below. After binding, the getters only return
 * stored values. isLocationValid combines the stored geo restriction with the current network and
 * country state from Reachability. isPlatformSupported matches the stored platform list against
 * the device form factor from MoxiDefaults.
 */
package com.brivivik.whs.model.vod.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.protocols.IStreamable;
import com.brivivik.whs.util.network.Reachability;
import com.brivivik.whs.util.preferences.Development;

public class VODResource implements IVODResource {

	private String _identity;
	private String _assetId;
	private EVODResourceType _type;
	private String _url;
	private boolean _isHD;
	private boolean _isEncrypted;
	private int _trickModeRestrict;
	/**
	 * Platform list that isPlatformSupported tests by substring; null or empty means no platform
	 * is supported.
	 */
	private String _platforms;
	private EVODAudioType _audioType;
	private int _bitrate;
	private IStreamable.EStreamableGeoRestrictions _geoRestrictions;
	/**
	 * Comma-separated country codes, consulted only for the STREAMABLE_IN_COUNTRY restriction.
	 */
	private String _countries;
	private String _drmType;

	/**
	 * Column aliases that bind looks up by name, so a cursor passed to bind must expose every one
	 * of them.
	 */
	public static final String DB_ALIAS_RESOURCE_ID = "rsc_id";
	public static final String DB_ALIAS_RESOURCE_ASSET_ID = "rsc_asset_id";
	public static final String DB_ALIAS_RESOURCE_TYPE = "rsc_type";
	public static final String DB_ALIAS_RESOURCE_URL = "rsc_url";
	public static final String DB_ALIAS_RESOURCE_IS_HD = "rsc_is_hd";
	public static final String DB_ALIAS_RESOURCE_ENCRYPTED = "rsc_encrypted";
	public static final String DB_ALIAS_RESOURCE_TRICK_MODE_RESTRICT = "rsc_trick_mode_restrict";
	public static final String DB_ALIAS_RESOURCE_PLATFORMS = "rsc_platforms";
	public static final String DB_ALIAS_RESOURCE_AUDIO_TYPE = "rsc_audio_type";
	public static final String DB_ALIAS_RESOURCE_BITRATE = "rsc_bitrate";
	public static final String DB_ALIAS_RESOURCE_GEO_RESTRICTIONS = "rsc_geo_restrict";
	public static final String DB_ALIAS_RESOURCE_COUNTRIES = "rsc_countries";
	public static final String DB_ALIAS_RESOURCE_DRM_TYPE = "rsc_drum_type";

	public VODResource(Cursor rsrcCursor) {
		bind(rsrcCursor);
	}

	/**
	 * Reads the cursor's current row, so the caller must move the cursor onto a row first. Stored
	 * integer flags become booleans by testing for non-zero: 0 gives false, 1 or any other value
	 * gives true. Type and audio codes are mapped through their enums' get.
	 */
	public void bind(Cursor c) {
		_identity = c.getString(c.getColumnIndex(DB_ALIAS_RESOURCE_ID));
		_assetId = c.getString(c.getColumnIndex(DB_ALIAS_RESOURCE_ASSET_ID));
		_type = EVODResourceType.get(c.getInt(c
				.getColumnIndex(DB_ALIAS_RESOURCE_TYPE)));
		_url = c.getString(c.getColumnIndex(DB_ALIAS_RESOURCE_URL));
		_isHD = c.getInt(c.getColumnIndex(DB_ALIAS_RESOURCE_IS_HD)) != 0;
		_isEncrypted = c.getInt(c.getColumnIndex(DB_ALIAS_RESOURCE_ENCRYPTED)) != 0;
		_trickModeRestrict = c.getInt(c
				.getColumnIndex(DB_ALIAS_RESOURCE_TRICK_MODE_RESTRICT));
		_platforms = c.getString(c.getColumnIndex(DB_ALIAS_RESOURCE_PLATFORMS));
		_audioType = EVODAudioType.get(c.getInt(c
				.getColumnIndex(DB_ALIAS_RESOURCE_AUDIO_TYPE)));
		_bitrate = c.getInt(c.getColumnIndex(DB_ALIAS_RESOURCE_BITRATE));
		// The geo column is checked with isNull before it is read as a number. A missing
		// restriction is treated as playable anywhere.
		if (c.isNull(c.getColumnIndex(DB_ALIAS_RESOURCE_GEO_RESTRICTIONS))) {
			_geoRestrictions = IStreamable.EStreamableGeoRestrictions.STREAMABLE_ANYWHERE;
		} else {
			_geoRestrictions = IStreamable.EStreamableGeoRestrictions.get(c.getInt(c
					.getColumnIndex(DB_ALIAS_RESOURCE_GEO_RESTRICTIONS)));
		}
		_countries = c.getString(c.getColumnIndex(DB_ALIAS_RESOURCE_COUNTRIES));
		_drmType = c.getString(c.getColumnIndex(DB_ALIAS_RESOURCE_DRM_TYPE));
	}

	public String getIdentity() {
		return _identity;
	}

	public String getAssetId() {
		return _assetId;
	}

	public EVODResourceType getType() {
		return _type;
	}

	public String getUrl() {
		return _url;
	}

	public boolean isHD() {
		return _isHD;
	}

	public boolean isEncrypted() {
		return _isEncrypted;
	}

	public int getTrickModeRestrict() {
		return _trickModeRestrict;
	}

	public String getPlatforms() {
		return _platforms;
	}

	public EVODAudioType getAudioType() {
		return _audioType;
	}

	public int getBitrate() {
		return _bitrate;
	}

	public IStreamable.EStreamableGeoRestrictions getGeoRestrictions() {
		return _geoRestrictions;
	}

	public String getCountries() {
		return _countries;
	}

	public String getDrmType() {
		return _drmType;
	}

	/**
	 * Returns true when the development override is on. Otherwise it returns false whenever the
	 * network is unreachable, and when reachable applies the resource's geo restriction. Any
	 * restriction value the switch does not handle leaves the result false.
	 */
	public boolean isLocationValid() {

		boolean result = false;

		boolean enableOnNetworkCheck = false;
		// The override needs both the development-mode preference and the Development disable
		// flag; with either one off, the normal checks run.
		if((MoxiSharedPreferences.getInstance().isDevelopment() == true) && Development.getInstance().getDisableOnNetworkCheck()){
			enableOnNetworkCheck = true;
		}
		boolean isReachable = Reachability.getInstance().isReachable();

		if (enableOnNetworkCheck == true) {
			result = true;
		} else if (isReachable == true) {

			IStreamable.EStreamableGeoRestrictions geoRestrict = getGeoRestrictions();

			switch (geoRestrict) {
				case STREAMABLE_IN_HOME_OR_ON_NETWORK: {
					if ((Reachability.getInstance()).isInHome()
							|| (Reachability.getInstance()).isInNetwork()) {
						result = true;
					} else if (MoxiSharedPreferences.getInstance().getBoolean(
							"mobile_mp_supported",
							false)) {
						result = Reachability.getInstance().isOnMGWiFi();
					}
				}
				break;
				case STREAMABLE_IN_COUNTRY: {
					String currentCountryCode = Reachability.getInstance().getCountry();
					// When both the country list and the current code are non-empty, the code must
					// appear directly after a comma in the list, e.g. list ",US,CA" with code "CA"
					// gives true. If either is null or empty, Reachability.isInCountry decides
					// instead.
					if ((getCountries() != null) && (getCountries().length() > 0)
							&& (currentCountryCode != null) && (currentCountryCode.length() > 0)) {
						String countries = getCountries();
						if (countries.contains("," + currentCountryCode)) {
							result = true;
						}
					} else {
						if (Reachability.getInstance().isInCountry()) {
							result = true;
						}
					}
				}
				break;
				case STREAMABLE_ANYWHERE: {
					result = true;
				}
				break;
			}
		}

		return result;
	}

	/**
	 * Chooses the token by form factor and tests it as a substring, so a list "androidphone,ios"
	 * gives true on a phone and false on a tablet; a null or empty list gives false on both.
	 */
	public boolean isPlatformSupported() {
		boolean isPlatformSupported = false;

		if(!TextUtils.isEmpty(_platforms)){
			if (MoxiDefaults.defaults().isPhone() == true) {
				isPlatformSupported = _platforms.contains("androidphone");
			}
			else {
				isPlatformSupported = _platforms.contains("androidtablet");
			}
		}
		return isPlatformSupported;
	}
}
