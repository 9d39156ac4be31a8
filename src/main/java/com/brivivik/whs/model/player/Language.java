/*
 * Wraps a three-letter ISO 639-2 language code and a display name, and can be passed between
 * Android components as a Parcelable. The two-argument constructor uses java.util.Locale to fill
 * in whichever field is missing. writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.brivivik.whs.model.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.brivivik.whs.util.logging.LogManager;

import java.util.Locale;

public class Language implements Parcelable {
	private final static String TAG = Language.class.getSimpleName();
	private String _iso3Language;

	private String _displayName;

	/**
	 * Returns the three-letter code of the device's default locale. If the lookup throws or gives
	 * null or an empty string, it falls back to the code for English.
	 */
	public static String getDefaultISO3Language() {
		String iso3 = null;
		try {
			iso3 = Locale.getDefault().getISO3Language();
		} catch (Exception ex) {
			Log.w(TAG, "Error getting default ISO3 language");
		}
		if ((iso3 == null) || (iso3.length() == 0))
			iso3 = Locale.ENGLISH.getISO3Language();
		return iso3;
	}

	public static final Parcelable.Creator<Language> CREATOR = new Parcelable.Creator<Language>() {
		public Language createFromParcel(Parcel in) {
			return new Language(in);
		}

		public Language[] newArray(int size) {
			return new Language[size];
		}
	};

	/**
	 * Reads the fields in the order writeToParcel writes them: code first, then display name.
	 */
	public Language(Parcel in) {
		_iso3Language = in.readString();
		_displayName = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_iso3Language);
		dest.writeString(_displayName);
	}

	public Language(String iso3code, String displayName) {
		if ((iso3code == null) || iso3code.isEmpty()) {
			// With no code, the display name is treated as a language tag, so "en" gives the code
			// "eng". If that lookup throws, the name itself becomes the code. If both arguments
			// are null or empty, both fields stay null.
			if ((displayName != null) && !displayName.isEmpty()) {
				_displayName = displayName;
				try {
					Locale locale = new Locale(displayName);
					_iso3Language = locale.getISO3Language();
				} catch (Exception ex) {
					Log.w(TAG, "Error getting ISO3 language for " + displayName);
					_iso3Language = displayName;
				}
				if ((_iso3Language == null) || _iso3Language.isEmpty())
					_displayName = "Unknown";
			}
		} else {
			_iso3Language = iso3code;
			if ((displayName == null) || displayName.isEmpty()) {
				// The language is determined by the iso3 code
				Locale[] locales = Locale.getAvailableLocales();
				// The loop never breaks, so when several locales share the code, the last match
				// supplies the display name.
				for (Locale local : locales) {
					try {
						String iso3 = local.getISO3Language();
						if (iso3.equalsIgnoreCase(iso3code))
							_displayName = local.getDisplayLanguage();
					} catch (Exception ex) {
						if (LogManager.isDebug())
							Log.d(TAG, ex.getMessage());
					}
				}
				if (_displayName == null) {
					_displayName = _iso3Language;
					_displayName = "Unknown";
				}
			} else {
				_displayName = displayName;
			}
		}
	}

	public String getIso3Language() {
		return _iso3Language;
	}

	public void setIso3Language(String iso3Language) {
		_iso3Language = iso3Language;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

}
