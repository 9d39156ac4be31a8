/*
 * Implements IGuideControl with no behavior: every command is ignored, date queries return 0,
 * scrollToDate returns false and no event delegate is kept. GuideControlFactory selects it for the
 * moxi mode, which is also the default. In that mode, calls forwarded from
 * GuideViewJavaScriptInterface have no effect, and its setHandler skips the delegate because
 * getEventDelegate returns null.
 */
package com.brivivik.whs.views.guide.jsinterface;

import android.app.Activity;

import com.brivivik.whs.views.guide.grid.IGridFragmentController;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public class MoxiGuideControl implements IGuideControl {

	@Override
	public void loadEPGSQLite(String epgGuid) {
		
	}

	@Override
	public void reloadEPG() {
		
	}

	@Override
	public long startDate() {
		return 0;
	}

	@Override
	public long endDate() {
		return 0;
	}

	@Override
	public long currentDate() {
		return 0;
	}

	@Override
	public boolean scrollToDate(Calendar startDate) throws Exception {
		return false;
	}

	@Override
	public void positionTo(int show, int headerHeiht, int footerHeight) {
		
	}

	@Override
	public void moveChannelTrayTo(int channelTrayState) {
		
	}

	@Override
	public void hdFilter(boolean enable) {
		
	}

	@Override
	public void favFilter(boolean enable) {
		
	}

	@Override
	public void starsFilter(int stars) {
		
	}

	@Override
	public void tvRatingFilter(int rating) {
		
	}

	@Override
	public void movieRatingFilter(int rating) {
		
	}

	@Override
	public void genresFilter(String genreList) {
		
	}

	@Override
	public void setIconProviderUrl(String iconProviderUrl) {
		
	}
	
	@Override
	public void setFavoriteChannels(Map<String, String>[] favChannels) {
		
	}

	@Override
	public void setTunableChannels(Map<String, String>[] tunableChannels) {
		
	}

	@Override
	public void setRootCategories(String[] categories) {
	}

	@Override
	public void setParentalControlState(boolean enabled) {
		
	}

	@Override
	public void setLockedChannels(Map<String, String>[] lockedChannels) {
		
	}

	@Override
	public void addLockedChannel(Map<String, String> channel) {
		
	}

	@Override
	public void removeLockedChannel(Map<String, String> channel) {
		
	}

	@Override
	public void setLockTvRating(int tvRating) {
		
	}

	@Override
	public void setLockMovieRating(int movieRating) {
		
	}

	@Override
	public void setTimezone(TimeZone timeZone) {
		
	}

	/**
	 * The delegate passed in is discarded, which is why getEventDelegate returns null.
	 */
	@Override
	public void setEventDelegate(IGuideEventDelegate eventDelegate) {
	}

	@Override
	public void removeEventDelegate(IGuideEventDelegate eventDelegate) {
		
	}

	@Override
	public IGuideEventDelegate getEventDelegate() {
		return null;
	}

	@Override
	public void showDatePicker() {
		
	}

	@Override
	public void setActivity(Activity activity) {
		
	}

	@Override
	public void setGridFragmentController(IGridFragmentController controller) {
		
	}

	@Override
	public void setGuideViewContainer(IGuideViewContainer container) {
		
	}

	/**
	 * Empty, so when GuideEventDelegate.epgSQLiteLoaded calls this on success, nothing happens
	 * here before the JavaScript callback goes out.
	 */
	@Override
	public void epgSQLiteLoaded() {
		
	}

}
