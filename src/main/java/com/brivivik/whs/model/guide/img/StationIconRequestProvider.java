package com.brivivik.whs.model.guide.img;

import com.brivivik.whs.model.account.MoxiAccount;

/**
 * Holds the station logo formatter in use. By default logos are keyed by the station's TMS id and
 * fetched from the portal's logos URL; the guide page may install another formatter.
 */
public class StationIconRequestProvider {

	private static IStationIconRequestFormatter s_formatter = new IStationIconRequestFormatter() {
		@Override
		public String getIconUrl(String identity, String preferredVariant) {
			return ImageCache.portalImageUrl(MoxiAccount.ACCOUNT_SETTING_PORTAL_LOGOS_URL, identity);
		}

		@Override
		public String getStationIconId(String callLetters, String majorChannel) {
			return callLetters;
		}
	};

	public static synchronized void setFormatter(IStationIconRequestFormatter formatter) {
		s_formatter = formatter;
	}

	public static synchronized String getStationIconId(String callLetters, String majorChannel) {
		return s_formatter.getStationIconId(callLetters, majorChannel);
	}

	static synchronized String getIconUrl(String identity) {
		return s_formatter.getIconUrl(identity, null);
	}
}
