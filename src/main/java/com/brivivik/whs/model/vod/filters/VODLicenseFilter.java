/*
 * Hides VOD assets whose license has not started yet, but only while the
 * "mobile_vod_hide_coming_soon" preference is on. The preference is reread on every call.
 */
package com.brivivik.whs.model.vod.filters;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.vod.model.VODAsset;

public class VODLicenseFilter extends VODFilterBase {
	///
	/// Only accepts protected initialization
	///
	protected VODLicenseFilter() {
		super("VODLicenseFilter");
	}

	///
	/// Interface functions
	///
	public String getName() {
		return null;
	}

	public boolean filtersAssets() {
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		return prefs.getBoolean("mobile_vod_hide_coming_soon", false);
	}

	@Override
	public boolean acceptsAsset(VODAsset asset) {
		if (!filtersAssets()) {
			return true;
		} else {
			// The license start is compared in seconds, so the millisecond clock is divided by
			// 1000.
			return (asset.getLicenseStart() <= (System.currentTimeMillis() / 1000L));
		}
	}
}
