/*
 * Carries guide commands from the JavaScript side to the native grid guide and reports some
 * results back through the event delegate. Actions that touch views are posted to the activity's
 * UI thread, and the guide view and grid controller are fetched from the container when first
 * needed. Settings such as channel lists, ratings, and time zone go straight to
 * GuideInterfaceHelper. setActivity and setGuideViewContainer must run before any method that
 * posts to the UI thread or needs the guide. An event delegate must be set before startDate,
 * endDate, or currentDate, because those methods call it without a null check.
 */
package com.brivivik.whs.views.guide.jsinterface;

import android.app.Activity;

import com.brivivik.whs.model.guide.img.StationIconRequestProvider;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.views.guide.grid.GridGuideController;
import com.brivivik.whs.views.guide.grid.GuideView;
import com.brivivik.whs.views.guide.grid.IGridFragmentController;
import com.brivivik.whs.views.guide.jsinterface.helpers.GuideInterfaceHelper;
import com.brivivik.whs.views.guide.jsinterface.helpers.UrlStationIconRequestFormatter;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public class GuideControl implements IGuideControl {
	
	private GridGuideController _gridGuideController;
	private GuideView _guideView;
	private Activity _activity;
	private IGuideEventDelegate _guideEventDelegate;
	private IGridFragmentController _gridFragmentController;
	private IGuideViewContainer _guideViewContainer;
	
	/**
	 * One formatter instance is kept, so every setIconProviderUrl call updates and registers the
	 * same object.
	 */
	private UrlStationIconRequestFormatter iconRequestFormatter = new UrlStationIconRequestFormatter();
	
	GuideControl() {}
	
	@Override
	public void setActivity(Activity activity) {
		this._activity = activity;	
	}
	
	@Override
	public void setGuideViewContainer(IGuideViewContainer guideViewContainer) {
		this._guideViewContainer = guideViewContainer;
	}
	
	@Override
	public void setGridFragmentController(IGridFragmentController gridFragmentController) {
		this._gridFragmentController = gridFragmentController;
	}
	
	@Override
	public IGuideEventDelegate getEventDelegate() {
		return this._guideEventDelegate;
	}

	@Override
	public void setEventDelegate(IGuideEventDelegate eventDelegate) {		
		this._guideEventDelegate = eventDelegate;
	}

	@Override
	public void removeEventDelegate(IGuideEventDelegate eventDelegate) {
		
		// Compares by identity, so a delegate being torn down cannot clear a newer delegate that
		// replaced it.
		if (eventDelegate == this._guideEventDelegate) {
			this._guideEventDelegate = null;
		}
	}
	
	@Override
    public void loadEPGSQLite(String databaseFile) {
		
		if (!SQLiteManagerFactory
				.createDreamGallerySQLiteManager(true)
				.setInitalEpgDatabaseName(databaseFile) ) {
			// initial name could not be set, reload the EPG instead
			SQLiteManagerFactory.getSQLiteManager().reloadEPG(databaseFile);
		}
    }

	@Override
	public void reloadEPG() {
		GuideInterfaceHelper.reloadEPG();
	}
	
	@Override
	public void positionTo(final int show, final int headerMinHeight, final int footerMinHeight) {
		this._activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GuideInterfaceHelper.showGuide(_guideViewContainer, show, headerMinHeight, footerMinHeight);
			}
		});
	}

	@Override
	public boolean scrollToDate(final Calendar date) throws Exception {

		// Validity is checked on the calling thread, while the scroll is posted to the UI thread;
		// the return value reports validity even though the scroll is posted in every case.
		_makeGuideAvailable();
		boolean validDate = GuideInterfaceHelper.isValidDate(_gridGuideController, date.getTimeInMillis());
		this._activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GuideInterfaceHelper.scrollToDate(_gridFragmentController, date.getTimeInMillis());
			}
		});
		
		return validDate;
	}

	@Override
	public long startDate() {
		
		_makeGuideAvailable();
		long startDate = GuideInterfaceHelper.getStartDate(this._gridGuideController);
		// The value is both returned to the caller and sent to the page through the delegate.
		_guideEventDelegate.guideStartDate(startDate);
		return startDate;
	}

	@Override
	public long endDate() {
		_makeGuideAvailable();
		long endDate = GuideInterfaceHelper.getEndDate(this._gridGuideController);
		_guideEventDelegate.guideEndDate(endDate);
		return endDate;
	}

	@Override
	public long currentDate() {
		
		_makeGuideAvailable();
		long currentDate = GuideInterfaceHelper.getCurrentDate(this._guideView);
		_guideEventDelegate.guideCurrentDate(currentDate);
		return currentDate;
	}

	@Override
	public void hdFilter(final boolean hdFilter) {
		
		this._activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The guide is looked up inside the Runnable, so the view and controller are
				// fetched on the UI thread when the action runs.
				_makeGuideAvailable();
				GuideInterfaceHelper.hdFilter(_gridGuideController, _guideView, hdFilter);
			}
		});
	}

	@Override
	public void favFilter(final boolean favFilter) {
		
		this._activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_makeGuideAvailable();
				GuideInterfaceHelper.favFilter(_gridGuideController, _guideView, favFilter);
			}
		});
		
	}

	@Override
	public void genresFilter(final String pipeDelimitedCatStr) {
		
		this._activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_makeGuideAvailable();
				GuideInterfaceHelper.genresFilter(_gridFragmentController, pipeDelimitedCatStr);
			}
		});
	}

	@Override
	public void starsFilter(final int starsFilter) {
		
		this._activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_makeGuideAvailable();
				GuideInterfaceHelper.starsFilter(_gridFragmentController, starsFilter);
			}
		});
	}

	@Override
	public void tvRatingFilter(final int tvRatingFilter) {
		
		this._activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_makeGuideAvailable();
				GuideInterfaceHelper.tvRatingFilter(_gridFragmentController, tvRatingFilter);
			}
		});
	}

	@Override
	public void movieRatingFilter(final int movieRatingFilter) {
		
		this._activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_makeGuideAvailable();
				GuideInterfaceHelper.movieRatingFilter(_gridFragmentController, movieRatingFilter);
			}
		});
	}

	@Override
	public void moveChannelTrayTo(final int state) {
		
		this._activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_makeGuideAvailable();
				GuideInterfaceHelper.moveChannelTrayTo(_gridGuideController, state);
			}
		});
	}

	@Override
    public void setIconProviderUrl(String url) {
		// A null URL leaves the current formatter and URL as they were.
		if(null != url) {
			iconRequestFormatter.setUrl(url);
			StationIconRequestProvider.setFormatter(iconRequestFormatter);
		}
    }
	
	@Override
	public void setFavoriteChannels(Map<String, String>[] maps) {
		GuideInterfaceHelper.setFavoriteChannels(maps);
	}
	
	@Override
	public void setTunableChannels(Map<String, String>[] maps) {
		GuideInterfaceHelper.setTunableChannels(maps);
	}
	
	@Override
	public void setRootCategories(String[] strings) {
		GuideInterfaceHelper.setRootCategories(strings);
	}
	
	@Override
	public void setParentalControlState(boolean state) {
		GuideInterfaceHelper.setParentalControlState(state);
	}
	
	@Override
	public void setLockedChannels(Map<String, String>[] maps) {
		GuideInterfaceHelper.setLockedChannels(maps);
	}
	
	@Override
	public void addLockedChannel(Map<String, String> map) {
		// The shared helper takes a flag: true adds the lock and false removes it.
		GuideInterfaceHelper.addOrRemoveLockedChannel(map, true);
	}

	@Override
	public void removeLockedChannel(Map<String, String> map) {
		GuideInterfaceHelper.addOrRemoveLockedChannel(map, false);
	}

	@Override
	public void setLockTvRating(int ratingFlag) {
		GuideInterfaceHelper.setLockTvRating(ratingFlag);
	}

	@Override
	public void setLockMovieRating(int ratingFlag) {
		GuideInterfaceHelper.setLockMovieRating(ratingFlag);
	}

	@Override
	public void setTimezone(TimeZone timeZone) {
		GuideInterfaceHelper.setTimezone(timeZone);
	}
	
	@Override
	public void showDatePicker(){
		this._activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_makeGuideAvailable();
				GuideInterfaceHelper.showDatePicker(_guideView);
			}
		});
	}
	
	private void _makeGuideAvailable() {
		// A missing view, a missing controller, or a controller with no channel adapter triggers a
		// fresh lookup; otherwise the cached references are reused.
		if (_guideView == null || _gridGuideController == null || _gridGuideController.getChannelAdapter() == null) {
			_guideView = _guideViewContainer.getGuideView();
			_gridGuideController = _guideViewContainer.getGridGuideController();
		}
	}
	
	@Override
	public void epgSQLiteLoaded() {
		GuideInterfaceHelper.updateScheduleHdFlag();
	}
}
