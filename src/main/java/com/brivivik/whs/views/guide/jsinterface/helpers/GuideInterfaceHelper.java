/*
 * Static helpers that turn guide commands into calls on the grid controller, the guide view,
 * shared preferences, the guide manager and parental controls. The HD and favourite filter setters
 * update the controller, save the flag in preferences, then reapply both filters on the view. The
 * genre, star and rating setters change the controller's showing filter in place and then call
 * handleFilterChanged. The station list setters first clear one flag on every station through the
 * guide manager, then set it only on the listed stations, so each call replaces the previous set
 * rather than adding to it.
 */
package com.brivivik.whs.views.guide.jsinterface.helpers;

import android.content.Intent;
import android.database.Cursor;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.AccountFactory;
import com.brivivik.whs.model.account.DreamGalleryAccount;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.guide.grid.ChannelBarLayout;
import com.brivivik.whs.views.guide.grid.GridGuideController;
import com.brivivik.whs.views.guide.grid.GuideView;
import com.brivivik.whs.views.guide.grid.IGridFragmentController;
import com.brivivik.whs.views.guide.jsinterface.IGuideViewContainer;
import com.brivivik.whs.views.tabs.GuideTab;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public class GuideInterfaceHelper {
	
	
	/* public functions */
	public static void reloadEPG(){
		// Sends the epg_load_complete notification; any reload is done by whatever receives it,
		// not here.
		Intent intent = new Intent("epg_load_complete");
		BaseApplication.sendNotification(intent);
	}
	
	
	/**
	 * State 1 brings the container to the front between startY and endY, 0 sends it back and -1
	 * hides it; any other value, or a null container, does nothing.
	 */
	public static void showGuide(IGuideViewContainer container, final int state, final int startY, final int endY){
		if(container != null){
			if(state == 1)
				container.positionToFront(startY, endY);
			else if(state == 0)
				container.positionToBack();
			else if(state == -1)
				container.hide();
		}
	}
	
	public static void scrollToDate(IGridFragmentController fragController, long timeInMillis){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMillis);
		fragController.setNewDate(calendar, true, true);
	}
	
	public static boolean isValidDate(GridGuideController controller, long timeInMillis){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMillis);
		// Inclusive at both ends: with a start of 1000 ms and an end of 5000 ms, 5000 returns true
		// and 5001 returns false.
		return (timeInMillis >= getStartDate(controller) && timeInMillis <= getEndDate(controller));  
	}
	
	public static long getStartDate(GridGuideController controller){
		return controller.getStartTime().getTimeInMillis();
	}
	
	public static long getEndDate(GridGuideController controller){
		return controller.getEndTime().getTimeInMillis();
	}
	
	public static long getCurrentDate(GuideView view){
		// This is the time the view is scrolled to, not the wall-clock time.
		return view.getScrollTime().getTimeInMillis();
	}
	
	
	public static void hdFilter(GridGuideController controller, GuideView view, boolean hdFilter){
		controller.setShowOnlyHD(hdFilter);
		IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		prefs.putBoolean(GuideTab.KEY_HD, hdFilter);
		// The favourites flag is read back from the controller, so turning HD on keeps an active
		// favourites filter.
		view.applyFilters(controller.isShowOnlyFavs(), hdFilter);
	}
	
	public static void favFilter(GridGuideController controller, GuideView view, boolean favFilter){
		controller.setShowOnlyFavs(favFilter);
		IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		prefs.putBoolean(GuideTab.KEY_FAVORITE, favFilter);
		// The HD flag is read back from the controller, so the two filters stay combined.
		view.applyFilters(favFilter,controller.isShowOnlyHD());
	}
	
	public static void genresFilter(IGridFragmentController controller, String genre){
		// The string "0", in any case, means no genre and becomes null, which clears the genre
		// filter; any other value is used as given.
		String filterGenre = genre.equalsIgnoreCase("0") ? null : genre;
		controller.getShowingFilter().setGenre(filterGenre);
		// The filter object is only changed in place; handleFilterChanged is what makes the
		// controller act on the new filter.
		controller.handleFilterChanged();
	}
	
	public static void starsFilter(IGridFragmentController controller, int stars){
		controller.getShowingFilter().setStarRating(stars);
		controller.handleFilterChanged();
	}
	
	public static void tvRatingFilter(IGridFragmentController controller, int tvRatingId){
		controller.getShowingFilter().setTvRating(tvRatingId);
		controller.handleFilterChanged();
	}
	
	public static void movieRatingFilter(IGridFragmentController controller, int mpaaRatingId){
		controller.getShowingFilter().setMpaaRating(mpaaRatingId);
		controller.handleFilterChanged();
	}
	
	
	
	/**
	 * State 0 fully collapses the channel bar, 1 semi-collapses it and 2 expands it. Asking for
	 * the state it already has, or passing any other number, changes nothing. On phones the bar
	 * status is also updated, with true only for the full collapse.
	 */
	public static void moveChannelTrayTo(GridGuideController controller, int state){
		
		if(state ==  0 && controller.getChannelBarLayout().getState() != ChannelBarLayout.State.FullCollapse) {
			
			controller.setChannelBarState(ChannelBarLayout.State.FullCollapse);
			
			if( MoxiDefaults.defaults().isPhone()){
				controller.updateChannelBarStatus(true);
			}
			
        } else if(state == 1 && controller.getChannelBarLayout().getState() != ChannelBarLayout.State.SemiCollapse) {
        	
            controller.setChannelBarState(ChannelBarLayout.State.SemiCollapse);
            
            if( MoxiDefaults.defaults().isPhone() ){
            	controller.updateChannelBarStatus(false);
            }
            
        } else if(state == 2 && controller.getChannelBarLayout().getState() != ChannelBarLayout.State.Expand) {
            
        	controller.setChannelBarState(ChannelBarLayout.State.Expand);
            
            if( MoxiDefaults.defaults().isPhone() ){
            	controller.updateChannelBarStatus(false);
            }
            
        } 
	}
	

	
	
	
	/**
	 * Each map must hold a numeric "tmsidKey". A missing or non-numeric value throws
	 * NumberFormatException partway through the loop, after the bulk clear has already run.
	 */
	public static void setFavoriteChannels(Map<String, String>[] stationIds){
		
		// Mark all these stations as FAVORITES
		GuideManager.getInstance().updateUserAllFavoriteStations(0); // clear the favorite flag on all stations first
		
		for(Map<String, String> station:stationIds){
			
			int station_channel_id = Integer.parseInt(station.get("tmsidKey") );
			
			IStationBase objStation = GuideManager.getInstance().getStationChannelDetails(station_channel_id);
			objStation.setFavorite(true);
			objStation.upsertLocalDB( SQLiteManagerFactory.getSQLiteManager() ); 
			
			// One usage event is sent per listed station, with the stored active_tab value as its
			// category.
			UsageTracker
				.getSharedTracker()
				.sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "set.favorite", null, null);	
		}
		
	}
	
	/**
	 * Replaces the tunable set the same way favourites are replaced. Only stations with a non-null
	 * identity are updated, and each updated station is also marked subscribed.
	 */
	public static void setTunableChannels(Map<String, String>[] stationIds){
		
		// Mark all these stations as TUNABLES
		GuideManager.getInstance().updateUserAllTunableStations(0); // clear the tunable flag on all stations first
		
		for(Map<String, String> station:stationIds){
			
			int station_channel_id = Integer.parseInt( station.get("tmsidKey") );
			
			IStationBase objStation = GuideManager.getInstance().getStationChannelDetails(station_channel_id);
			
			if(objStation.getIdentity() != null){
				
				objStation.setTunable(true);
				objStation.setSubscribed(true);
				objStation.upsertLocalDB( SQLiteManagerFactory.getSQLiteManager() ); 
				
			}
		}
		
		// The service tier is set to basic after the loop, whatever stations were passed.
		GuideManager.getInstance().setStationServiceTier( IStationBase.EStationServiceTier.STATION_SERVICETIER_BASIC );
		
	}
	
	public static void setRootCategories(String[] categoryIds){
		GuideManager.getInstance().setRootCategories(categoryIds);
	}
	
	/**
	 * The new status goes to ParentalControls first and is then saved as a boolean preference.
	 */
	public static void setParentalControlState(final boolean pcsEnabled){
		if(pcsEnabled) {
			ParentalControls.getInstance().internalStatusUpdate(ParentalControls.EPCStatus.PCSTATUS_ON);
			
		} else {
			ParentalControls.getInstance().internalStatusUpdate(ParentalControls.EPCStatus.PCSTATUS_OFF);
		}
		
		MoxiSharedPreferences.getInstance().putBoolean("%%prefix:account%%parental_controls_status", pcsEnabled);
	}
	
	/**
	 * Replaces the locked set: every station is unlocked first, then each listed station is locked
	 * through addOrRemoveLockedChannel.
	 */
	public static void setLockedChannels(Map<String, String>[] stationIds){
		
        // Mark all these stations as locked
		GuideManager.getInstance().updateUserAllLockedStations(0); 
		
		for(Map<String, String> station:stationIds){
			addOrRemoveLockedChannel(station, true);
		}
	}
	
	
	
	/**
	 * Serves both bulk locking and single toggles. Only the parental-control status is written,
	 * through updatePCStatusDB, not a full upsert.
	 */
	public static void addOrRemoveLockedChannel(Map<String, String> station, boolean isLocked) {
	
		int station_channel_id = Integer.parseInt(station.get("tmsidKey"));
		
		IStationBase obStation = GuideManager.getInstance().getStationChannelDetails(station_channel_id);
        
        obStation.setBlocked(isLocked);
        obStation.updatePCStatusDB( SQLiteManagerFactory.getSQLiteManager() );
        
	}
	
	
	
	 public static void setLockTvRating(int tvRatingId){
	    	
	    	// Both rating locks store their id in preferences and then send
	    	// parental_controls_settings_changed, so receivers can pick up the new value.
	    	MoxiSharedPreferences.getInstance().putInt("%%prefix:account%%parental_controls_tvrating", tvRatingId);
	    	Intent intentLockTvRating = new Intent("parental_controls_settings_changed");
	    	BaseApplication.sendNotification(intentLockTvRating);
	    	
	 }
	    
	 public static void setLockMovieRating(int movieRatingId){
	    	
	    	MoxiSharedPreferences.getInstance().putInt("%%prefix:account%%parental_controls_mpaa_rating", movieRatingId);
	    	Intent intentLockMovieRating = new Intent("parental_controls_settings_changed");
	    	BaseApplication.sendNotification(intentLockMovieRating);
	    	
	}
	 
	 
	 public static void setTimezone(TimeZone tz){
		 // The cast expects the active account to be a DreamGalleryAccount; any other account type
		 // throws ClassCastException.
		 DreamGalleryAccount dreamAcct = (DreamGalleryAccount)AccountFactory.activeAccount();
		 dreamAcct.setTimezone(tz);
	 }
	 
	 public static void showDatePicker(GuideView view) {
		 // The picker opens at the time the grid is currently scrolled to.
		 Calendar currentSelectedTime = view.getScrollTime();
		 view.showDatePicker(currentSelectedTime);
	}
	 
	 
	 /**
	  * Only the first row of the schedule HD query is used. When the query returns no rows, the
	  * existing HD mask is left unchanged. The cursor is closed in finally, even when parsing
	  * throws.
	  */
	 public static void updateScheduleHdFlag() {

		 Cursor schedHdFlagCursor = GuideManager.getInstance().selectScheduleHdMask();
		 try {
		 
		 boolean exists = schedHdFlagCursor.moveToFirst();
		 
		 if(exists){
			 
			 // the stored value is a 1-based bit position, converted to a mask
			 String strPosition = schedHdFlagCursor.getString(0);
			 int nPosition = GuideInterfaceHelper.bitPositionToInt(Integer.parseInt(strPosition));
			 IShowingBase.EScheduleFlags.setHdMask(nPosition);		
		 }	 
		 } finally {
			 schedHdFlagCursor.close();
		 }
	 }
	 
	 private static int bitPositionToInt(int bitPosition) 
	 {
		 // Position 1 gives 1, and position 3 gives 1 << 2 = 4.
		 return (1 << (bitPosition - 1));
	 }
}
