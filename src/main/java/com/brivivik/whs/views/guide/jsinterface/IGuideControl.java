package com.brivivik.whs.views.guide.jsinterface;

import android.app.Activity;

import com.brivivik.whs.views.guide.grid.IGridFragmentController;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * Commands a scripted guide page can give to the native guide: loading the EPG, positioning,
 * filters, channel lists and parental control settings.
 */
public interface IGuideControl {

	void setActivity(Activity activity);
	void setGuideViewContainer(IGuideViewContainer guideViewContainer);
	void setGridFragmentController(IGridFragmentController gridFragmentController);

	IGuideEventDelegate getEventDelegate();
	void setEventDelegate(IGuideEventDelegate eventDelegate);
	/**
	 * Removes the delegate only if it is the current one.
	 */
	void removeEventDelegate(IGuideEventDelegate eventDelegate);

	void loadEPGSQLite(String databaseFile);
	void reloadEPG();
	/**
	 * Called once the EPG database has been loaded.
	 */
	void epgSQLiteLoaded();

	/**
	 * @param show 1 to bring the guide to the front, 0 to send it back, -1 to hide it
	 */
	void positionTo(int show, int headerMinHeight, int footerMinHeight);
	/**
	 * @return true if the date is within the guide
	 */
	boolean scrollToDate(Calendar date) throws Exception;
	long startDate();
	long endDate();
	long currentDate();
	void showDatePicker();
	void moveChannelTrayTo(int state);

	void hdFilter(boolean hdFilter);
	void favFilter(boolean favFilter);
	void genresFilter(String pipeDelimitedCatStr);
	void starsFilter(int starsFilter);
	void tvRatingFilter(int tvRatingFilter);
	void movieRatingFilter(int movieRatingFilter);

	void setIconProviderUrl(String url);
	void setFavoriteChannels(Map<String, String>[] maps);
	void setTunableChannels(Map<String, String>[] maps);
	void setRootCategories(String[] strings);
	void setParentalControlState(boolean state);
	void setLockedChannels(Map<String, String>[] maps);
	void addLockedChannel(Map<String, String> map);
	void removeLockedChannel(Map<String, String> map);
	void setLockTvRating(int ratingFlag);
	void setLockMovieRating(int ratingFlag);
	void setTimezone(TimeZone timeZone);
}
