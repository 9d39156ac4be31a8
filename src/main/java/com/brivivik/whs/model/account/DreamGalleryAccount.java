package com.brivivik.whs.model.account;

import com.brivivik.whs.model.account.settings.IValueSetting;

import java.util.TimeZone;

public class DreamGalleryAccount extends MoxiAccount {
	private TimeZone	_timezone;
	
	/**
	 * Until setTimezone is called, the time zone inherited from MoxiAccount is used.
	 */
	@Override
	public TimeZone getAccountTimeZone() {
		if (_timezone != null) {
			return _timezone;
		}
		else {
			return super.getAccountTimeZone();
		}
	}

	/**
	 * The "locale_timezone" setting receives the TimeZone's ID after "zoneinfo/", as the account
	 * reads it back.
	 */
	public void setTimezone(TimeZone timezone) {
		if (this.getSettings() != null) {
			IValueSetting setting = (IValueSetting)this.getSettings().get("locale_timezone");
			setting.setValue("zoneinfo/" + timezone.getID());
		}

		_timezone = timezone;
	}
}
