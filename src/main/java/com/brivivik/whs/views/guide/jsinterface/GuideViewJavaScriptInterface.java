/*
 * Gives callers that pass strings and primitives a thin facade over the guide control from
 * GuideControlFactory. Each method forwards to the control after converting its arguments:
 * millisecond times become a Calendar, zone ids become a TimeZone, and serialized channel or
 * category strings become arrays through IActionHandler helpers. Events flow back the other way
 * through the control's event delegate, whose JavaScript handler name is set here.
 */
package com.brivivik.whs.views.guide.jsinterface;

import com.brivivik.whs.views.guide.actions.IActionHandler;

import java.util.Calendar;
import java.util.TimeZone;

public class GuideViewJavaScriptInterface {
	
	private IGuideControl _guideControl;
	
	public GuideViewJavaScriptInterface() {
		// Because the factory caches its result, every instance of this class shares the one
		// control chosen for the app mode.
		_guideControl = GuideControlFactory.getGuideControl();
	}
	
	public void setHandler(String handler) {
		// MoxiGuideControl returns no delegate, so the handler is only set when one exists.
		if (_guideControl.getEventDelegate() != null) {
			_guideControl.getEventDelegate().setHandler(handler);
		}
	}
	/**
	 * load the epg sqlite with the given name
	 * @param epgVersion the epg to load
	 */
	public void loadEPGSQLite(String epgVersion) {
		_guideControl.loadEPGSQLite(epgVersion);
	}
	
	public void reloadEPG() {
		_guideControl.reloadEPG();
	}

	public void positionTo(int show, int headerHeiht, int footerHeight) {
		_guideControl.positionTo(show, headerHeiht, footerHeight);
	}
	/**
	 * Same forwarding as positionTo; both names reach the same control method.
	 */
	public void positionGuideTo(int show, int headerHeiht, int footerHeight) {
		_guideControl.positionTo(show, headerHeiht, footerHeight);
	}
	public void scrollToDate(long date) {
		// The zone from Calendar.getInstance does not matter because setTimeInMillis fixes the
		// instant. Any exception from the control is printed and swallowed, so the caller gets no
		// sign of failure.
		Calendar dateCalendar = Calendar.getInstance();
		dateCalendar.setTimeInMillis(date);
		try {
			_guideControl.scrollToDate(dateCalendar);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public long startDate() {
		return _guideControl.startDate();
	}
	
	public long endDate() {
		return _guideControl.endDate();
	}
	
	public long currentDate() {
		return _guideControl.currentDate();
	}
	
	public void hdFilter(boolean enable) {
		_guideControl.hdFilter(enable);
	}
	
	public void favFilter(boolean enable) {
		_guideControl.favFilter(enable);
	}
	
	public void genresFilter(String value) {
		_guideControl.genresFilter(value);
	}
	
	public void starsFilter(int value) {
		_guideControl.starsFilter(value);
	}
	
	public void tvRatingFilter(int value) {
		_guideControl.tvRatingFilter(value);
	}
	
	public void movieRatingFilter(int value) {
		_guideControl.movieRatingFilter(value);
	}
	
	public void moveChannelTrayTo(int value) {
		_guideControl.moveChannelTrayTo(value);
	}

	public void setIconProviderUrl(String url) {
		_guideControl.setIconProviderUrl(url);
	}
	
	public void setFavoriteChannels(String channels) {
		// IActionHandler parses the string into an array of station maps before forwarding; the
		// same conversion serves the tunable and locked channel lists.
		_guideControl.setFavoriteChannels(IActionHandler.getStationDataArrayFromString(channels));
	}
	
	public void setTunableChannels(String channels) {
		_guideControl.setTunableChannels(IActionHandler.getStationDataArrayFromString(channels));
	}
	
	public void setRootCategories(String categories) {
		_guideControl.setRootCategories(IActionHandler.getStringArrayFromString(categories));
	}
	
	public void setParentalControlState(boolean pinState) {
		_guideControl.setParentalControlState(pinState);
	}

	public void setLockedChannels(String channels) {
		_guideControl.setLockedChannels(IActionHandler.getStationDataArrayFromString(channels));
	}
	
	public void addLockedChannel(String channel) {
		_guideControl.addLockedChannel(IActionHandler.getStationDataFromString(channel));
	}
	
	public void removeLockedChannel(String channel) {
		_guideControl.removeLockedChannel(IActionHandler.getStationDataFromString(channel));
	}
	
	public void setLockTvRating(int rating) {
		_guideControl.setLockTvRating(rating);
	}
	
	public void setLockMovieRating(int rating) {
		_guideControl.setLockMovieRating(rating);
	}
	
	public void setTimezone(String timeZone) {
		// TimeZone.getTimeZone returns GMT for an unrecognized id instead of failing, so a bad
		// zone string becomes GMT.
		_guideControl.setTimezone(TimeZone.getTimeZone(timeZone));
	}
	
	public void showDatePicker() {
		_guideControl.showDatePicker();
	}
}
