/*
 * Serves electronic program guide data from SQLite through the shared manager from
 * SQLiteManagerFactory, and writes per-station user flags such as hidden, user hidden, favorite,
 * blocked and tunable into the station_major_attribute table. Station queries left-join those
 * attribute tables onto station_channel, so stations that have no attribute row still appear, with
 * null flags. Methods that return a Cursor leave it open, and the caller must close it. Methods
 * that return an object or a flag close their cursor in a finally block, swallow exceptions and
 * fall back to null, an unbound object or false. A lazily created singleton and a static
 * comparator with a cached sort order round out the class.
 */
package com.brivivik.whs.model.guide.epg;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.guide.epg.model.GuideData;
import com.brivivik.whs.model.guide.epg.model.IGuideCategories;
import com.brivivik.whs.model.guide.epg.model.IGuideData;
import com.brivivik.whs.model.guide.epg.model.IProgram;
import com.brivivik.whs.model.guide.epg.model.ISeries;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.epg.model.Program;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.filters.IGuideFilter;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.ListExtensions;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.db.query.CategoryQuery;
import com.brivivik.whs.util.db.query.ProgramQuery;
import com.brivivik.whs.util.db.query.ShowingQuery;
import com.brivivik.whs.util.db.query.StationChannelQuery;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GuideManager implements IGuideManager
{
	public static final String MOXI_GUIDE_FIELD = "guide";
	/**
	 * Sent by reload as the V query parameter of the guide request.
	 */
	private static final String GUIDE_VERSION = "19";
	/**
	 * Sent by reload as the DAYS query parameter.
	 */
	private static final String GUIDE_DAYS = "14"; // number of guide days requested

	private static final String TAG = GuideManager.class.getSimpleName();
	/**
	 * Holds the instance handed out by getInstance. It is null until the first call creates it.
	 */
	public static IGuideManager s_manager = null;
	/**
	 * Caches the station sort order. Undefined means the order has not been read yet, and
	 * currentStationSortOrder replaces it on first use. Nothing in this class resets it, so a
	 * later change to the preference is not picked up here.
	 */
	private static GuideSort s_currentStationSortOrder = GuideSort.GuideSortStationsUndefined;

	/**
	 * Creates the manager on the first call and returns the same instance on every later call.
	 */
	public static IGuideManager getInstance()
	{
		if (null == s_manager)
		{
			s_manager = new GuideManager();
		}

		return GuideManager.s_manager;
	}

	/**
	 * Private, so the only way to get an instance is getInstance.
	 */
	private GuideManager()
	{
	}

	/**
	 * Asks the SQLite manager whether the EPG database exists. It does not check whether the
	 * database holds any schedule rows.
	 */
	public boolean hasData()
	{
		boolean ret = SQLiteManagerFactory.getSQLiteManager().exists(ISQLiteManager.DatabaseSelector.DatabaseEPG);
		if (LogManager.isDebug())
		{
			Log.d(TAG, "hasData:"+(ret?"yes":"no"));
		}

		return ret;
	}

	/**
	 * Runs a fresh min/max query on every call. When no guide data can be built, it returns a new
	 * GregorianCalendar, which holds the current time.
	 */
	public Calendar getFirstDateTime()
	{
		 IGuideData data = getGuideData();
		   return data == null ? new GregorianCalendar() : data.getMinAirDate();
	}

	/**
	 * Builds a GuideData from a single aggregate row that holds the earliest air_date and the
	 * latest end_date of the whole schedule. Returns null when the manager returns no cursor, or
	 * when building GuideData throws.
	 */
	private IGuideData getGuideData(){
		IGuideData data = null;
		// An aggregate query without GROUP BY returns exactly one row even when schedule is empty,
		// with both columns null in that case. How GuideData handles those nulls is decided by its
		// constructor.
		Cursor minMaxDateQuery = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseEPG, "select min(air_date) as min_air_date, max(end_date) as max_air_date from schedule");
		if (minMaxDateQuery != null){
			try{
				// An exception from the GuideData constructor is swallowed and leaves data null,
				// which makes getFirstDateTime and getLastDateTime fall back to the current time.
				if (minMaxDateQuery.moveToFirst())
					data = new GuideData(minMaxDateQuery);
			}catch (Exception ex){
				
			}
			finally{
				if (minMaxDateQuery != null){
					try{
						// Closing happens in finally, so the cursor is released whether or not the
						// bind succeeded. Exceptions thrown by close are ignored.
						minMaxDateQuery.close();
					}
					catch(Exception ex)
					{}
				}
			}
		}
		
		return data;
	}

	public Calendar getFirstDateTimeHour()
	{
		return null;
	}

	public Calendar getFirstDay()
	{
		return null;
	}

	/**
	 * Mirrors getFirstDateTime but returns the latest end_date from the same aggregate query. It
	 * also falls back to the current time when no data is available.
	 */
	public Calendar getLastDateTime()
	{
		IGuideData data = getGuideData();
		return data == null ? new GregorianCalendar() : data.getMaxEndDate();
	}

	public Calendar getLastDateTimeHour()
	{
		return null;
	}

	public Calendar getLastDay()
	{
		return null;
	}

	public Calendar getCreateDateTime()
	{
		return null;
	}

	public IGuideCategories getCategories()
	{
		return null;
	}

	/**
	 * Loads every station_channel row together with its user attributes into a map keyed by the
	 * station's identity. Tier filtering does not remove any station from the map. A station whose
	 * service tier the user has chosen not to see is still added, but it is flagged with
	 * setTypeHidden(true). Returns an empty map when the query yields no cursor.
	 */
	public Map<String, IStationBase> getStations()
	{
		Map<String, IStationBase> stations = new HashMap<String, IStationBase>();
		// The LEFT OUTER JOINs keep stations that have no row in the LocalDB attribute tables, and
		// their attr_ columns come back null. _id is an alias of station_channel_id, so each row
		// has a unique id column.
		Cursor allStations = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseEPG,
				"SELECT DISTINCT  Station_channel.station_channel_id as _id, Station_channel.station_channel_id as sc_id, Station_channel.major_channel as sc_major_channel, Station_channel.station_id as sc_station_id, Station_channel.name as sc_channel_name, Station_channel.affiliation as sc_channel_affiliation, Station_channel.call_sign as sc_call_sign, Station_channel.highdefinition as sc_highdefinition, Station_channel.cl_service_tier as sc_cl_service_tier, maj_attr.blocked AS attr_blocked, maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, maj_attr.favorite AS attr_favorite, maj_attr.blocked AS attr_blocked, maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, maj_attr.tunable AS attr_tunable, attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete FROM station_channel LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id AND station_channel.major_channel = maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON station_channel.station_id = attr.station_id");

		if (allStations != null)
		{
			// Any exception while binding ends the loop silently. Stations added before the
			// failure are still returned, and the rest are missing.
			try
			{
				// All visibility preferences are read once before the loop. Each one defaults to
				// true, so a preference that was never set shows its tier.
				IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
				// Pay-per-view stations are shown only if the preference allows them and the
				// parental-control lock type for PPV is not LOCKED. Either condition alone hides
				// them.
				boolean showPayPerView = prefs.getBoolean("visible_stations_type_ppv", true) && ParentalControls.getInstance().lockTypeForPPV()!=ParentalControls.EPCLockType.PCLOCK_LOCKED;
				boolean showMusic = MoxiSharedPreferences.getInstance().getBoolean("visible_stations_type_music", true);
				boolean showGovAccess = prefs.getBoolean("visible_stations_type_government_access", true);
				boolean showLocalAccess = prefs.getBoolean("visible_stations_type_local_access", true);
				boolean showEducationalAccess = prefs.getBoolean("visible_stations_type_educational_access", true);				
				// On-demand stations follow the same rule as pay-per-view, using the VOD lock
				// type.
				boolean showOnDemand = prefs.getBoolean("visible_stations_type_vod", true)&&ParentalControls.getInstance().lockTypeForVOD()!=ParentalControls.EPCLockType.PCLOCK_LOCKED;
				while (allStations.moveToNext())
				{
					IStationChannel station = new StationChannel();
					station.bind(allStations);
					// The station goes into the map before any tier check, so hidden-by-type
					// stations stay in the result. Two rows with the same identity keep only the
					// later one.
					stations.put(station.getIdentity(), station);
					
					// Each check that matches flags the station and uses continue. A station has
					// only one service tier, so at most one branch can apply, and skipping the
					// remaining tests only saves comparisons.
					if (!showPayPerView)
					{
						if (station.getServiceTier() == IStationBase.EStationServiceTier.STATION_SERVICETIER_PAYPERVIEW)
						{
							station.setTypeHidden(true);
							continue;
						}	
					}
					
					if (!showMusic)
					{
						if (station.getServiceTier() == IStationBase.EStationServiceTier.STATION_SERVICETIER_MUSIC)
						{
							station.setTypeHidden(true);
							continue;
						}						
					}
					
					if (!showLocalAccess)
					{
						if (station.getServiceTier() == IStationBase.EStationServiceTier.STATION_SERVICETIER_LOCAL)
						{
							station.setTypeHidden(true);
							continue;
						}
					}
					
					if (!showGovAccess)
					{
						if (station.getServiceTier() == IStationBase.EStationServiceTier.STATION_SERVICETIER_GOVERNMENT)
						{
							station.setTypeHidden(true);
							continue;
						}						
					}
					
					if (!showEducationalAccess)
					{
						if (station.getServiceTier() == IStationBase.EStationServiceTier.STATION_SERVICETIER_EDUCATIONAL)
						{
							station.setTypeHidden(true);
							continue;
						}
					}
					
					// This is the last check in the loop body, so it needs no continue after
					// flagging the station.
					if (!showOnDemand)
					{
						if (station.getServiceTier() == IStationBase.EStationServiceTier.STATION_SERVICETIER_VOD)
						{
							station.setTypeHidden(true);
						}							
					}					
				}
			}
			catch (Exception e)
			{

			}
			finally
			{
				if (allStations != null)
				{
					try
					{
						allStations.close();
					}
					catch(Exception e)
					{}
				}
			}
		}

		// Callers receive the full map and must check the type-hidden flag themselves to leave out
		// stations of unwanted tiers.
		return stations;
	}

	public List<IStationBase> getSortedLineup()
	{
		return null;
	}

	public List<IStationBase> getLineupSortedByName()
	{
		return null;
	}

	public List<IStationBase> getLineupSortedByNumber()
	{
		return null;
	}

	public List<IStationBase> getLineupSortedLikeMoxi()
	{
		return null;
	}

	public List<IStationBase> getTypeVisibleSortedLineup()
	{

		return null;
	}

	public Set<IStationBase> getTypeVisibleStations()
	{
		return null;
	}

	public Set<IStationBase> getUserHiddenStations()
	{
		return null;
	}

	/**
	 * Sets user_hidden to true for every station in the set. Stations not in the set keep their
	 * current value and are not unhidden. One lineup-update broadcast is sent after all stations
	 * are written.
	 */
	public void updateUserHiddenStations(Set<IStationBase> userHidden)
	{
		for (IStationBase s: userHidden)
		{
			// Each call runs two separate SQL statements, an insert and an update, and no
			// transaction wraps the loop.
			setStationUserHidden(s.getStationChannelId(), true);
		}

		Intent stationUpdateIntent = new Intent("moxi_lineup_update");		
		BaseApplication.sendNotification(stationUpdateIntent);
		
	}

	/**
	 * Sets favorite to true for every station in the set and never clears it for other stations.
	 * Unlike updateUserHiddenStations, it sends no lineup-update broadcast.
	 */
	public void updateFavoriteStations(Set<IStationBase> favorites)
	{
		for (IStationBase s: favorites)
		{
			setStationFavorite(s.getStationChannelId(), true);
		}
	}
	
	/**
	 * First makes sure an attribute row exists for each given station, then writes the blocked
	 * flag for the locked and unlocked id lists. Because the inserts use OR IGNORE, existing rows
	 * keep all their values, and the blocked column changes only through the two bulk updates that
	 * follow.
	 */
	public void updatePCStatusStations(ArrayList<StationChannel> allStations, ArrayList<String> arrayLocked, ArrayList<String> arrayUnlocked)
	{				
		ISQLiteManager sqliteManager = SQLiteManagerFactory.getSQLiteManager();
		
		// Splits the stations into chunks of at most 300 so each INSERT statement stays bounded in
		// size. For example, 750 stations give chunks of 300, 300 and 150, which means three
		// INSERT statements.
		List<List<StationChannel>> splittedList = ListExtensions.chopped(allStations, 300);		
		// All chunk inserts share one transaction on the local database. If an insert throws,
		// setTransactionSuccessful is skipped, endTransaction still runs in finally, and the
		// exception then propagates to the caller.
		sqliteManager.beginTransaction(ISQLiteManager.DatabaseSelector.DatabaseLocal);
		try
		{		
			for(int i = 0; i < splittedList.size();i++)
			{
				insertStationsDB(splittedList.get(i));
			}
			sqliteManager.setTransactionSuccessful(ISQLiteManager.DatabaseSelector.DatabaseLocal);
		}
		finally
		{
			sqliteManager.endTransaction(ISQLiteManager.DatabaseSelector.DatabaseLocal);
		}
				
		// The blocked updates run after the transaction has ended and are not part of it. An empty
		// list is skipped because getIDsFromArray needs at least one id.
		if(arrayLocked.size() > 0 )
		{
			bulkPCStatusUpdate(arrayLocked, true);
		}
		
		if(arrayUnlocked.size() > 0 )
		{
			bulkPCStatusUpdate(arrayUnlocked, false);
		}
	}
	
	/**
	 * Joins the ids with commas for a SQL IN list. For example, ["101","205"] builds "101,205,"
	 * and the trim gives "101,205". The list must not be empty, because setLength(-1) on an empty
	 * builder throws StringIndexOutOfBoundsException.
	 */
	private String getIDsFromArray(ArrayList<String> arrayID)
	{
		StringBuilder IDToUpdate = new StringBuilder();
		
		for(String stationID: arrayID)	
		{
			// Ids are appended verbatim into SQL, so each one must already be a valid SQL literal,
			// such as a plain number.
			IDToUpdate.append(stationID);
			IDToUpdate.append(",");
		}
		
		IDToUpdate.setLength(IDToUpdate.length() - 1);
		
		return IDToUpdate.toString();
	}
	
	/**
	 * Builds one multi-row INSERT OR IGNORE with no column list. Each tuple must therefore match
	 * the table's column order: station id, major channel, hidden, user hidden, favorite, blocked,
	 * suspended, visible, tunable. A tuple that conflicts with a uniqueness constraint is skipped,
	 * and the existing row is left as it was.
	 */
	private void insertStationsDB(List<StationChannel> arrayStations)
	{
		StringBuilder insertCommand = new StringBuilder("INSERT OR IGNORE INTO station_major_attribute VALUES ");
		
		for(int i = 0; i < arrayStations.size(); i++)
		{
			StationChannel currentStationChannel = arrayStations.get(i);
			
			// Booleans are stored as 1 or 0, the same values the set methods below bind.
			int hidden = currentStationChannel.isHidden()? 1:0;					
			int userHidden = currentStationChannel.isUserHidden()? 1:0;			
			int favorite = currentStationChannel.isFavorite()? 1:0;			
			int blocked = currentStationChannel.isBlocked()? 1:0;			
			int suspended = currentStationChannel.isSuspended()? 1:0;			
			int visible = currentStationChannel.isVisible()? 1:0;			
			int tunable = currentStationChannel.isTunable()? 1:0;
						
			// A station with id 123 on major channel 7 that is a favorite, visible and tunable
			// appends "(123,7,0,0,1,0,0,1,1),".
			insertCommand.append(
					"(" + currentStationChannel.getTmsidString() + "," + 
					currentStationChannel.getMajorChannelNumber() + "," +  
					hidden + "," + 
					userHidden + "," + 
					favorite + "," + 
					blocked + "," +
					suspended + "," +
					visible + "," + 
					tunable +
					")" + ",");			
		}
				
		// Removes the trailing comma after the last tuple. The chunk must hold at least one
		// station, otherwise this removes the space after VALUES and leaves no tuple.
		insertCommand.setLength(insertCommand.length() - 1);
		
		SQLiteManagerFactory.getSQLiteManager().execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal,insertCommand.toString());
	}
	
	/**
	 * Binds the blocked value as a parameter and splices the ids into the IN list. The update
	 * matches on station_id only, so every major channel of a listed station gets the same value.
	 */
	private void bulkPCStatusUpdate(ArrayList<String> arrayID, boolean blocked)
	{		
		int blockedInt = blocked ? 1:0;
		SQLiteManagerFactory.getSQLiteManager().execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, "UPDATE station_major_attribute SET blocked = ? WHERE station_id IN (" + getIDsFromArray(arrayID) + ")", blockedInt);
	}
	
	public boolean isSearchable()
	{
		return false;
	}

	public Set<IStationBase> getFavoriteStations()
	{
		return null;
	}

	public Set<IStationBase> getStreamableStations()
	{
		return null;
	}

	/**
	 * Returns the same row shape as getStations, without any tier flagging. The _id column is what
	 * Android's CursorAdapter requires. The caller owns the cursor and must close it.
	 */
	public Cursor getAllStations()
	{
		return SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll,
				"SELECT DISTINCT  Station_channel.station_channel_id as _id, Station_channel.station_channel_id as sc_id, Station_channel.major_channel as sc_major_channel, Station_channel.station_id as sc_station_id, Station_channel.name as sc_channel_name, Station_channel.affiliation as sc_channel_affiliation, Station_channel.call_sign as sc_call_sign, Station_channel.highdefinition as sc_highdefinition, Station_channel.cl_service_tier as sc_cl_service_tier, maj_attr.blocked AS attr_blocked, maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, maj_attr.favorite AS attr_favorite, maj_attr.blocked AS attr_blocked, maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, maj_attr.tunable AS attr_tunable, attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete FROM station_channel LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id AND station_channel.major_channel = maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON station_channel.station_id = attr.station_id");
	}
		
	/**
	 * Like getAllStations, but keeps rows whose hidden flag is null or 0. Null has to be included
	 * because stations with no attribute row get null from the left join. Only hidden is tested
	 * here; user_hidden is not.
	 */
	public Cursor getVisibleStations()
	{
		return SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll,
				"SELECT DISTINCT  Station_channel.station_channel_id as _id, Station_channel.station_channel_id as sc_id, Station_channel.major_channel as sc_major_channel, Station_channel.station_id as sc_station_id, Station_channel.name as sc_channel_name, Station_channel.affiliation as sc_channel_affiliation, Station_channel.call_sign as sc_call_sign, Station_channel.highdefinition as sc_highdefinition, Station_channel.cl_service_tier as sc_cl_service_tier, maj_attr.blocked AS attr_blocked, maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, maj_attr.favorite AS attr_favorite, maj_attr.blocked AS attr_blocked, maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, maj_attr.tunable AS attr_tunable, attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete FROM station_channel LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id AND station_channel.major_channel = maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON station_channel.station_id = attr.station_id WHERE maj_attr.hidden is null OR maj_attr.hidden=0");
	}

	/**
	 * Makes two statements: first it guarantees an attribute row exists, then it updates that row.
	 * Without the insert, the update would match nothing for a station that has never had an
	 * attribute written.
	 */
	public void setStationHidden(long stationChannelID, boolean hidden)
	{
		// Make sure an attribute row exists
		SQLiteManagerFactory
				.getSQLiteManager()
				.execSQL(
						ISQLiteManager.DatabaseSelector.DatabaseAll,
						"INSERT OR IGNORE INTO station_major_attribute (station_id, major_channel) SELECT station_id, major_channel FROM station_channel WHERE station_channel_id = ?",
						stationChannelID);
		//Update it
		SQLiteManagerFactory
				.getSQLiteManager()
				.execSQL(
						ISQLiteManager.DatabaseSelector.DatabaseAll,
						"UPDATE LocalDB.station_major_attribute SET HIDDEN = ? WHERE EXISTS (SELECT station_channel.* FROM station_channel  WHERE station_channel.station_channel_id = ? AND station_channel.station_id = LocalDB.station_major_attribute.station_id  AND station_channel.major_channel = LocalDB.station_major_attribute.major_channel)",
						hidden ? 1 : 0, stationChannelID);
	}
	
	/**
	 * Uses the same insert-then-update pattern as setStationHidden, but writes the user_hidden
	 * column instead.
	 */
	public void setStationUserHidden(long stationChannelID, boolean hidden){
		SQLiteManagerFactory
		.getSQLiteManager()
		.execSQL(
				ISQLiteManager.DatabaseSelector.DatabaseAll,
				"INSERT OR IGNORE INTO station_major_attribute (station_id, major_channel) SELECT station_id, major_channel FROM station_channel WHERE station_channel_id = ?",
				stationChannelID);
		//Update it
		SQLiteManagerFactory
		.getSQLiteManager()
		.execSQL(
				ISQLiteManager.DatabaseSelector.DatabaseAll,
				"UPDATE LocalDB.station_major_attribute SET USER_HIDDEN = ?WHERE EXISTS (SELECT station_channel.* FROM station_channel  WHERE station_channel.station_channel_id = ? " +
						"AND station_channel.station_id = LocalDB.station_major_attribute.station_id  " +
						"AND station_channel.major_channel = LocalDB.station_major_attribute.major_channel)",
						hidden ? 1 : 0, stationChannelID);
	}
	
	/**
	 * Uses the same insert-then-update pattern as setStationHidden, but writes the favorite
	 * column.
	 */
	public  void setStationFavorite(long stationChannelID, boolean favorite)
	{
		// Make sure an attribute row exists
		SQLiteManagerFactory
				.getSQLiteManager()
				.execSQL(
						ISQLiteManager.DatabaseSelector.DatabaseAll,
						"INSERT OR IGNORE INTO station_major_attribute (station_id, major_channel) SELECT station_id, major_channel FROM station_channel WHERE station_channel_id = ?",
						stationChannelID);
		//Update it
		SQLiteManagerFactory
				.getSQLiteManager()
				.execSQL(
						ISQLiteManager.DatabaseSelector.DatabaseAll,
						"UPDATE LocalDB.station_major_attribute SET FAVORITE = ? WHERE EXISTS (SELECT station_channel.* FROM station_channel  WHERE station_channel.station_channel_id = ? AND station_channel.station_id = LocalDB.station_major_attribute.station_id  AND station_channel.major_channel = LocalDB.station_major_attribute.major_channel)",
						favorite ? 1 : 0, stationChannelID);
	}
	
	/**
	 * The UPDATE has no WHERE clause, so every station_channel row in the EPG database gets the
	 * same service-tier value.
	 */
	public void setStationServiceTier(IStationBase.EStationServiceTier stationServiceTier)
	{
		SQLiteManagerFactory.getSQLiteManager().execSQL(ISQLiteManager.DatabaseSelector.DatabaseEPG, "UPDATE station_channel SET cl_service_tier = ?", stationServiceTier.getValue());
	}

	/**
	 * CategoryQuery builds a statement with one placeholder per root. The cast makes the array
	 * itself the varargs array, so each root binds to its own placeholder.
	 */
	public void setRootCategories(String[] roots)
	{
		SQLiteManagerFactory.getSQLiteManager().execSQL(ISQLiteManager.DatabaseSelector.DatabaseEPG, CategoryQuery.getUpdateRootCategoryQuery(roots.length), (Object[]) roots);
	}

	/**
	 * Rebuilds the guide request from two settings of the active account and hands the resulting
	 * URL to the SQLite manager's loadEPG. It does nothing when there is no active account or when
	 * either setting is missing. Errors are logged and not rethrown.
	 */
	public void reload()
	{
		try
		{
			IMoxiAccount account = MoxiAccount.activeAccount();
			if (account != null)
			{
				String url = account.getSettingValue("webservice_url_portal_guide");
				String mcmid = account.getSettingValue("guide_identifier");
				
				if (url != null && mcmid != null)
				{
					// With a base of B and an identifier of A1, the result is
					// B?D_CMAPID=A1&V=19&DAYS=14. The values are not URL-encoded, and the base
					// must not already contain a query string, since ? is appended.
					url = String.format("%s?D_CMAPID=%s&V=%s&DAYS=%s", url, mcmid, GUIDE_VERSION, GUIDE_DAYS);
					SQLiteManagerFactory.getSQLiteManager().loadEPG(new URL(url));
				}
			}
		}
		catch (MalformedURLException e)
		{
			// MalformedURLException is a subclass of IOException, so Java requires its catch to
			// come first. Both handlers only log.
			Log.e(TAG, "Error reloading EPG", e);
		}
		catch (IOException e)
		{
			Log.e(TAG, "Error reloading EPG", e);
		}

	}

	public IStationChannel station(int station, int major, int minor)
	{
		return null;
	}

	public boolean toggleStationVisibility(IStationChannel station)
	{
		// Hides or shows the channel for the user and returns whether it is visible now.
		station.setHidden(!station.isUserHidden());
		// Persists the changed flags through the station object's own upsert, rather than through
		// the SQL helpers in this class.
		station.upsertLocalDB(SQLiteManagerFactory.getSQLiteManager());
		// Broadcasts the lineup-update intent so that listeners can refresh their station lists.
		BaseApplication.sendNotification(new Intent("moxi_lineup_update"));
		return !station.isUserHidden();
	}

	/**
	 * Flips the favorite flag on the in-memory station, persists it through the station's upsert
	 * and broadcasts the lineup update. Unlike toggleStationVisibility, it returns nothing.
	 */
	public void toggleFavoriteStation(IStationChannel station)
	{
		station.setFavorite(!station.isFavorite());
		station.upsertLocalDB(SQLiteManagerFactory.getSQLiteManager());
		BaseApplication.sendNotification(new Intent("moxi_lineup_update"));
	}

	/**
	 * Applies the filter types and channel types as a selection and a sort as the ORDER BY, using
	 * StationChannel and StationChannelQuery helpers. The selection is built already filled in, so
	 * no selection arguments are passed. The caller owns the returned cursor.
	 */
	public Cursor getAllStations(List<IStationBase.EFilterTypes> filterTypes, List<IStationBase.EStationServiceTier> channelTypes, IStationBase.EStationSort sort)
	{
		if (LogManager.isDebug())
		{
			Log.d(TAG, "getAllStations");
		}
		
		final boolean desc = false;
		final String[] selectionArgs = null;
		String selection = StationChannel.calcSelection(filterTypes, channelTypes, desc);
		String orderBy = StationChannelQuery.calcOrderBy(sort);
		
		return SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll,
				"SELECT DISTINCT  Station_channel.station_channel_id as _id, Station_channel.station_channel_id as sc_id, Station_channel.major_channel as sc_major_channel, Station_channel.station_id as sc_station_id, Station_channel.name as sc_channel_name, Station_channel.affiliation as sc_channel_affiliation, Station_channel.call_sign as sc_call_sign, Station_channel.highdefinition as sc_highdefinition, Station_channel.cl_service_tier as sc_cl_service_tier, maj_attr.blocked AS attr_blocked, maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, maj_attr.favorite AS attr_favorite, maj_attr.blocked AS attr_blocked, maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, maj_attr.tunable AS attr_tunable, attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete FROM station_channel LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id AND station_channel.major_channel = maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON station_channel.station_id = attr.station_id", selection, selectionArgs, orderBy);

	}

	/**
	 * Always returns a non-null Showing. It stays unbound when no schedule row matches, or when
	 * binding throws.
	 */
	public Showing getShowingDetails(int scheduleId)
	{
		if (LogManager.isDebug())
		{
			Log.d(TAG, "getShowingdetails");
		}
		
		Showing show = new Showing();

		// The schedule id is formatted straight into the ShowingQuery template.
		String queryString = String.format(ShowingQuery.DB_DETAILS_QUERY, scheduleId);
		Cursor c = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, queryString);

		if (c != null)
		{
			try
			{
				if (c.moveToFirst())
				{
					show.bind(c);
				}
			}
			catch (Exception e)
			{
				
			}
			finally
			{
				if (c != null)
				{
					try
					{
						c.close();
					}
					catch(Exception e)
					{}
				}
			}
		}

		return show;
	}

	/**
	 * Returns every showing on one station channel, ordered by air_date. The caller owns the
	 * cursor.
	 */
	public Cursor getShowingsWithChannelID(int channelID)
	{
		if (LogManager.isDebug())
		{
			Log.d(TAG, "getShowingsWithChannelID "+channelID);
		}
		
		// The four DVR subqueries each pick one recording that matches station id, major channel,
		// program external id and exact start and end times. Rows with status 3 sort after all
		// others, then the lowest status comes first, and LIMIT 1 takes the top row. For example,
		// statuses 3 and 1 give 1, and status 3 alone gives 3.
		String queryString = String.format("SELECT distinct Schedule.rowid as _id, Schedule.rowid as sched_id, Schedule.air_date as sched_start_date, Schedule.end_date as sched_end_date, Schedule.tv_rating as sched_tv_rating, Schedule.schedule_flags as sched_flags, Program.external_identifier as program_tmsid, Program_Title.title as program_title, Program.episode_title as ep_title, Program.mpaa_rating as mpaa_rating, Station_channel.major_channel as sc_major_channel, Station_channel.station_id as sc_station_id, Station_channel.highdefinition as sc_highdefinition, Station_channel.cl_service_tier as sc_cl_service_tier, Station_channel.station_channel_id as sc_id, maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, maj_attr.favorite AS attr_favorite, maj_attr.blocked AS attr_blocked, maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete, maj_attr.tunable AS attr_tunable, maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, (SELECT DVR_Show_Recording.status FROM dvr_station INNER JOIN dvr_showing ON dvr_showing.station_id = dvr_station.station_id INNER JOIN dvr_show_recording ON dvr_showing.showing_id = dvr_show_recording.showing_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END asc, DVR_Show_Recording.status asc LIMIT 1) as rec_state, (SELECT DVR_Show_Recording.keep FROM dvr_station INNER JOIN dvr_showing ON dvr_showing.station_id = dvr_station.station_id INNER JOIN dvr_show_recording ON dvr_showing.showing_id = dvr_show_recording.showing_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END asc, DVR_Show_Recording.status asc LIMIT 1) AS rec_keep, (SELECT DVR_Show_Recording.start_offset FROM dvr_station INNER JOIN dvr_showing ON dvr_showing.station_id = dvr_station.station_id INNER JOIN dvr_show_recording ON dvr_showing.showing_id = dvr_show_recording.showing_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END asc, DVR_Show_Recording.status asc LIMIT 1) AS rec_start_offset, (SELECT DVR_Show_Recording.end_offset FROM dvr_station INNER JOIN dvr_showing ON dvr_showing.station_id = dvr_station.station_id INNER JOIN dvr_show_recording ON dvr_showing.showing_id = dvr_show_recording.showing_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END asc, DVR_Show_Recording.status asc LIMIT 1) AS rec_end_offset FROM Station_Channel LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id AND station_channel.major_channel=maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON station_channel.station_id = attr.station_id INNER JOIN Schedule ON Station_Channel.station_channel_id = Schedule.station_channel_id INNER JOIN Program ON Schedule.program_id = Program.program_id INNER JOIN Program_Title ON Program.program_title_id = Program_Title.program_title_id WHERE (Station_Channel.station_channel_id = %d) ORDER By Schedule.air_date asc", channelID);
		Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, queryString);

		return cursor;
	}

	/**
	 * Fills the ShowingQuery program-details template with the external id as text. The caller
	 * owns the returned cursor.
	 */
	public Cursor getShowingsWithExternalId(String externalId)
	{
		if (LogManager.isDebug())
		{
			Log.d(TAG, "getShowingsWithExternalId "+externalId);
		}
		
		String queryString = String.format(ShowingQuery.DB_SHOWING_PROGRAM_DETAILS, externalId);
		Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, queryString);
		return cursor;
	}

	/**
	 * Returns null when no row matches the station id and major channel. If several rows match,
	 * only the first one is used.
	 */
	@Override
	public IStationChannel getChannelDetails(int stationId, int majorChannel)
	{
		Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, 
				String.format("SELECT DISTINCT  Station_channel.station_channel_id as _id, Station_channel.station_channel_id as sc_id, Station_channel.major_channel as sc_major_channel, Station_channel.station_id as sc_station_id, Station_channel.name as sc_channel_name, Station_channel.affiliation as sc_channel_affiliation, Station_channel.call_sign as sc_call_sign, Station_channel.highdefinition as sc_highdefinition, Station_channel.cl_service_tier as sc_cl_service_tier, maj_attr.blocked AS attr_blocked, maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, maj_attr.favorite AS attr_favorite, maj_attr.blocked AS attr_blocked, maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, maj_attr.tunable AS attr_tunable, attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete FROM station_channel LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id AND station_channel.major_channel = maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON station_channel.station_id = attr.station_id WHERE ( Station_channel.station_id = %d AND Station_channel.major_channel = %d )", 
				stationId, majorChannel));
		
		if (LogManager.isDebug())
		{
			// The debug log formats the same query string a second time, and this happens only
			// when debug logging is on.
			Log.d(TAG, "getChannelDetails "+String.format("SELECT DISTINCT  Station_channel.station_channel_id as _id, Station_channel.station_channel_id as sc_id, Station_channel.major_channel as sc_major_channel, Station_channel.station_id as sc_station_id, Station_channel.name as sc_channel_name, Station_channel.affiliation as sc_channel_affiliation, Station_channel.call_sign as sc_call_sign, Station_channel.highdefinition as sc_highdefinition, Station_channel.cl_service_tier as sc_cl_service_tier, maj_attr.blocked AS attr_blocked, maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, maj_attr.favorite AS attr_favorite, maj_attr.blocked AS attr_blocked, maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, maj_attr.tunable AS attr_tunable, attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete FROM station_channel LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id AND station_channel.major_channel = maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON station_channel.station_id = attr.station_id WHERE ( Station_channel.station_id = %d AND Station_channel.major_channel = %d )", 
					stationId, majorChannel));
		}
		IStationChannel channel = null;
		if(cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					// The object is created before bind, so if bind throws, the caller gets back a
					// partly bound channel instead of null.
					channel = new StationChannel();
					channel.bind(cursor);					
				}
			}
			catch (Exception e)
			{

			}
			finally
			{
				if (cursor != null)
				{
					try
					{
						cursor.close();
					}
					catch(Exception e)
					{
					}
				}
			}
		}
		return channel;
	}

	@Override
	public IStationChannel getStationChannelDetails(int stationChannelId)
	{
		String query = String.format("SELECT DISTINCT  Station_channel.station_channel_id as _id, Station_channel.station_channel_id as sc_id, Station_channel.major_channel as sc_major_channel, Station_channel.station_id as sc_station_id, Station_channel.name as sc_channel_name, Station_channel.affiliation as sc_channel_affiliation, Station_channel.call_sign as sc_call_sign, Station_channel.highdefinition as sc_highdefinition, Station_channel.cl_service_tier as sc_cl_service_tier, maj_attr.blocked AS attr_blocked, maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, maj_attr.favorite AS attr_favorite, maj_attr.blocked AS attr_blocked, maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, maj_attr.tunable AS attr_tunable, attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete FROM station_channel LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id AND station_channel.major_channel = maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON station_channel.station_id = attr.station_id WHERE Station_channel.station_channel_id = %d", stationChannelId);
				
		Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, query);
		if (LogManager.isDebug())
		{
			Log.d(TAG, "getStationChannelDetails "+query);
		}
		
		IStationChannel channel = new StationChannel();
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					channel.bind(cursor);
				}
			}
			catch (Exception e)
			{
				
			}
			finally
			{
				if (cursor != null)
				{
					try
					{
						cursor.close();
					}
					catch(Exception e)
					{}
				}
			}
		}

		return channel;
	}
	
	@Override
	public boolean isStationChannelTunable(int stationId, int majorChannel)
	{
		boolean isTunable = false;
		
		Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, 
				String.format("SELECT DISTINCT  Station_channel.station_channel_id as _id, Station_channel.station_channel_id as sc_id, Station_channel.major_channel as sc_major_channel, Station_channel.station_id as sc_station_id, Station_channel.name as sc_channel_name, Station_channel.affiliation as sc_channel_affiliation, Station_channel.call_sign as sc_call_sign, Station_channel.highdefinition as sc_highdefinition, Station_channel.cl_service_tier as sc_cl_service_tier, maj_attr.blocked AS attr_blocked, maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, maj_attr.favorite AS attr_favorite, maj_attr.blocked AS attr_blocked, maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, maj_attr.tunable AS attr_tunable, attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete FROM station_channel LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id AND station_channel.major_channel = maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON station_channel.station_id = attr.station_id WHERE ( Station_channel.station_id = %d AND Station_channel.major_channel = %d )", stationId, majorChannel));
		IStationChannel channel = new StationChannel();
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					channel.bind(cursor);
					isTunable = channel.isTunable();
				}
			}
			catch (Exception e)
			{

			}
			finally
			{
				if (cursor != null)
				{
					try
					{
						cursor.close();
					}
					catch(Exception e)
					{}
				}
			}
		}
		
		return isTunable;
	}

	@Override
	public IShowing getCurrentShowingWithChannelId(int channelId, int date)
	{
		Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, String.format("SELECT distinct Schedule.rowid as _id, Schedule.rowid as sched_id, Schedule.air_date as sched_start_date, Schedule.end_date as sched_end_date, Schedule.tv_rating as sched_tv_rating, Schedule.schedule_flags as sched_flags, Program.external_identifier as program_tmsid, Program_Title.title as program_title, Program.episode_title as ep_title, Program.mpaa_rating as mpaa_rating, Station_channel.major_channel as sc_major_channel, Station_channel.station_id as sc_station_id, Station_channel.highdefinition as sc_highdefinition, Station_channel.cl_service_tier as sc_cl_service_tier, Station_channel.station_channel_id as sc_id, maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, maj_attr.favorite AS attr_favorite, maj_attr.blocked AS attr_blocked, maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete, maj_attr.tunable AS attr_tunable, maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, (SELECT DVR_Show_Recording.status FROM dvr_station INNER JOIN dvr_showing ON dvr_showing.station_id = dvr_station.station_id INNER JOIN dvr_show_recording ON dvr_showing.showing_id = dvr_show_recording.showing_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END asc, DVR_Show_Recording.status asc LIMIT 1) as rec_state, (SELECT DVR_Show_Recording.keep FROM dvr_station INNER JOIN dvr_showing ON dvr_showing.station_id = dvr_station.station_id INNER JOIN dvr_show_recording ON dvr_showing.showing_id = dvr_show_recording.showing_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END asc, DVR_Show_Recording.status asc LIMIT 1) AS rec_keep, (SELECT DVR_Show_Recording.start_offset FROM dvr_station INNER JOIN dvr_showing ON dvr_showing.station_id = dvr_station.station_id INNER JOIN dvr_show_recording ON dvr_showing.showing_id = dvr_show_recording.showing_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END asc, DVR_Show_Recording.status asc LIMIT 1) AS rec_start_offset, (SELECT DVR_Show_Recording.end_offset FROM dvr_station INNER JOIN dvr_showing ON dvr_showing.station_id = dvr_station.station_id INNER JOIN dvr_show_recording ON dvr_showing.showing_id = dvr_show_recording.showing_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END asc, DVR_Show_Recording.status asc LIMIT 1) AS rec_end_offset FROM Station_Channel LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id AND station_channel.major_channel=maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON station_channel.station_id = attr.station_id INNER JOIN Schedule ON Station_Channel.station_channel_id = Schedule.station_channel_id INNER JOIN Program ON Schedule.program_id = Program.program_id INNER JOIN Program_Title ON Program.program_title_id = Program_Title.program_title_id WHERE (Station_Channel.station_channel_id = %d) AND Schedule.air_date <= %d ORDER By Schedule.end_date DESC", channelId, date));
		// Always returns a non-null Showing, which stays unbound when nothing matches.
		IShowing showing = new Showing();
		
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					showing.bind(cursor);
				}
			}
			catch (Exception e)
			{

			}
			finally
			{
				if (cursor != null)
				{
					try
					{
						cursor.close();
					}
					catch(Exception e)
					{}
				}
			}
		}
				
		return showing;
	}

	@Override
	public Cursor getCurrentShowingsCursor(int date)
	{
		List<IStationBase.EFilterTypes> filterTypes = new ArrayList<IStationBase.EFilterTypes>();
		// The station filter keeps only visible stations. The basic, extended-basic, premium,
		// music, local, government and educational tiers are always allowed.
		filterTypes.add(IStationBase.EFilterTypes.FILTER_VISIBLE);	
		List<IStationBase.EStationServiceTier> channelTypes = new ArrayList<IStationBase.EStationServiceTier>();
		channelTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_BASIC);
		channelTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_EXTENDED_BASIC);
		channelTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_PREMIUM);
		channelTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_MUSIC);
		channelTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_LOCAL);
		channelTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_GOVERNMENT);
		channelTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_EDUCATIONAL);		
		
		// Pay-per-view and VOD tiers are added only when their parental-control lock type is not
		// LOCKED, so locked tiers produce no rows.
		if (ParentalControls.getInstance().lockTypeForPPV()!=ParentalControls.EPCLockType.PCLOCK_LOCKED)
		{
			channelTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_PAYPERVIEW);
		}
		
		if (ParentalControls.getInstance().lockTypeForVOD()!=ParentalControls.EPCLockType.PCLOCK_LOCKED)
		{
			channelTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_VOD);
		}		
		
		// The sc1 subquery keeps schedule rows with air_date < date < end_date. For example, at
		// date 250 the showing 200–300 qualifies and 100–200 does not. program_bind_cat
		// concatenates the program's category descriptions with group_concat.
		Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, String.format("SELECT   maj_attr.favorite AS attr_favorite , maj_attr.blocked AS attr_blocked, maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, attr.streamable AS attr_streamable, attr.stream_url AS attr_stream_url, attr.subscribed AS attr_subscribed, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete, maj_attr.tunable AS attr_tunable, maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, Station_channel.station_channel_id AS _id, Station_channel.station_channel_id AS sc_id, Station_channel.major_channel AS sc_major_channel, Station_channel.station_id AS sc_station_id, Station_channel.highdefinition AS sc_highdefinition, Station_channel.cl_service_tier as sc_cl_service_tier, Program.program_id AS program_id, Program.external_identifier AS program_tmsid, Program_Title.title AS program_title, Program.episode_title AS ep_title, Program.mpaa_rating AS mpaa_rating,   (SELECT Group_concat(category.category_description)       FROM category INNER JOIN program_category         ON category.category_id = program_category.category_id      WHERE program_category.program_id = program.program_id   GROUP BY program_category.program_id) AS program_bind_cat, sc1.rowScid AS sched_id, sc1.air_date as air_date, sc1.tv_rating AS sched_tv_rating, sc1.end_date AS sched_end_date FROM Station_Channel LEFT OUTER JOIN station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id     AND station_channel.major_channel = maj_attr.major_channel    LEFT OUTER JOIN station_attribute attr ON station_channel.station_id = attr.station_id INNER JOIN      (   SELECT s0.station_channel_id, s0.air_date, s0.tv_rating, s0.program_id, s0.rowid AS rowScid, s0.end_date AS end_date          FROM Schedule s0          WHERE air_date < %d AND %d < end_date     ) AS sc1 ON sc1.station_channel_id = Station_Channel.station_channel_id INNER JOIN Program ON Program.program_id = sc1.program_id   INNER JOIN Program_Title ON Program.program_title_id = Program_Title.program_title_id WHERE %s  ORDER BY Station_Channel.major_channel", date, date, StationChannel.calcSelection(filterTypes, channelTypes, false)));
		return cursor;
	}

	@Override
	public Cursor getShowingsWithProgramId(String programId, int startDate,
			int excludingShowingId, boolean visibleStations)
	{
		// The tunable clause comes from StationChannelQuery. When it is non-empty, " AND " is
		// appended so it chains before the hidden test. When it is empty, the WHERE clause starts
		// directly with the hidden test.
		String tunableCluase = StationChannelQuery.getTunableClaus();
		if (tunableCluase.length() > 0)
		{
			tunableCluase = new StringBuilder(tunableCluase).append(" AND ").toString();
		}		
		// sqlEscapeString wraps programId in single quotes and doubles any quote inside it. The
		// result excludes the showing whose schedule rowid equals excludingShowingId, and is
		// ordered by air date, then major channel.
		Cursor programCursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, String.format("SELECT DISTINCT Schedule.rowid as _id, Schedule.rowid as sched_id, Schedule.air_date as sched_start_date, Schedule.end_date as sched_end_date, Schedule.tv_rating as sched_tv_rating, Program.mpaa_rating as mpaa_rating, Program.external_identifier as program_tmsid, Program_Title.title as program_title, Program.episode_title as ep_title, Program.alt_series_id as alt_series_id, Station_channel.station_channel_id as sc_id, Station_channel.major_channel as sc_major_channel, Station_channel.station_id as sc_station_id, Station_channel.name as sc_channel_name, Station_channel.affiliation as sc_channel_affiliation, Station_channel.call_sign as sc_call_sign, Station_channel.highdefinition as sc_highdefinition, Station_channel.cl_service_tier as sc_cl_service_tier, maj_attr.blocked AS attr_blocked, (SELECT DVR_Show_Recording.status FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) as rec_state, (SELECT DVR_Show_Recording.keep FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_keep, (SELECT DVR_Show_Recording.start_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_start_offset, (SELECT DVR_Show_Recording.end_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_end_offset FROM Program INNER JOIN Program_Title ON Program.program_title_id = Program_Title.program_title_id INNER JOIN Schedule ON Schedule.program_id = Program.program_id INNER JOIN Station_Channel ON Station_Channel.station_channel_id = Schedule.station_channel_id LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id AND station_channel.major_channel=maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON station_channel.station_id = attr.station_id WHERE %s (maj_attr.hidden IS NULL OR maj_attr.hidden = 0)  AND (Schedule.program_id = %s) AND Schedule.rowid != %d ORDER By Schedule.air_date asc , Station_channel.major_channel asc", 
				tunableCluase, DatabaseUtils.sqlEscapeString(programId), excludingShowingId));
		
		return programCursor;
	}

	@Override
	public Cursor getShowingsWithSeriesId(String seriesId, int startDate,
			int excludingProgramId, int excludingShowingId, boolean visibleStations)
	{
		// Builds the tunable clause the same way as getShowingsWithProgramId.
		String tunableCluase = StationChannelQuery.getTunableClaus();
		if (tunableCluase.length() > 0)
		{
			tunableCluase = new StringBuilder(tunableCluase).append(" AND ").toString();
		}		
		// Matches alt_series_id against a quoted literal with embedded quotes doubled. It excludes
		// one program and one schedule row, and orders by air date, then major channel. The caller
		// owns the cursor.
		Cursor seriesCursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, 
				String.format("SELECT DISTINCT Schedule.rowid as _id, Schedule.rowid as sched_id, Schedule.air_date as sched_start_date, Schedule.end_date as sched_end_date, Schedule.tv_rating as sched_tv_rating, Program.mpaa_rating as mpaa_rating, Program.external_identifier as program_tmsid, Program_Title.title as program_title, Program.episode_title as ep_title, Program.alt_series_id as alt_series_id, Station_channel.station_channel_id as sc_id, Station_channel.major_channel as sc_major_channel, Station_channel.station_id as sc_station_id, Station_channel.name as sc_channel_name, Station_channel.affiliation as sc_channel_affiliation, Station_channel.call_sign as sc_call_sign, Station_channel.highdefinition as sc_highdefinition, Station_channel.cl_service_tier as sc_cl_service_tier, maj_attr.blocked AS attr_blocked, (SELECT DVR_Show_Recording.status FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) as rec_state, (SELECT DVR_Show_Recording.keep FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_keep, (SELECT DVR_Show_Recording.start_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_start_offset, (SELECT DVR_Show_Recording.end_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_end_offset FROM Program INNER JOIN Program_Title ON Program.program_title_id = Program_Title.program_title_id INNER JOIN Schedule ON Schedule.program_id = Program.program_id INNER JOIN Station_Channel ON Station_Channel.station_channel_id = Schedule.station_channel_id LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id AND station_channel.major_channel=maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON station_channel.station_id = attr.station_id WHERE %s (maj_attr.hidden IS NULL OR maj_attr.hidden = 0)  AND Program.alt_series_id = '%s' AND Schedule.program_id != %d AND Schedule.rowid != %d ORDER By Schedule.air_date asc , Station_channel.major_channel asc", 
				tunableCluase, seriesId.replace("'", "''"), excludingProgramId, excludingShowingId));
		return seriesCursor;
	}

	@Override
	public Cursor getNextShowingsWithSeriesIds(String seriesIds, int date,
			boolean visibleStations)
	{
		// Builds the tunable clause the same way as getShowingsWithProgramId.
		String tunableCluase = StationChannelQuery.getTunableClaus();
		if (tunableCluase.length() > 0)
		{
			tunableCluase = new StringBuilder(tunableCluase).append(" AND ").toString();
		}
		// seriesIds is inserted after IN exactly as given, so the caller must pass a parenthesised
		// list such as ('a','b'). In SQLite, when MIN is the only aggregate, the other columns
		// come from the row holding the minimum. Each series therefore yields its earliest showing
		// strictly after date. For example, series S airing at 400 and 500, with date 300, gives
		// one row at 400.
		Cursor seriesCursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, String.format(
				"SELECT MIN(result.sched_start_date), * FROM ( " + 
				"SELECT DISTINCT Schedule.rowid as _id, Schedule.rowid as sched_id, Schedule.air_date as sched_start_date, Schedule.end_date as sched_end_date, Schedule.tv_rating as sched_tv_rating, Program.mpaa_rating as mpaa_rating, Program.external_identifier as program_tmsid, Program_Title.title as program_title, Program.episode_title as ep_title, Program.alt_series_id as alt_series_id, Station_channel.station_channel_id as sc_id, Station_channel.major_channel as sc_major_channel, Station_channel.station_id as sc_station_id, Station_channel.name as sc_channel_name, Station_channel.affiliation as sc_channel_affiliation, Station_channel.call_sign as sc_call_sign, Station_channel.highdefinition as sc_highdefinition, Station_channel.cl_service_tier as sc_cl_service_tier, maj_attr.blocked AS attr_blocked, (SELECT DVR_Show_Recording.status FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) as rec_state, (SELECT DVR_Show_Recording.keep FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_keep, (SELECT DVR_Show_Recording.start_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_start_offset, (SELECT DVR_Show_Recording.end_offset FROM DVR_Show_Recording INNER JOIN DVR_Showing ON DVR_Showing.showing_id = DVR_Show_Recording.showing_id INNER JOIN DVR_Station ON DVR_Showing.station_id = DVR_Station.station_id WHERE DVR_Station.tmsid = Station_Channel.station_id AND DVR_Station.major_channel_number = Station_Channel.major_channel AND DVR_Showing.program_id = Program.external_identifier AND DVR_Showing.start_date = Schedule.air_date AND DVR_Showing.end_date = Schedule.end_date ORDER BY CASE WHEN DVR_Show_Recording.status = 3 THEN 2 ELSE 1 END, DVR_Show_Recording.status ASC LIMIT 1) AS rec_end_offset FROM Program INNER JOIN Program_Title ON Program.program_title_id = Program_Title.program_title_id INNER JOIN Schedule ON Schedule.program_id = Program.program_id INNER JOIN Station_Channel ON Station_Channel.station_channel_id = Schedule.station_channel_id LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id AND station_channel.major_channel=maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON station_channel.station_id = attr.station_id WHERE %s (maj_attr.hidden IS NULL OR maj_attr.hidden = 0)  " + 
				"  AND Schedule.air_date > %d   " + 
				"AND Program.alt_series_id IN %s   " +  
				"ORDER By Schedule.air_date asc   " +  
				", Station_channel.major_channel asc " + 
				") AS result GROUP BY result.alt_series_id", tunableCluase, date, seriesIds));
		return seriesCursor;
	}

	@Override
	public Map<String, IShowing> showingsOnBetweenStart(Date start, Date end,
			Map<String, IShowing> existingShowings, IGuideFilter filter, int maximum,
			boolean hadMoreShowings)
	{
		return null;
	}

	@Override
	public Map<String, IShowing> showingsOnBetweenStart(Date start, Date end,
			Map<String, IShowing> existingShowings, IGuideFilter filter, int maximum,
			boolean hadMoreShowings, Set<IStationChannel> stations)
	{
		return null;
	}

	@Override
	public Map<String, IShowing> showingsForFilter(IGuideFilter filter,
			Map<String, IShowing> existingShowings, int maximum, boolean hadMoreShowings)
	{
		return null;
	}

	@Override
	public List<IProgram> programsForFilter(IGuideFilter filter, int maximum,
			boolean hadMorePrograms)
	{
		return null;
	}

	@Override
	public Date nearestDateInRange(Date date)
	{
		return null;
	}

	@Override
	public List<IStationBase> sortedLineup()
	{
		return null;
	}

	@Override
	public IShowingBase showingForShowing(IShowingBase original)
	{
		return null;
	}

	@Override
	public Cursor getUpcomingEpisodes(int station_major_channel, String serieId, int season, String episode, int limit)
	{
		Cursor seriesCursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, String.format(ShowingQuery.DB_UPCOMING_EPISODES_QUERY, serieId, season, episode, season, station_major_channel, limit));										
		return seriesCursor;
	}

	@Override
	public List<IShowingBase> reduceShowingsToVisibleStations(
			List<IShowingBase> showings)
	{
		return null;
	}

	@Override
	public ISeries seriesForProgram(IProgramBase program)
	{
		return null;
	}

	@Override
	public IProgramBase programWithID(String identity)
	{
		IProgramBase program = null;
		
		// Integer.parseInt runs outside the try, so a non-numeric identity throws
		// NumberFormatException to the caller.
		Cursor c = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, String.format(ProgramQuery.DB_DETAILS_QUERY, Integer.parseInt(identity)));
		
		if(c != null)
		{
			try
			{
				if (c.moveToFirst())
				{
					// Returns null when no row matches. Because the Program is created before
					// bind, a bind that throws still returns a partly bound program.
					program = new Program();
					program.bind(c);					
				}
			}
			catch (Exception e)
			{
				
			}
			finally
			{
				if (c != null)
				{
					try
					{
						c.close();
					}
					catch(Exception e)
					{}
				}
			}			
		}		
		
		return program;
	}

	@Override
	public IProgramBase programWithExternalID(String externalId)
	{
		IProgramBase program = null;
		
		// The external id is formatted into the template as text. Like programWithID, this returns
		// null when no row matches.
		Cursor c = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, String.format(ProgramQuery.DB_DETAILS_EXTERNAL_ID_QUERY, externalId));
		
		if(c != null)
		{
			try
			{
				if (c.moveToFirst())
				{
					program = new Program();
					program.bind(c);					
				}
			}
			catch (Exception e)
			{
				
			}
			finally
			{
				if (c != null)
				{
					try
					{
						c.close();
					}
					catch(Exception e)
					{}
				}
			}			
		}		
		
		return program;
	}
	
	/**
	 * Reads the "station_sort" integer preference on first use, defaulting to the by-number value,
	 * and caches the converted enum. If the stored value converts to Undefined, the preference is
	 * read again on the next call.
	 */
	public static GuideSort currentStationSortOrder()
	{
		if (s_currentStationSortOrder == GuideSort.GuideSortStationsUndefined)
		{
			Integer result = MoxiSharedPreferences.getInstance().getInt("station_sort", GuideSort.GuideSortStationsByNumber.getValue());
			s_currentStationSortOrder = GuideSort.fromInteger(result);
		}

		return s_currentStationSortOrder;
	}

	/**
	 * Compares two stations under the current sort order and returns a negative, zero or positive
	 * value, as a Comparator does. The same reference always compares equal. Each order compares
	 * by its primary key first and falls back to the other key on a tie.
	 */
	public static int compareStation(IStationBase l, IStationBase r)
	{
		int compare = 0;
		if (l == r)
		{
		}
		else 
		{
		    switch(currentStationSortOrder())
		    {
		        case GuideSortStationsByName:
		            compare = 0;
		            String first = l.getSortableName();
		            // A null name on the left skips the name comparison and leaves compare at 0,
		            // so the stations are then ordered by channel. For example, "ABC" against
		            // "CBS" is negative, so ABC comes first.
		            if (null != first)
		            {
		                compare = first.compareTo(r.getSortableName());
		            }
		            // if names are equal, sort by channel
		            if (0 == compare)
		            {
		                compare = l.compareChannelNumber(r);
		            }
		            break;

		        case GuideSortStationsLikeMoxi:
		            // reverse channel order, then by name
		            compare = r.compareChannelNumber(l);
		            if (0 == compare)
		            {
		                String name = l.getSortableName();
		                if (null != name)
		                {
		                    compare = name.compareTo(r.getSortableName());
		                }
		            }
		            break;

		        case GuideSortStationsUndefined:
		            // NO break
		        case GuideSortStationsByNumber:
		            // NO break
		        default:
		            // This branch covers by-number, undefined and any other value: channel number
		            // ascending, with name as the tiebreaker.
		            compare = l.compareChannelNumber(r);
		            if (0 == compare)
		            {
		                String name = l.getSortableName();
		                if (null != name)
		                {
		                    compare = name.compareTo(r.getSortableName());
		                }
		            }
		            break;
		    }
		}

		return compare;
	}

	public static void moxiActivation(IMoxi moxi)
	{
		// Triggers a guide reload through the singleton.
		GuideManager.getInstance().reload();
	}
	
	public void updateUserAllTunableStations(int value)
	{		
		// Sets tunable on every existing attribute row. Stations that have no attribute row are
		// unaffected, because this update inserts nothing.
		SQLiteManagerFactory.getSQLiteManager().execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, "UPDATE LocalDB.station_major_attribute SET tunable = ?" ,value);
	}
	
	public void updateUserAllFavoriteStations(int value)
	{
		// Sets favorite on every existing attribute row, with the same limit as
		// updateUserAllTunableStations.
		SQLiteManagerFactory.getSQLiteManager().execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, "UPDATE LocalDB.station_major_attribute SET favorite = ?" , value);
	}
	
	public void updateUserAllLockedStations(int value)
	{
		// Sets blocked on every existing attribute row, with the same limit as
		// updateUserAllTunableStations.
		SQLiteManagerFactory.getSQLiteManager().execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, "UPDATE LocalDB.station_major_attribute SET blocked = ?", value);
	}
	
	public Cursor selectScheduleHdMask(){
		// LIKE without wildcards acts as an equality test that ignores ASCII case in SQLite. The
		// caller owns the returned cursor of attribute ids.
		return SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseEPG, "SELECT attribute_id FROM program_attribute WHERE attribute_type LIKE 'SCHEDULE_ATTRIBUTE' AND attribute_text LIKE 'HD'");
	}

	@Override
	public boolean isStationChannelRecordable(int stationId, int majorChannel) {
		boolean isRecordable = false;
		
		Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, 
				String.format("SELECT DISTINCT  Station_channel.station_channel_id as _id, Station_channel.station_channel_id as sc_id, Station_channel.major_channel as sc_major_channel, Station_channel.station_id as sc_station_id, Station_channel.name as sc_channel_name, Station_channel.affiliation as sc_channel_affiliation, Station_channel.call_sign as sc_call_sign, Station_channel.highdefinition as sc_highdefinition, Station_channel.cl_service_tier as sc_cl_service_tier, maj_attr.blocked AS attr_blocked, maj_attr.hidden AS attr_hidden, maj_attr.user_hidden AS attr_user_hidden, maj_attr.favorite AS attr_favorite, maj_attr.blocked AS attr_blocked, maj_attr.suspended AS attr_suspended, maj_attr.visible AS attr_visible, maj_attr.tunable AS attr_tunable, attr.subscribed AS attr_subscribed, attr.streamable AS attr_streamable, attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete FROM station_channel LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON station_channel.station_id = maj_attr.station_id AND station_channel.major_channel = maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON station_channel.station_id = attr.station_id WHERE ( Station_channel.station_id = %d AND Station_channel.major_channel = %d )", stationId, majorChannel));
		IStationChannel channel = new StationChannel();
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					channel.bind(cursor);
					isRecordable = channel.isRecordable();
				}
			}
			catch (Exception e)
			{

			}
			finally
			{
				if (cursor != null)
				{
					try
					{
						cursor.close();
					}
					catch(Exception e)
					{}
				}
			}
		}
		
		return isRecordable;	
		
	}
	   
}
