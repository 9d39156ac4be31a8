package com.brivivik.whs.model.dvr;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.dvr.model.DVRProgram;
import com.brivivik.whs.model.dvr.model.DVRStation;
import com.brivivik.whs.model.dvr.model.IDVRProgram;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.DVRShowRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording.DVRShowingStatus;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesOptions.DVRSeriesPriorityOption;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.dvr.remote.DVRPriorityAction;
import com.brivivik.whs.model.dvr.remote.DVRScheduleAction;
import com.brivivik.whs.model.dvr.remote.DVRUpdateAction;
import com.brivivik.whs.model.dvr.remote.IDVRAction;
import com.brivivik.whs.model.dvr.remote.IDVRScheduleAction;
import com.brivivik.whs.model.dvr.remote.IDVRUpdateAction;
import com.brivivik.whs.model.dvr.remote.IRemoteDVR;
import com.brivivik.whs.model.dvr.remote.RemoteCCV1;
import com.brivivik.whs.model.guide.filters.IGuideFilter;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IProgramBase.EProgrammingType;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.message.IOutgoingMessage;
import com.brivivik.whs.model.message.IRCCOutgoingMessage;
import com.brivivik.whs.model.vod.model.IVODAsset;
import com.brivivik.whs.util.ListExtensions;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.ISQLiteManager.DatabaseSelector;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.logging.LogManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DVRManager provides access to the DVR for a Moxi.
 */
public class DVRManager implements IDVRManager {
	private static final String TAG = DVRManager.class.getSimpleName();

	/*
	** Inner Classes
	*/
	
	/**
	 * Local DVR operations handler to force all DVR accesses serially.
	 */
	private class DvrOperationHandler implements Runnable 
	{
		/**
		 * Runs on the dedicated operations thread. The handler exists only after this thread has
		 * prepared its Looper, and posts run one at a time in posting order.
		 */
		@Override
		public void run() 
		{
			try
			{
				Looper.prepare();
				synchronized( this )
				{
					_handler = new Handler();
					notifyAll();
				}
				// loop() blocks for the life of the thread. Any Throwable that escapes is logged,
				// and the thread then ends.
				Looper.loop();
			}
			catch (Throwable t)
			{
                Log.e(TAG, "halted due to an error", t);				
			}
		}	
		
		/*
		** Properties
		*/

		public synchronized Handler getHander()
		{
			// Waits until the operations thread has reached Looper.prepare and created the
			// handler.
			while( _handler == null )
			{
				try
				{
					wait();
				}
				catch( InterruptedException e )
				{
				}
			}
			return _handler;
		}
		
		/*
		** Attributes
		*/
		
		/** Current handler for DVR operations */
		private Handler _handler;
	}

	/*
	** Properties
	*/
	
	public static IDVRManager getDvr()
	{
        // Null when no Moxi is active.
        IDVRManager dvr = null;
        
        IMoxi moxi = Moxi.activeMoxi();
        
        if(moxi != null)
        {
            dvr = moxi.getDvr();
        }
        
        return dvr;
	}
	
	/*
	** IDVRManager Implementation
	*/
	
	@Override
	public void activateCC() {
		// An existing remote DVR is kept, including one installed through setRemoteDVR.
		if( _remoteDVR == null ) {
			_remoteDVR = new RemoteCCV1( this );
		}
	}
	
	@Override
	public void addWrite( boolean flush, Runnable write ) {
		// Posting under the manager lock orders writes from different callers; they then run
		// serially on the operations thread.
		synchronized( this ) {
			Handler handler = _dvrRunnable.getHander();
			handler.post( write );
		}
	}

	@Override
	public void operationCompleted( Runnable write ) {
		synchronized( this ) {
		}
	}
	
	public void cancelOperations(boolean wait )
	{
		// Cancel any pending runnables
		Handler handler = _dvrRunnable.getHander();
		// A null token removes every pending callback and message. An operation already running is
		// not interrupted.
		handler.removeCallbacksAndMessages( null );
	}
	
	/**
	 * Moxi activation handler for DVR-specific behaviors.
	 * 
	 * @param moxi Activated moxi
	 */
	public static void moxiActivation( IMoxi moxi ) {
		// The CC remote is activated only when the mobile DVR preference is true.
		if( MoxiSharedPreferences.getInstance().getBoolean( "mobile_dvr_supported", false ) ) {
			getInstance().activateCC();
		}
	}

	/**
	 * Return the instance of the DVRManager to use.
	 * 
	 * @return DVRManager instance
	 */
	public static IDVRManager getInstance() {
		// The first call constructs the manager, which also starts the operations thread.
		if( s_manager == null ) {
			s_manager = new DVRManager();
		}

		return s_manager;
	}
	/**
	 * Retrieve a DVR program, creating a new one if the program doesn't exist yet.
	 * 
	 * @param created If non-null, this references a boolean flag that indicates if
	 *        the program was newly created (true) or retrieved from the local DB (false)
	 * @param identity Program identity
	 * @param type Type of program
	 * @param series Series identifier
	 * @return DVR program
	 */
	@Override
	public IDVRProgram createProgramForIdentity( BooleanRef created, String identity, EProgrammingType type, String series )
	{
		synchronized( this )
		{
			// The flag reports whether the identity was found in the database. A new program is
			// not stored here.
			DVRProgram program = (DVRProgram)programForIdentity( identity );
			if( program == null )
			{
				program = new DVRProgram( this, identity, series, type );
				if( created != null ) {
					created.setValue( true );
				}
			}
			else
			{
				if( created != null ) {
					created.setValue( false );
				}
			}
			
			return program;
		}
	}

	/**
	 * Retrieve the appropriate DVR program instance to use for representation of the
	 * program in the local DVR engine domain. If a DVR program of this DVR is passed in,
	 * it is returned.
	 * 
	 * @param program Program to map to DVR engine environment
	 * @return Mapped program
	 */
	@Override
	public IProgramBase programForProgram( IProgramBase program )
	{
		// Nothing to do with nulls
		if( program == null ) {
			return null;
		}
		
		synchronized( this )
		{
			// Accept dvr programs that were created by the dvr
			if( program instanceof DVRProgram && ((DVRProgram)program).getDvr() == this ) {
				return program;
			}
			
			// Map the incoming program to a DVR program
			IProgramBase mappedProgram = null;
			if( mappedProgram == null ) {
			    BooleanRef created = new BooleanRef( false );
				IDVRProgram dvrProgram = createProgramForIdentity(
					created, 
					program.getTmsid(), 
					program.getType(), 
					program.getSeriesID() );
				// Fields are copied only into a newly created program, so values already stored
				// for an existing program are kept.
				if( created.getValue() ) {
					dvrProgram.setTitle( program.getTitle() );
					dvrProgram.setSortableTitle( program.getSortableTitle() );
                    dvrProgram.setSearchableTitle( program.getSearchableTitle() );
					dvrProgram.setDescription( program.getDescription() );
					dvrProgram.setSearchableDescription( program.getSearchableDescription() );
					dvrProgram.setEpisodeTitle( program.getEpisodeTitle() );
					dvrProgram.setSortableEpisodeTitle( program.getSortableEpisodeTitle() );
                    dvrProgram.setSearchableEpisodeTitle( program.getSearchableEpisodeTitle() );
					dvrProgram.setCastCrew( program.getCastCrew() );
					dvrProgram.setEpisodeNumber( program.getEpisodeNumber() );
					dvrProgram.setReleaseYear( program.getReleaseYear() );
					dvrProgram.setOriginalAirDate( program.getOriginalAirDate() );
					dvrProgram.setMpaaRating( program.getMpaaRating() );
					dvrProgram.setStarRating( program.getStarRating() );
					dvrProgram.setSeriesID( program.getSeriesID() );
					dvrProgram.setType( program.getType() );
				}
				
				mappedProgram = dvrProgram;
			}
			
			return mappedProgram;
		}
	}

	/**
	 * Create a new station for the DVR manager.
	 * 
	 * @param tmsid TMS id string
	 * @param channel Channel string
	 * @param name Name string
	 * @param callsign Callsign string
	 * @return Station
	 */
	@Override
	public IStationBase station( String tmsid, String channel, String name, String callsign )
	{
		synchronized( this )
		{
			// The channel must be a plain integer string; parseInt throws NumberFormatException
			// otherwise. The minor channel is always 0.
			int majorChannelNumber = Integer.parseInt( channel );
			
			IStationBase station = new DVRStation(tmsid, majorChannelNumber, 0);
			((DVRStation)station).setName(name);
			((DVRStation)station).setCallsign(callsign);
			
			return station;
		}
	}

	@Override
	public IMoxi getMoxi()
	{
		IMoxi moxi = null;
		// The active account is preferred over the pending one.
		if( MoxiAccount.activeAccount() != null )
		{
			moxi = MoxiAccount.activeAccount().getMoxiWithDVR();
		}
		else if( MoxiAccount.pendingAccount() != null )
		{
			moxi = MoxiAccount.pendingAccount().getMoxiWithDVR();
		}
		else
		{
		    Log.w(TAG, "getMoxi: returning null");
		}
		
		return moxi;
	}
	
	/**
	 * Retrieve the generic XML formatter for DVR.
	 * 
	 * @return XML formatter
	 */
	public SimpleDateFormat getXmlFormatter()
	{
		if( _xmlFormatter == null )
		{
			// Formats as year, month, day, a literal T, then hours, minutes and seconds in UTC.
			// The instance is static and shared by every caller.
			_xmlFormatter = new SimpleDateFormat( "yyyyMMdd'T'HHmmss", Locale.US );
			TimeZone tz = TimeZone.getTimeZone( "UTC" );
			_xmlFormatter.setTimeZone( tz );
		}
		
		return _xmlFormatter;
	}

	/**
	 * Retrieve the list of all current recordings from the local database.
	 * @return Recordings
	 */
	public Cursor getAllRecordingsDB()
	{
	    Cursor cursor = null;
	    
	    cursor = _sqliteManager.query( 
	    		DatabaseSelector.DatabaseDVR, 
	    		SELECT_ALL_RECORDINGS_STRING );
	    
	    return cursor;
	}

	/**
	 * Retrieve all episodes for the given series.
	 * 
	 * @param seriesIdentity Series identity
	 * @param series Series
	 * @param scheduled If true, return only episodes that start in the future
     * @return All show recordings for the series
	 */
	public List<IDVRShowRecording> getEpisodesForSeries( String seriesIdentity, IDVRSeriesRecording series, boolean scheduled )
	{
		List<IDVRShowRecording> episodes = new ArrayList<IDVRShowRecording>();
		// A null series identity yields an empty list without querying.
		if( seriesIdentity != null ) {
			Cursor cursor = null;
			String sql = "";
			if( scheduled ) {
				// Dates are stored in seconds since the epoch, so the current time is divided by
				// 1000 before comparing with start_date.
				sql = String.format( SCHEDULED_RECORDING_TEMPLATE, 
					SELECT_ALL_RECORDINGS_STRING, 
					SERIES_RECORDING_ID_KEY, 
					DatabaseUtils.sqlEscapeString( seriesIdentity ), 
					"" + System.currentTimeMillis()/1000l, 
					START_DATE_KEY );				
			}
			else {
				sql = String.format( CONDITIONED_ALL_RECORDING_TEMPLATE, 
					SELECT_ALL_RECORDINGS_STRING, 
					SERIES_RECORDING_ID_KEY, 
					DatabaseUtils.sqlEscapeString( seriesIdentity ),
					START_DATE_KEY );				
			}
			
			cursor = _sqliteManager.query( DatabaseSelector.DatabaseDVR, sql );
			
			boolean validCursor = cursor != null;
			if( validCursor ) {
				try {
					while( cursor.moveToNext() ) {
						IDVRShowRecording showRecording = new DVRShowRecording( this, cursor, series );

						// If the series has updated episodes, replace them
						if( _updateRecordings.containsKey( showRecording.getIdentity() ) ) {
							episodes.add( ( IDVRShowRecording )_updateRecordings.get( showRecording.getIdentity() ) );
						}
						else {
							episodes.add( showRecording );
						}
					}
				}
				catch( Exception e )
				{
				}
				finally {
					if( cursor != null ) {
						try {
							cursor.close();
						}
						catch( Exception e ) {}
					}
				}
			}
		}
		
		return episodes;
	}
		
	/**
	 * Retrieve the list of current recordings.
	 * 
	 * @return List of current recordings, empty list otherwise.
	 */
	public List<IDVRRecording> getAllRecordings()
	{
		List<IDVRRecording> recordings = new ArrayList<IDVRRecording>();

		// Get recordings
		Cursor cursor = null;
		cursor = _sqliteManager.query( 
			DatabaseSelector.DatabaseDVR, 
			SELECT_ALL_RECORDINGS_STRING );
		boolean validCursor = cursor != null;
		if( validCursor )
		{
			try
			{
				while( cursor.moveToNext() ) {
					// Show recordings are listed before series recordings. Each cursor is closed
					// even if building a recording throws.
					recordings.add( new DVRShowRecording( this, cursor, null ) );
				}
			}
			catch( Exception e )
			{
			}
			finally
			{
				if( cursor != null )
				{
					try
					{
						cursor.close();
					}
					catch( Exception e ) {}
				}
			}
		}

		// Get series
		cursor = _sqliteManager.query( 
			DatabaseSelector.DatabaseDVR, 
			SELECT_ALL_SERIES_STRING );
		validCursor = cursor != null;
		if( validCursor )
		{
			try
			{
				while( cursor.moveToNext() ) {
					recordings.add( new DVRSeriesRecording( this, cursor ) );
				}
			}
			catch( Exception e )
			{
			}
			finally
			{
				if( cursor != null )
				{
					try
					{
						cursor.close();
					}
					catch( Exception e ) {}
				}
			}
		}

		return recordings;
	}

	/**
	 * Retrieve the list of in-progress recordings.
	 * 
	 * @return List of in-progress recordings, empty list otherwise.
	 */
	public List<IDVRRecording> getInProgressRecordings()
	{
		List<IDVRRecording> allRecordings = getAllRecordings();
		List<IDVRRecording> inProgressRecordings = new ArrayList<IDVRRecording>();
		for( IDVRRecording recording : allRecordings )
		{
			// Series recordings are included too when their status is InProgress.
			if( recording.getShowingStatus() == DVRShowingStatus.DVRShowingStatusInProgress )
			{
				inProgressRecordings.add( recording );
			}
		}

		return inProgressRecordings;
	}

	/**
	 * Retrieve the list of updated recordings.
	 * 
	 * @return updated recordings, empty list otherwise
	 */
	public List<IDVRRecording> updatedRecordings()
	{
		// The list is a copy, so changes to it leave the pending map untouched.
		List<IDVRRecording> recordings = new ArrayList<IDVRRecording>( _updateRecordings.values() );
		return recordings;
	}

	/**
	 * Retrieve the list of root recordings.
	 * 
	 * @return Recordings or series recordings
	 */
	public List<IDVRRecording> getRootRecordings()
	{
		List<IDVRRecording> recordings = new ArrayList<IDVRRecording>();

		Cursor cursor = null;
		
		// Recordings
		String sql = String.format( ROOT_RECORDING_TEMPLATE, SELECT_ALL_RECORDINGS_STRING, SERIES_RECORDING_ID_KEY );
		cursor = _sqliteManager.query( DatabaseSelector.DatabaseDVR, sql );
		boolean validCursor = cursor != null;
		if( validCursor )
		{
			try
			{
				while( cursor.moveToNext() ) {
					recordings.add( new DVRShowRecording( this, cursor, null ) );
				}
			}
			catch( Exception e )
			{
			}
			finally
			{
				if( cursor != null )
				{
					try
					{
						cursor.close();
					}
					catch( Exception e ) {}
				}
			}
		}

		// Series
		cursor = _sqliteManager.query( 
			DatabaseSelector.DatabaseDVR, 
			SELECT_ALL_SERIES_STRING );
		validCursor = cursor != null;
		if( validCursor )
		{
			try
			{
				while( cursor.moveToNext() ) {
					recordings.add( new DVRSeriesRecording( this, cursor ) );
				}
			}
			catch( Exception e )
			{
			}
			finally
			{
				if( cursor != null )
				{
					try
					{
						cursor.close();
					}
					catch( Exception e ) {}
				}
			}
		}

		return recordings;
	}

	/**
	 * Filtering is not supported by this DVR; always returns null.
	 * 
	 * @param filter The filter instance used to filter the DVR programs.
	 * @param seriesBox Flag to indicate class of box (true -> series box)
	 * @return null
	 */
	public List<IDVRRecording> filter(IGuideFilter filter, boolean seriesBox) {
	    return null;
	}

	/**
	 * Retrieve the series that aren't complete.
	 * @return Series recording list
	 */
	public List<IDVRSeriesRecording> getActiveSeries()
	{
		List<IDVRSeriesRecording> recordings = new ArrayList<IDVRSeriesRecording>();
		
		Cursor cursor = null;
		// Locale.US keeps the %d status value in ASCII digits regardless of the device locale.
		String sql = String.format( 
			Locale.US,
			ACTIVE_SERIES_TEMPLATE, 
			SELECT_ALL_SERIES_STRING, 
			SHOW_STATUS_KEY, 
			DVRShowingStatus.DVRShowingStatusComplete.getValue() );
		cursor = _sqliteManager.query( DatabaseSelector.DatabaseDVR, sql );
		boolean validCursor = cursor != null;
		if( validCursor )
		{
		    try
		    {
    			while( cursor.moveToNext() ) {
    				recordings.add( new DVRSeriesRecording( this, cursor ) );
    			}    			
		    }
		    catch( Exception e )
		    {
		        
		    }
		    finally
		    {
		        if( cursor != null )
		        {
		            try
		            {
		                cursor.close();
		            }
		            catch( Exception e ) {}
		        }
		    }
		}
		
		return recordings;
	}
	
	/**
	 * Retrieve a list of all the series.
	 * @return Full list of series
	 */
	public List<IDVRSeriesRecording> getAllSeries() 
	{
		List<IDVRSeriesRecording> recordings = new ArrayList<IDVRSeriesRecording>();
		
		Cursor cursor = null;
		cursor = _sqliteManager.query( 
			DatabaseSelector.DatabaseDVR, 
			SELECT_ALL_SERIES_STRING );
		boolean validCursor = cursor != null;
		if( validCursor )
		{
		    try
		    {
    			while( cursor.moveToNext() ) {
    				recordings.add( new DVRSeriesRecording( this, cursor ) );
    			}    			
		    }
		    catch( Exception e )
		    {
		        
		    }
		    finally
		    {
		        if( cursor != null )
		        {
		            try
		            {
		                cursor.close();
		            }
		            catch( Exception e ) {}
		        }
		    }
		}
		
		return recordings;
	}
	
	/**
	 * Retrieve a list of all the series that aren't complete in priority order.
	 * @return List of series in priority order
	 */
	public List<IDVRSeriesRecording> getAllSeriesInPriorityOrder() 
	{
		List<IDVRSeriesRecording> recordings = new ArrayList<IDVRSeriesRecording>();
		
		Cursor cursor = null;
		String sql = String.format( 
				PRIORITY_ORDER_SERIES_TEMPLATE, 
				SELECT_ALL_SERIES_STRING, 
				SHOW_STATUS_KEY, 
				DVRShowingStatus.DVRShowingStatusComplete.getValue(),
				PRIORITY_KEY );
			cursor = _sqliteManager.query( DatabaseSelector.DatabaseDVR, sql );
		boolean validCursor = cursor != null;
		if( validCursor )
		{
		    try
		    {
    			while( cursor.moveToNext() ) {
    				recordings.add( new DVRSeriesRecording( this, cursor ) );
    			}    			
		    }
		    catch( Exception e )
		    {
		        
		    }
		    finally
		    {
		        if( cursor != null )
		        {
		            try
		            {
		                cursor.close();
		            }
		            catch( Exception e ) {}
		        }
		    }
		}
		
		return recordings;
	}

	/**
	 * Retrieve the active series recording for a program on a station.
	 * 
	 * @param program DVR program
	 * @param station Station
	 * @return Series recording, null if not found
	 */
	@Override
	public IDVRSeriesRecording activeSeriesForProgramID(
		IProgramBase program, 
		IStationBase station )
	{
		IDVRSeriesRecording series = null;
		
		if( station != null && program != null )
		{
			Cursor cursor = null;
			// seriesIDForProgramID is called without a station, so the plain series id is matched.
			// A non-episode, non-show program yields null, which sqlString turns into the literal
			// 'null'. The channel number is compared as a quoted string. Only the first matching
			// row is used.
			String sql = String.format( 
				FILTERED_ACTIVE_SERIES_TEMPLATE, 
				SELECT_ALL_SERIES_STRING, 
				ALT_SERIES_ID_KEY, 
				sqlString( seriesIDForProgramID( program, null ) ), 
				STATION_TMSID_KEY, 
				sqlString( station.getTmsidString() ), 
				STATION_CHANNEL_KEY, 
				sqlString( String.valueOf( station.getMajorChannelNumber() ) ), 
				SHOW_STATUS_KEY, 
				DVRShowingStatus.DVRShowingStatusComplete.getValue() );
			cursor = _sqliteManager.query( DatabaseSelector.DatabaseDVR, sql );
			boolean validCursor = cursor != null;
			if( validCursor )
			{
			    try
			    {
			        // Only the first matching series is returned, even if the query matches
			        // several.
			        if( cursor.moveToFirst() )
			        {
			            series = new DVRSeriesRecording( this, cursor );
			        }			        
			    }
			    catch( Exception e )
			    {
			        
			    }
			    finally
			    {
			        if( cursor != null )
			        {
			            try
			            {
			                cursor.close();
			            }
			            catch( Exception e ) {}
			        }
			    }
			}
		}
		
		return series;
	}

	/**
	 * Retrieve the series id for the given program id.
	 * 
	 * @param program Program
	 * @param station Station to make unique if provided
	 * @return series id
	 */
	public static String seriesIDForProgramID( IProgramBase program, IStationBase station )
	{
		// The program must be non-null. Only episodes and shows have a series id; other types give
		// null.
		String seriesID = null;
		
		// Return null if this isn't a good program to use
		EProgrammingType type = program.getType();
		if( !( type == EProgrammingType.PROGRAMMINGTYPE_EPISODE ||
			type == EProgrammingType.PROGRAMMINGTYPE_SHOW ) )
		{
			return seriesID;
		}
			
		if( station != null )
		{
			// With a station the id is made unique per station; for example, station "10001" and
			// series "SH1" give "10001 - SH1".
			seriesID = station.getTmsidString() + " - " + program.getSeriesID();
		}
		else
		{
			seriesID = program.getSeriesID();
		}
		
		return seriesID;
	}

	/**
	 * Retrieve the DVR program for the given program identity.
	 * @param programIdentity Program identity
	 */
	public IDVRProgram programForIdentity( String programIdentity )
	{
		IDVRProgram program = null;

		// Query DB
		String sql = String.format( PROGRAM_BY_IDENTITY_TEMPLATE, 
			SELECT_PROGRAM_STRING, 
			PROGRAM_RECORDING_ID_KEY, 
			sqlString( programIdentity ) );
		Cursor cursor = _sqliteManager.query( DatabaseSelector.DatabaseDVR, sql );
		boolean validCursor = cursor != null;
		if( validCursor )
		{
			try {
				if( cursor.moveToFirst() ) {
					// A program is returned only when exactly one row matches; zero or several
					// rows give null.
					if( cursor.getCount() == 1 ) {
						program = new DVRProgram( this, cursor );
					}
				}
			}
			catch( Exception e )
			{
			}
			finally
			{
				if( cursor != null )
				{
					try
					{
						cursor.close();
					}
					catch( Exception e ) {}
				}
			}
		}
		
		return program;
	}
	
	/**
	 * Retrieve the recording for the given recording identity. Retrieved recordings
	 * are checked against the DVR updated recordings in memory. If the recording
	 * to be retrieved is found in the DVR updated recordings, the updated recording
	 * will be returned.
	 * 
	 * @param identity Recording identity
	 * @return Recording, null if not found
	 */
	public IDVRRecording recordingForIdentity( String identity )
	{
		IDVRRecording recording = null;

		if( identity != null )
		{
			// The null check is needed because ConcurrentHashMap.get throws on a null key.
			// In-memory updates take precedence over stored rows.
			recording = _updateRecordings.get( identity );
		}

		// Query DB
		if( recording == null )
		{
			// Show recordings are searched before series recordings; the first match wins.
			Cursor cursor = null;
			cursor = _sqliteManager.query(
				DatabaseSelector.DatabaseDVR,
				SELECT_ALL_RECORDINGS_STRING,
				SHOW_RECORDING_ID_KEY + "=?",
				new String[] { identity },
				null );
			boolean validCursor = cursor != null;
			if( validCursor )
			{
				try
				{
					if( cursor.moveToFirst() ) {
						recording = new DVRShowRecording( this, cursor, null );
					}
				}
				catch( Exception e )
				{
				}
				finally
				{
					if( cursor != null )
					{
						try
						{
							cursor.close();
						}
						catch( Exception e ) {}
					}
				}
			}
		}

		// Query DB for series
		if( recording == null ) {
			Cursor cursor = null;
			cursor = _sqliteManager.query(
				DatabaseSelector.DatabaseDVR,
				SELECT_ALL_SERIES_STRING,
				SERIES_SHOW_RECORDING_ID_KEY + "=?",
				new String[] { identity },
				null );
			boolean validCursor = cursor != null;
			if( validCursor ) {
				try {
					if( cursor.moveToFirst() ) {
						recording = new DVRSeriesRecording( this, cursor );
					}
				}
				catch( Exception e )
				{
				}
				finally
				{
					if( cursor != null )
					{
						try
						{
							cursor.close();
						}
						catch( Exception e ) {}
					}
				}
			}			
		}
		
		return recording;
	}
	
	/**
	 * Retrieve the recording for the given recording identity.
	 * 
	 * @param identity Recording identity
	 * @param updated Ignored; updated recordings are always checked first
	 * @return Recording, null if not found
	 */
	public IDVRRecording recordingForIdentity( String identity, boolean updated )
	{
		IDVRRecording recording = recordingForIdentity( identity );
		
		return recording;
	}
	
	/**
	 * Retrieve the recordings for a DVR program id.
	 * 
	 * @param programID Program identity
	 * @return DVR recordings list
	 */
	public List<IDVRShowRecording> recordingsForProgramId( String programID )
	{
		List<IDVRShowRecording> recordings = new ArrayList<IDVRShowRecording>();
				
		Cursor cursor = _sqliteManager.query( 
			DatabaseSelector.DatabaseDVR, 
			SELECT_ALL_RECORDINGS_STRING, 
			PROGRAM_ID_KEY + "=?",
			new String[] { programID },
			null );

		boolean validCursor = cursor != null;
		if( validCursor )
		{
			try
			{
				while( cursor.moveToNext() ) {
					recordings.add( new DVRShowRecording( this, cursor, null ) );
				}
			}
			catch( Exception e )
			{

			}
			finally
			{
				if( cursor != null )
				{
					try
					{
						cursor.close();
					}
					catch( Exception e ) {}
				}
			}
		}
		
		return recordings;
	}

	/**
	 * Retrieve a list of DVR recordings for a program. These appear
	 * in no sort order and are dependent on the underlying DB storage
	 * implementation and search strategy.
	 * 
	 * @param program Program whose tmsid is matched
	 * @return DVR recordings list
	 */
	public List<IDVRShowRecording> recordingsForProgram( IProgramBase program )
	{
		List<IDVRShowRecording> recordings = new ArrayList<IDVRShowRecording>();

		// The program id is qualified with the DVR_Program table name. The program must be
		// non-null.
		String sql = String.format( 
			PROGRAM_INNER_RECORDINGS_TEMPLATE, 
			SELECT_ALL_RECORDINGS_STRING, 
			DVR_PROGRAM_TABLE, 
			PROGRAM_ID_KEY, 
			sqlString( program.getTmsid() ) );

		Cursor cursor = _sqliteManager.query( DatabaseSelector.DatabaseDVR, sql );
		boolean validCursor = cursor != null;
		if( validCursor )
		{
			try
			{
				while( cursor.moveToNext() ) {
					recordings.add( new DVRShowRecording( this, cursor, null ) );
				}
			}
			catch( Exception e )
			{

			}
			finally
			{
				if( cursor != null )
				{
					try
					{
						cursor.close();
					}
					catch( Exception e ) {}
				}
			}
		}

		return recordings;
	}

	/**
	 * Retrieve the show recording for a showing. A recording that isn't complete
	 * is preferred; otherwise the last matching recording is returned.
	 * 
	 * @param showing Showing
	 * @return Show recording, null if not found
	 */
	@Override
	public IDVRShowRecording recordingForShowing( IShowingBase showing )
	{
	    IDVRShowRecording recording = null;
	    if( showing instanceof IDVRShowRecording )
	    {
	        recording = (IDVRShowRecording)showing;
	    }
        else if( showing instanceof IDVRSeriesRecording )
	    {
	        // A series recording is not a single showing and never maps to a show recording.
	        recording = null;
	    }
	    else
	    {
    		// Start and end times are stored in whole seconds, so milliseconds are divided by
    		// 1000. Locale.US keeps the %d digits ASCII whatever the device locale.
    		String sql = String.format( 
    		    Locale.US,
    			SHOWING_SINGLE_RECORDING_TEMPLATE, 
    			sqlString( showing.getStation().getTmsidString() ), 
    			showing.getStation().getMajorChannelNumber(), 
    			sqlString( showing.getProgram().getTmsid() ), 
    			showing.getStartTimeInterval() / 1000l, 
    			showing.getEndTimeInterval() / 1000l );
    
    		Cursor cursor = _sqliteManager.query( DatabaseSelector.DatabaseDVR, sql );
    		boolean validCursor = cursor != null;
    		if( validCursor )
    		{
    			try
    			{
    				while( cursor.moveToNext() ) {
    					recording = new DVRShowRecording( this, cursor, null );
    					// Returning from inside the try still runs the finally block, so the
    					// cursor is closed. If every row is complete, the last one read is
    					// returned.
    					if( !recording.getShowingStatus().equals( DVRShowingStatus.DVRShowingStatusComplete ) ) {
    						return recording;
    					}
    				}
    			}
    			catch( Exception e )
    			{
    			}
    			finally
    			{
    				if( cursor != null )
    				{
    					try
    					{
    						cursor.close();
    					}
    					catch( Exception e ) {}
    				}
    			}
    		}
	    }
		
		return recording;
	}
	
	@Override
	public void addRecording( IDVRRecording recording )
	{
		// _updateRecordings is a ConcurrentHashMap, which rejects null keys, so recordings without
		// an identity are skipped. A later recording with the same identity replaces the earlier
		// one.
		if( recording != null ) {
			if( recording.getIdentity() != null ) {
				_updateRecordings.put( recording.getIdentity(), recording );
			}
		}
	}
	
	@Override
	public void addReplacementForSeries( IDVRSeriesRecording replacement, IDVRSeriesRecording series )
	{
		Log.d( TAG, "Add replacement" );
		
		// Keyed by the original series identity. The series and each of its episodes are also
		// queued so processRecordings commits them.
		_replacementSeries.put( series.getIdentity(), replacement );
		addRecording( series );
		
		Map<String, IDVRShowRecording> episodes = series.getAllEpisodes();
		for( IDVRShowRecording episode : episodes.values() )
		{
			addRecording( episode );
		}
	}
	
	/**
	 * Remove a recording from storage.
	 * 
	 * @param recording Recording to remove
	 */
	public void removeRecording( IDVRRecording recording )
	{
		// Only DVR_Show_Recording and DVR_Series_Recording rows are deleted, chosen by concrete
		// class. Other implementations are ignored, and the pending map is not touched.
		String identity = recording.getIdentity();
		
		if( recording instanceof DVRShowRecording ) {
			_sqliteManager.execSQL( 
				DatabaseSelector.DatabaseDVR, 
				DELETE_CONDITIONED_RECORDING_STRING, 
				new Object[] { identity } );
		}
		else if( recording instanceof DVRSeriesRecording ) {
			_sqliteManager.execSQL( 
					DatabaseSelector.DatabaseDVR, 
					DELETE_CONDITIONED_SERIES_STRING, 
					new Object[] { identity } );
		}
	}
	
	/**
	 * Retrieve the showing status for a given showing.
	 * 
	 * @param exemplar Showing
	 * @return Showing status and matching recording, null for a null showing
	 */
	@Override
	public Pair<DVRShowingStatus, IDVRShowRecording> statusForShowing(
		IShowingBase exemplar )
	{
		// Early out for an empty show
		if( exemplar == null ) {
			return null;
		}
		
		Cursor cursor = null;
		// Default result: None with no recording. DVR recordings report their own status.
		DVRShowingStatus status = DVRShowingStatus.DVRShowingStatusNone;
		IDVRShowRecording recording = null;
		
		if( exemplar instanceof IDVRShowRecording ) {
			recording = (IDVRShowRecording)exemplar;
			status = ((IDVRShowRecording)exemplar).getShowingStatus();
		}
		else if( exemplar instanceof IDVRSeriesRecording ) {
			recording = null;
			// A series recording reports only Scheduling or None, and never carries a show
			// recording.
			if (((IDVRSeriesRecording)exemplar).getShowingStatus() == DVRShowingStatus.DVRShowingStatusScheduling)
			{
			    status = DVRShowingStatus.DVRShowingStatusScheduling;
			}
			else
			{
			    status = DVRShowingStatus.DVRShowingStatusNone;
			}
		}
	    else if( exemplar instanceof IVODAsset )
        {
	        // VOD assets are never looked up in the DVR store.
	        recording = null;
            status = DVRShowingStatus.DVRShowingStatusNone;
        }
		else
		{
			IDVRShowRecording bestMatch = null;
    		String sql = String.format( 
    			Locale.US,
    			SHOWING_RECORDING_TEMPLATE, 
    			sqlString( exemplar.getStation().getTmsidString() ), 
    			exemplar.getStation().getMajorChannelNumber(), 
    			sqlString( exemplar.getProgram().getTmsid() ), 
    			exemplar.getStartTimeInterval() / 1000l, 
    			exemplar.getEndTimeInterval() / 1000l );
    
    		cursor = _sqliteManager.query( DatabaseSelector.DatabaseDVR, sql );
    		boolean validCursor = cursor != null;
    		if( validCursor ) {
    			try {
    				// Any row for the same station, channel, program, start and end marks the
    				// showing as Duplicate. This stays the result when no candidate passes the
    				// match below.
    				int count = cursor.getCount();
    				if( count > 0 ) {
    					status = DVRShowingStatus.DVRShowingStatusDuplicate;
    				}
    				
    				// Find matching recording
                    while( cursor.moveToNext() ) {
                        IDVRShowRecording candidate = new DVRShowRecording( this, cursor, null );
                        
                        // Candidates are checked again against the exemplar's station and exact
                        // millisecond times. The SQL match was on times truncated to whole
                        // seconds.
                        if( exemplar.getStation().isEqualToStation( candidate.getStation() ) &&
                        		candidate.getStartTimeInterval() == exemplar.getStartTimeInterval() &&
                        		candidate.getEndTimeInterval() == exemplar.getEndTimeInterval() ) {
                        	bestMatch = candidate;
                        	// A recording that is not complete is taken at once. Otherwise the
                        	// loop keeps going, and the last complete match is kept.
                        	if( !bestMatch.getShowingStatus().equals( DVRShowingStatus.DVRShowingStatusComplete ) ) {
                        		break;
                        	}
                        }
                    }
    			}
    			catch( Exception e )
    			{
    			}
    			finally {
    				if( cursor != null ) {
    					try  {
    						cursor.close();
    					}
    					catch( Exception e ) {}
    				}
    			}
    			
    			if( bestMatch != null ) {
    				if( bestMatch.getShowingStatus() == DVRShowingStatus.DVRShowingStatusComplete ) {
    					status = DVRShowingStatus.DVRShowingStatusComplete;
    				}
    				else {
    				    // onAirAt is given the current time and the matched recording's options.
    				    // -1 maps to Complete, 0 to InProgress and 1 to Future; any other value
    				    // leaves Duplicate.
    				    switch(
    				        exemplar.onAirAt(
    		    				new GregorianCalendar(), 
    		    				bestMatch.getOptions() ) )
    		    		{
    		    		    case -1:
    		    		        status = DVRShowingStatus.DVRShowingStatusComplete;
    		    		        break;
    		    		    case 0:
    		    		        status = DVRShowingStatus.DVRShowingStatusInProgress;
    		    		        break;
    		    		    case 1:
    		    		        status = DVRShowingStatus.DVRShowingStatusFuture;
    		    		        break;
    		    		    default: break;
    		    		}   
    				}
    				
    				recording = bestMatch;
    			}
    		}
		}
		
		return new Pair<DVRShowingStatus, IDVRShowRecording>( status, recording );
	}

	/**
	 * Retrieve the series recording for a showing. A show recording's own series is
	 * used if available; otherwise the active series for the program and station.
	 * 
	 * @param exemplar Showing
	 * @return Series recording
	 */
	@Override
	public IDVRSeriesRecording seriesForShowing( IShowingBase exemplar )
	{
		IDVRSeriesRecording series = null;
		
		// A series recording yields null. A show recording's own series is preferred, then its
		// stored series identity, then the active series for its program and station.
		if( !( exemplar instanceof IDVRSeriesRecording ) ) {
			if( exemplar instanceof IDVRShowRecording ) {
				series = ((IDVRShowRecording)exemplar).getSeriesRecording();
				if( series == null )
				{
					String seriesIdentity = ((IDVRShowRecording)exemplar).getSeriesIdentity();
			
					if( seriesIdentity != null )
					{
						// The identity is expected to resolve to a series; a show recording with
						// that identity would fail this cast.
						series = (IDVRSeriesRecording)recordingForIdentity( seriesIdentity );
					}
				}
			}
			
			if( series == null ) {
				series = activeSeriesForProgramID( exemplar.getProgram(), exemplar.getStation() );
			}
		}
		
		return series;
	}
	
    /**
     * Replace a stored recording with the state of its replacement.
     * 
     * @param original Recording to update
     * @param replacement Recording providing the new state
     */
    public void replace( IDVRRecording original, IDVRRecording replacement ) {
    	// The stored row is deleted before the state is copied and written back. The replacement's
    	// pending entry is then dropped so processRecordings does not commit it as a separate
    	// recording.
    	removeRecording( original );
    	original.updateFrom( replacement );
    	commitRecording( original );
		_updateRecordings.remove( replacement.getIdentity() );
    }

	/**
	 * Deactivated DVR.
	 */
	@Override
	public void deactivate() {
		cancelOperations( true );
	}

	/**
	 * Initiate/cancel full reload of DVR.
	 * 
	 * @param fullReload Full reload state
	 */
	@Override
	public void setFullReload( boolean fullReload ) {
		// Acts only on a change of state, so repeated calls with true mark the rows only once.
		if( _fullReload != fullReload ) {
			_fullReload = fullReload;
			if( _fullReload ) {
				// Starting a full reload marks every stored show and series row as Deleted. A row
				// not rewritten before processRecordings runs is removed there.
				_sqliteManager.execSQL( 
					DatabaseSelector.DatabaseDVR, 
					UPDATE_RECORDINGS_STATUS_STRING, 
					new Object[] { DVRShowingStatus.DVRShowingStatusDeleted.getValue() } );
				_sqliteManager.execSQL(
					DatabaseSelector.DatabaseDVR,
					UPDATE_SERIES_STATUS_STRING, 
					new Object[] { DVRShowingStatus.DVRShowingStatusDeleted.getValue() } );
			}
		}
	}
	
	/**
	 * check if DVR will make room when scheduling/updating
	 * 
	 * @return true if make room on
	 */
	public boolean getMakeRoom()
	{
		boolean makeRoomOn  = false;
		String mr = MoxiSharedPreferences.getInstance().getString(
				"dvr_makes_space",
				"0");
		// Only the stored value "1" enables make-room; any other value, including the default "0",
		// disables it.
		makeRoomOn = mr.equals("1");
		return makeRoomOn;
	}

	/**
	 * check if we're using defaults
	 * 
	 * @return boolean says we're using defaults
	 */
	public boolean getUsesDefaults()
	{
		boolean usesDefaults = false;
		String ud = MoxiSharedPreferences.getInstance().getString(
				"dvr_uses_defaults", "0");
		// Only the stored value "1" counts as using defaults.
		usesDefaults = ud.equals("1");
		return usesDefaults;
	}

	/**
	 * Schedule a recording on the remote DVR and track it as updated.
	 * 
	 * @param recording Recording
	 * @param makeRoom Make room flag
	 * 
	 * @return True if the schedule was accepted, false otherwise
	 */
	public boolean record( IDVRRecording recording, boolean makeRoom)
	{
		boolean result = false;
		
		if( _remoteDVR != null )
		{
			// The recording is queued before it is sent, so it is tracked whatever the remote
			// returns. Without a remote DVR nothing is queued and false is returned.
			addRecording( recording );
			IDVRScheduleAction action = new DVRScheduleAction( recording );
			action.setMakeRoom( makeRoom );
			result = _remoteDVR.schedule( action );
		}

		return result;
	}

	/**
	 * Schedule a non-series recording on the remote DVR.
	 * 
	 * @param showing Showing
	 * @param makeRoom Make room flag
	 * @param options Recording options
	 * @return True if the schedule was accepted, false otherwise
	 */
	public boolean recordShow( IShowingBase showing, boolean makeRoom, final IDVRRecordingOptions options ) {
		return record( DVRShowRecording.showRecordingForShowing( showing, null, options, this ), makeRoom );
	}

	/**
	 * Schedule a series recording on the remote DVR.
	 * 
	 * @param showing Showing
	 * @param makeRoom Make room flag
	 * @param options Series options
	 * @return True if the schedule was accepted, false otherwise
	 */
	public boolean recordSeries( IShowingBase showing, boolean makeRoom, final IDVRSeriesOptions options ) {
		return record( DVRSeriesRecording.seriesRecordingForShowing( showing, null, options, this ), makeRoom );
	}

	/**
	 * Update the options of a recording and send the update to the remote DVR.
	 * 
	 * @param recording Recording
	 * @param options Recording options
	 * @param makeRoom Make room flag
	 * @return true if the update is accepted
	 */
	public boolean update( IDVRRecording recording, IDVRRecordingOptions options, boolean makeRoom )
	{
		boolean result = false;
		if( _remoteDVR != null )
		{
			addRecording( recording );
			// Options are set before the update action is built from the recording.
			recording.setOptions( options, true );
			IDVRUpdateAction action = new DVRUpdateAction( recording );
			action.setMakeRoom( makeRoom );
			result = _remoteDVR.schedule( action );
		}

		return result;
	}
	
	/**
	 * Update the options of a recording and send the update to the remote DVR
	 * as part of an action group.
	 * 
	 * @param recording Recording
	 * @param options Recording options
	 * @param makeRoom Make room flag
	 * @param group Action group
	 * @return true if the update is accepted
	 */
	public boolean update( IDVRRecording recording, IDVRRecordingOptions options, boolean makeRoom, String group )
	{
		boolean result = false;
		if( _remoteDVR != null )
		{
			addRecording( recording );
			recording.setOptions( options, true );
			IDVRUpdateAction action = new DVRUpdateAction( recording );
			action.setActionGroup( group );
			action.setMakeRoom( makeRoom );
			result = _remoteDVR.schedule( action );
		}

		return result;
	}

	/**
	 * Simple scheduling action passthrough. 
	 * 
	 * @param action Action
	 * @return True if the action was submitted
	 */
	@Override
	public boolean schedule( IDVRScheduleAction action ) {
		boolean scheduled = false;
		
		if( _remoteDVR != null ) {
			scheduled = _remoteDVR.schedule( action );
		}
		
		return scheduled;
	}
	
	/**
	 * Request the DVR for new recordings.
	 * 
	 * @param front Passed on to the remote DVR request
	 */
	@Override
	public void requestRecordings(boolean front)
	{
		if( _remoteDVR != null )
		{
			// Requests recordings with false as the first argument and passes the caller's front
			// flag through.
			_remoteDVR.getRecordings( false, front );
		}
	}

	/**
	 * Delete a recording on the remote DVR.
	 * 
	 * @param recording Recording
	 * @return True if the request was sent, false otherwise
	 */
	@Override
	public boolean deleteRecording( IDVRRecording recording )
	{
		boolean result = false;

		if( _remoteDVR != null )
		{
			addRecording( recording );
			result = _remoteDVR.deleteRecording( recording );
		}

		return result;
	}

	/**
	 * Delete a list of recordings.
	 * 
	 * @param recordings List of recordings to delete
	 * @return True if the action was sent, false otherwise
	 */
	public boolean deleteRecordings( List<IDVRRecording> recordings ) {
		boolean result = false;
		if( _remoteDVR != null ) {
			result = _remoteDVR.deleteRecordings( recordings );
		}

		return result;
	}
	
	/**
	 * Cancel a recording.
	 * 
	 * @param recording Recording to cancel
	 * @return True if the action was sent, false otherwise
	 */
	@Override
	public boolean cancelRecording( IDVRRecording recording ) {
		boolean result = false;
		if( _remoteDVR != null ) {
			addRecording( recording );
			result = _remoteDVR.cancelRecording( recording );
		}
		
		return result;
	}
	
	/**
	 * Cancel a list of recordings.
	 * 
	 * @param recordings List of recordings to cancel
	 * @return True if the action was sent, false otherwise
	 */
	public boolean cancelRecordings( List<IDVRRecording> recordings ) {
		boolean result = false;
		if( _remoteDVR != null ) {
			result = _remoteDVR.cancelRecordings( recordings );
		}

		return result;	
	}

	/**
	 * Stop a recording in progress.
	 * 
	 * @param recording Recording to stop
	 * @return True if the action was sent, false otherwise
	 */
	@Override
	public boolean stopRecording( IDVRRecording recording )
	{
		boolean result = false;

		if( _remoteDVR != null )
		{
			result = _remoteDVR.stopRecording( recording );
		}

		return result;
	}

	/**
	 * Stop recordings in progress.
	 * 
	 * @param recordings List of recordings to stop
	 * @return True if the action was sent, false otherwise
	 */
	public boolean stopRecordings( List<IDVRRecording> recordings ) {
		boolean result = false;
		if( _remoteDVR != null ) {
			result = _remoteDVR.stopRecordings( recordings );
		}

		return result;
	}

	/**
	 * Request the recordings from the remote DVR.
	 */
	public void refresh() {
		if( _remoteDVR != null ) {
			// refresh always passes front as true. The refreshing notice is sent only when this
			// manager is the active Moxi's DVR.
			_remoteDVR.getRecordings( false, true );
			if( Moxi.activeMoxi() != null ) {
				if( Moxi.activeMoxi().getDvr() == this ) {
					BaseApplication.sendNotification( new Intent( DVR_REFRESHING_ACTION ) );
				}
			}
		}
	}	

	/**
	 * Whether the DVR has been requested for recordings.
	 * 
	 * @return True if a request was made that is pending a response
	 */
	public boolean hasRecordingsRequest() {
		if( _remoteDVR != null ) {
			return _remoteDVR.hasRecordingsRequest();
		}
		
		return false;
	}
	
	/**
	 * Whether the DVR has been requested for scheduling.
	 * 
	 * @return True if the DVR has a scheduling request, false otherwise
	 */
	public boolean hasSchedulingRequest() {
		if( _remoteDVR != null ) {
			return _remoteDVR.hasSchedulingRequest();
		}
		
		return false;
	}
	
	/**
	 * Convert tmsids to stations of missing stations exist for the DVR
	 * 
	 * @return True if new stations were mapped, false otherwise
	 */
	private boolean mapStations() {
		boolean mapped = false;

		return mapped;
	}

	@Override
	public IDVRAction.EDVRAction actionForShowing( IShowingBase showing )
	{
		IDVRAction.EDVRAction action = IDVRAction.EDVRAction.DVR_ACTION_NONE;

		if( getMoxi() != null ) {
			// Queued outgoing messages are scanned in queue order. The first DVR action that is
			// not NONE for the showing wins.
			for( IOutgoingMessage message : getMoxi().getAccount().getMoxiWithDVR().getMessageQueue().getQueue() ) {
				if( message instanceof IRCCOutgoingMessage ) {
					IRCCOutgoingMessage rccMessage = (IRCCOutgoingMessage)message;
					if( rccMessage.getAction() instanceof IDVRAction ) {
						action = ((IDVRAction)rccMessage.getAction()).getActionForShowing( showing );
						if( action != IDVRAction.EDVRAction.DVR_ACTION_NONE ) {
							break;
						}
					}
				}
			}
		}
		
		return action;
	}

	@Override
	public List<IDVRAction.EDVRAction> actionsForShowing( IShowingBase showing )
	{
		List<IDVRAction.EDVRAction> actions = new ArrayList<IDVRAction.EDVRAction>();
		if( getMoxi() != null )
		{
			// Every DVR action in the queue that is not NONE is collected, in queue order.
			for( IOutgoingMessage message : getMoxi().getAccount().getMoxiWithDVR().getMessageQueue().getQueue() ) {
				if( message instanceof IRCCOutgoingMessage ) {
					IRCCOutgoingMessage rccMessage = (IRCCOutgoingMessage)message;
					if( rccMessage.getAction() instanceof IDVRAction )
					{
						IDVRAction.EDVRAction action = ((IDVRAction)rccMessage.getAction()).getActionForShowing( showing );
						if( action != IDVRAction.EDVRAction.DVR_ACTION_NONE ) {
							actions.add( action );
						}
					}
				}
			}
		}

		return actions;
	}

	@Override
	public void processRecordings()
	{
		Log.i( TAG, "Processing recordings" );
		long start = System.currentTimeMillis();
		
		synchronized ( this )
		{
			// Process replacement series
			for( String identity : _replacementSeries.keySet() ) {
				// Replacements are applied before the pending map is committed. replace() removes
				// each replacement's own entry from _updateRecordings, so the commit loop below
				// does not store it as a separate row.
				IDVRSeriesRecording series = (IDVRSeriesRecording)recordingForIdentity( identity );
				IDVRSeriesRecording replacement = _replacementSeries.get( identity );
				if( LogManager.isDebug() )
				{
					Log.d( TAG, "Series replacement:" + series.getIdentity() + " with " + replacement.getIdentity() );
				}
				
				replace( series, replacement );
			}
			
			_replacementSeries.clear();
			
			// Update the recordings in the database
			_sqliteManager.beginTransaction( DatabaseSelector.DatabaseDVR );
			// Every pending recording is written in one DVR transaction. The success mark is
			// reached only if every commit returns normally.
			try
			{
				for( IDVRRecording recording : _updateRecordings.values() )
				{
				    commitRecording(recording);
				}
				
				_sqliteManager.setTransactionSuccessful(DatabaseSelector.DatabaseDVR);
			}
			finally
			{
				_sqliteManager.endTransaction( DatabaseSelector.DatabaseDVR );
				Log.d(TAG, "processRecordings endTransaction");
			}
			
			// The pending map is cleared only after the transaction block has finished. If a
			// commit throws, the exception leaves this method and the pending recordings stay in
			// the map.
			_updateRecordings.clear();
		}
		
		// Delete any recordings marked as deleted
        _sqliteManager.execSQL( DatabaseSelector.DatabaseDVR, DELETE_CONDITIONED_SERIES_BY_STATUS_STRING, new Object[] { DVRShowingStatus.DVRShowingStatusDeleted.getValue() } );
        // Rows still carrying the Deleted update status are removed here. With a full reload, this
        // is every row that was not rewritten since setFullReload(true).
        _sqliteManager.execSQL( DatabaseSelector.DatabaseDVR, DELETE_CONDITIONED_RECORDING_BY_STATUS_STRING, new Object[] { DVRShowingStatus.DVRShowingStatusDeleted.getValue() } );
			
		// Verify the priorities
		validateSeriesPriorities();
		
		// Flag recordings as present
		_hasRecordings = true;

		// Map station references
		mapStations();

		// The orphan cleanup runs after the deletes above, because orphans are judged by the
		// absence of recordings and showings.
		refreshContent();
		
		// Remove orphaned showings, programs and stations
		cleanUpDatabase();

		// Notify of update
		if( LogManager.isDebug() )
		{
			// Milliseconds are logged as seconds; for example, 1500 ms is logged as 1.5.
			double elapsed = (double)(System.currentTimeMillis() - start);
			Log.d( TAG, "total time to process recordings: " + ( elapsed / 1000.0 ) );
		}
		
        BaseApplication.sendNotification( new Intent( DVR_UPDATE_ACTION ) );
		BaseApplication.sendNotification( new Intent( DVR_REFRESH_ACTION ) );
		
		// The field is reset directly instead of through setFullReload(false). This only clears
		// the flag and does not touch the stored statuses.
		_fullReload = false;
	}
	
	/**
	 * Internal signal to refresh content.
	 */
	private void refreshContent() {
	}
	
	/**
	 * Cleanup the database references. when the sqlite database deletes the series and recordings
	 * the show will still exist so it must be deleted seperately.
	 */
	private void cleanUpDatabase() 
	{
		Log.d( TAG, "Cleaning up Database" );
		
	    // A showing is removed only when neither a show recording nor a series recording
	    // references it, which is what the INTERSECT of the two outer joins expresses.
	    String sql = DELETE_PARENTLESS_SHOWING_TEMPLATE;
	    _sqliteManager.execSQL(DatabaseSelector.DatabaseDVR, sql, new Object[]{});
	    
	    // Programs and stations are judged orphaned by having no showing, so they must be cleaned
	    // after the showings.
	    sql = DELETE_PARENTLESS_PROGRAM_TEMPLATE;
	    _sqliteManager.execSQL(DatabaseSelector.DatabaseDVR, sql, new Object[]{});
	    
	    sql = DELETE_PARENTLESS_STATION_TEMPLATE;
	    _sqliteManager.execSQL(DatabaseSelector.DatabaseDVR, sql, new Object[]{});
	}
	
	private void commitRecording(IDVRRecording recording)
	{
        // commitUpdate runs for every recording, but only recordings that are not invalid are
        // upserted.
        recording.commitUpdate();
        
		// Only store valid recordings
		if( !recording.isInvalid() )
		{
		    recording.upsertDB(_sqliteManager);
		}
	}
	
	/**
	 * Verify the series priority order. Series in the DVR database should have
	 * unique priority numbers. If this is not the case, renumber the priorities
	 * so that they are unique.
	 */
	private void validateSeriesPriorities()
	{
		// getAllSeriesInPriorityOrder returns non-complete series in ascending priority, so any
		// duplicate shows up as two neighbours with equal values.
		int max = -1;
		boolean needsCorrection = false;
		List<IDVRSeriesRecording> allSeries = getAllSeriesInPriorityOrder();
		for( IDVRSeriesRecording series : allSeries )
		{
			if( max == series.getSeriesOptions().getPriority().getValue() )
			{
				needsCorrection = true;
				break;
			}
			
			max = series.getSeriesOptions().getPriority().getValue();
		}
		
		if( needsCorrection )
		{
			// Renumbering starts at 0 and covers every listed series, not only the duplicates.
			// Each run of equal priorities is ordered by SeriesComparator and then numbered
			// consecutively. Example: priorities 2, 5, 5, 7 become 0, then 1 and 2 in comparator
			// order, then 3.
			int current = 0;
			max = -1;
			List<IDVRSeriesRecording> corrected = new ArrayList<>();
			for( IDVRSeriesRecording allSeriesIt : allSeries )
			{
				if( max < 0 ) 
				{
					max = allSeriesIt.getSeriesOptions().getPriority().getValue();
					corrected.add( allSeriesIt );
				}
				else if( allSeriesIt.getSeriesOptions().getPriority().getValue() == max ) 
				{
					corrected.add( allSeriesIt );
				}
				else
				{
					// A different priority closes the current run, which is numbered before a new
					// run starts with this series.
					if( corrected.size() > 0 ) 
					{
						Collections.sort( corrected, DVRSeriesRecording.SeriesComparator );
						for( IDVRSeriesRecording seriesIt : corrected ) 
						{
							seriesIt.getSeriesOptions().setPriority( DVRSeriesPriorityOption.fromInt( current ) );
							++current;
						}
					}
					
					// Reset for another sort
					corrected.clear();
					max = allSeriesIt.getSeriesOptions().getPriority().getValue();
					corrected.add( allSeriesIt );
				}
			}

			// Last sort
			Collections.sort( corrected, DVRSeriesRecording.SeriesComparator );
			// The final run has no following value to close it, so it is numbered here after the
			// loop.
			for( IDVRSeriesRecording seriesIt : corrected ) 
			{
				seriesIt.getSeriesOptions().setPriority( DVRSeriesPriorityOption.fromInt( current ) );
				++current;
			}
			
			// Every renumbered series is written to the archive, not only the last run.
			Log.w( TAG, "got duplicated series priority, refresh dvr" );
			refresh();
			writeToArchive( allSeries );
		}
	}

	/**
	 * Set the priorities for the current series' set. The difference between the
	 * original and the new order is broken down into single moves; for each mismatch
	 * either the current series is pushed back to its new position or the expected
	 * series is pulled forward, whichever puts more series in place. Each move is
	 * sent to the remote DVR as a priority action in a common action group.
	 * 
	 * @param originalOrder The original series order
	 * @param newOrder New series order
	 */
	@Override
	public synchronized void setSeriesPriorities( List<IDVRSeriesRecording> originalOrder, List<IDVRSeriesRecording> newOrder )
	{
		// Without a remote DVR the whole call does nothing, and the local store is not written
		// either. Arrays.equals compares element by element with equals(), so the same series in
		// the same order means nothing changes.
		if( _remoteDVR != null ) {
			// Spot check to see if anything changed
			if( !Arrays.equals( newOrder.toArray(), originalOrder.toArray() ) ) {
				// Copy the lists for insertion/removal
				List<IDVRSeriesRecording> startingOrder = new ArrayList<IDVRSeriesRecording>( originalOrder );
				// Series left out of newOrder are appended in their original relative order. This
				// keeps completeOrder at least as long as startingOrder, so get(i) stays in range.
				List<IDVRSeriesRecording> completeOrder = new ArrayList<IDVRSeriesRecording>( newOrder );
				
				// The new order may be a subset of the full order; add the missing
				// series to the back of the list.
				for( IDVRSeriesRecording series : startingOrder ) {
					if( !completeOrder.contains( series ) ) {
						completeOrder.add( series );
					}
				}

				// Keys = priority, values = the series objects that need to be updated
				SparseArray<IDVRSeriesRecording> orderedPriorities = new SparseArray<IDVRSeriesRecording>();
				
				// Index, used to send priority requests
				List<Integer> orderedPriorityIndices = new ArrayList<Integer>();

				// Walk the working copy one index at a time. Wherever it differs from the complete
				// order, choose one move, apply it to the working copy, and look at the same index
				// again. The loop ends once the working copy matches the complete order at every
				// index.
				for( int i = 0; i < startingOrder.size(); ++i ) {
					
					// If the current object in the starting array and the new array are different
					// then this segments need to be updated at the appropriate index.
					IDVRSeriesRecording series = startingOrder.get( i );
					IDVRSeriesRecording newSeries = completeOrder.get( i );
					// Equality here uses equals(), while the scoring loops compare by identity
					// (==).
					if( !series.equals( newSeries ) ) {
						int startingSegmentCount = 0;
						int targetSegmentCount = 0;
						
						// Push the current series back to its new position
						List<IDVRSeriesRecording> target = new ArrayList<IDVRSeriesRecording>( startingOrder );
						// First candidate pushes the series now at i to the index it has in the
						// complete order. It scores the positions from i up to, but not including,
						// that index that then match by identity.
						int targetIndex = completeOrder.indexOf( series );
						targetSegmentCount = 0;
						ListExtensions.<IDVRSeriesRecording>moveObjectAtIndex( target, i, targetIndex );
						
						// Count the series that end up in place
						for( int k = i; k < targetIndex; ++k )
						{
							IDVRSeriesRecording startingOne = target.get( k );
							IDVRSeriesRecording targetOne = completeOrder.get( k );
							if( startingOne == targetOne )
							{
								targetSegmentCount++;
							}
						}
						
						// Pull the expected series forward to the current position
						List<IDVRSeriesRecording> starting = new ArrayList<IDVRSeriesRecording>( startingOrder );
						// Second candidate pulls the series expected at i forward from its current
						// index. The score starts at 1 for that series, plus matches found
						// strictly between i and its old index.
						int startingIndex = startingOrder.indexOf( newSeries );

						startingSegmentCount = 1;
						ListExtensions.<IDVRSeriesRecording>moveObjectAtIndex( starting, startingIndex, i );
						
						// Count the series that end up in place
						for( int k = i+1; k < startingIndex; ++k )
						{
							IDVRSeriesRecording startingOne = starting.get( k );
							IDVRSeriesRecording targetOne = completeOrder.get( k );
							if( startingOne == targetOne )
							{
								startingSegmentCount++;
							}
						}
						
						// Use the move that puts more series in place
						if( targetSegmentCount > startingSegmentCount )
						{
							// Pushing wins only with a strictly higher score, so on a tie the
							// series is pulled forward. The index recorded is where the moved
							// series lands.
							orderedPriorities.put( targetIndex, series );
							orderedPriorityIndices.add( targetIndex );
							
							startingOrder = target;
						}
						else
						{
							orderedPriorities.put( i, newSeries );
							orderedPriorityIndices.add( i );
							
							startingOrder = starting;
						}
							
						// Retry this segment
						--i;
					}
				}
				
				// Submit the action for each of the changes
				String action_group = String.valueOf( GregorianCalendar.getInstance().getTimeInMillis() );
				// All priority actions from one call share a group name built from the current
				// time in milliseconds, so they go out as one set. The make-room flag is read from
				// preferences once per action.
				List<DVRPriorityAction> actions = new ArrayList<>( orderedPriorityIndices.size());
				for( int idx : orderedPriorityIndices )
				{
					IDVRSeriesRecording seriesRecording = orderedPriorities.get( idx );
					DVRPriorityAction action = new DVRPriorityAction( idx, seriesRecording, originalOrder );
					action.setActionGroup( action_group );
					action.setMakeRoom( getMakeRoom() );
					actions.add( action );
				}
				
				// Write to the local db before scheduling
				writeToArchive( originalOrder );
				
				// The local archive is written from originalOrder before any action is sent. Each
				// action also gets originalOrder rather than the working copy.
				for( DVRPriorityAction action : actions )
				{
					_remoteDVR.schedule( action );
				}
			}
		}
	}

	/**
	 * Set the active remote DVR peer.
	 * 
	 * @param dvr Remote DVR interface
	 */
	public void setRemoteDVR( IRemoteDVR dvr )
	{
		_remoteDVR = dvr;
	}

	/**
	 * Retrieve the current remote DVR.
	 * 
	 * @return Remote DVR
	 */
	public IRemoteDVR getRemoteDVR()
	{
		return _remoteDVR;
	}

	/**
	 * Check if DVR has recordings.
	 * 
	 * @return True if the DVR has recordings, false otherwise
	 */
	public boolean hasRecordings()
	{
		return _hasRecordings;
	}
	
	/**
	 * Set the state of DVR recordings.
	 * 
	 * @param hasRecordings Set the state of the DVR in regards to recordings
	 */
	public void setHasRecordings( boolean hasRecordings )
	{
		_hasRecordings = hasRecordings;
	}

	/**
	 * Check if DVR is to go through full reset.
	 * 
	 * @return Reset state
	 */
	public boolean isFullReload() {
		return _fullReload;
	}

	/**
	 * Retrieve a set of streamable recordings.
	 * 
	 * @return null
	 */
	@Override
	public Set<IDVRRecording> getStreamableRecordings() {
		return null;
	}

	@Override
	public void writeToArchive( List<? extends IDVRRecording> recordings ) {
		ISQLiteManager sqliteManager = SQLiteManagerFactory.getSQLiteManager();
		
		// A null list does nothing. Unlike commitRecording, no isInvalid check is made here, and
		// all rows go in one transaction.
		if( recordings != null ) {
			sqliteManager.beginTransaction( DatabaseSelector.DatabaseDVR );
			try {
				for( IDVRRecording recording : recordings ) {
					recording.commitUpdate();
					recording.upsertDB( sqliteManager );
				}
				
				sqliteManager.setTransactionSuccessful(DatabaseSelector.DatabaseDVR);
			}
			finally {
				sqliteManager.endTransaction( DatabaseSelector.DatabaseDVR );
			}
		}
	}
	
	@Override
	public void toggleRecordingStreamability( IDVRRecording recording ) {
	}
	
	/**
	 * Quote a value for use as an SQL string literal; null becomes 'null'.
	 */
	private static String sqlString( String value ) {
		// sqlEscapeString doubles single quotes and wraps the value in quotes; for example, O'Hara
		// becomes 'O''Hara'. A null value becomes the text 'null', not SQL NULL.
		return DatabaseUtils.sqlEscapeString( String.valueOf( value ) );
	}
	
	/*
	** Constants
	*/

	private static final String SELECT_ALL_RECORDINGS_STRING = "SELECT recording_id AS _id,DVR_Show_Recording.recording_id AS DShowRec_recording_id, DVR_Show_Recording.showing_id AS DShowRec_showing_id, DVR_Show_Recording.status AS DShowRec_status, DVR_Show_Recording.update_status AS DShowRec_update_status, DVR_Show_Recording.start_offset AS DShowRec_start_offset, DVR_Show_Recording.end_offset AS DShowRec_end_offset, DVR_Show_Recording.keep AS DShowRec_keep, DVR_Show_Recording.series_recording_id AS DShowRec_series_recording_id, DVR_Showing.showing_id AS DShowing_showing_id, DVR_Showing.start_date AS DShowing_start_date, DVR_Showing.end_date AS DShowing_end_date, DVR_Showing.station_id AS DShowing_station_id, DVR_Showing.program_id AS DShowing_program_id, DVR_Showing.tv_rating AS DShowing_tv_rating, DVR_Showing.premiere AS DShowing_premiere, DVR_Showing.repeat AS DShowing_repeat, DVR_Showing.live AS DShowing_live, DVR_Showing.flags AS DShowing_flags, DVR_Showing.advisory AS DShowing_advisory, DVR_Program.program_id AS program_id, DVR_Program.title AS DProgram_title, DVR_Program.episode_title AS DProgram_episode_title, DVR_Program.description AS DProgram_description, DVR_Program.episode_number AS DProgram_episode_number, DVR_Program.star_rating AS DProgram_star_rating, DVR_Program.mpaa_rating AS DProgram_mpaa_rating, DVR_Program.release_year AS DProgram_release_year, DVR_Program.original_air_date AS DProgram_original_air_date, DVR_Program.alt_series_id AS DProgram_alt_series_id, DVR_Program.type AS DProgram_type, DVR_Station.station_id AS DStation_station_id, DVR_Station.tmsid AS DStation_tmsid, DVR_Station.major_channel_number AS DStation_major_channel_number, DVR_Station.name AS DStation_name, DVR_Station.callsign AS DStation_callsign, maj_attr.blocked as attr_blocked, maj_attr.tunable as attr_tunable, attr.streamable AS attr_streamable, attr.subscribed AS attr_subscribed, attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete FROM DVR_Show_Recording INNER JOIN DVR_Showing USING (showing_id) INNER JOIN DVR_Program USING (program_id) INNER JOIN DVR_Station USING (station_id) LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON DVR_Station.tmsid = maj_attr.station_id AND DVR_Station.major_channel_number = maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON DVR_Station.tmsid = attr.station_id";

	/**
	 * Both SELECT strings use inner joins on showing, program and station, so a recording missing
	 * any of those rows is not returned. The attribute tables come from the attached LocalDB
	 * through outer joins, so a station without attributes still appears with null attribute
	 * columns.
	 */
	private static final String SELECT_ALL_SERIES_STRING = "SELECT DVR_Series_Recording.series_recording_id AS DShowRec_series_recording_id, DVR_Series_Recording.showing_id AS DShowRec_showing_id, DVR_Series_Recording.status AS DShowRec_status, DVR_Series_Recording.update_status AS DShowRec_update_status, DVR_Series_Recording.start_offset AS DShowRec_start_offset, DVR_Series_Recording.end_offset AS DShowRec_end_offset, DVR_Series_Recording.keep AS DShowRec_keep, DVR_Series_Recording.repeats AS DShowRec_repeats, DVR_Series_Recording.timeslot_start AS DShowRec_timeslot_start, DVR_Series_Recording.timeslot_end AS DShowRec_timeslot_end, DVR_Series_Recording.priority AS DShowRec_priority, DVR_Series_Recording.limit_key AS DShowRec_limit_key, DVR_Series_Recording.days AS DShowRec_days, DVR_Showing.showing_id AS DShowing_showing_id, DVR_Showing.start_date AS DShowing_start_date, DVR_Showing.end_date AS DShowing_end_date, DVR_Showing.station_id AS DShowing_station_id, DVR_Showing.program_id AS DShowing_program_id, DVR_Showing.tv_rating AS DShowing_tv_rating, DVR_Showing.premiere AS DShowing_premiere, DVR_Showing.repeat AS DShowing_repeat, DVR_Showing.live AS DShowing_live, DVR_Showing.flags AS DShowing_flags, DVR_Showing.advisory AS DShowing_advisory, DVR_Program.program_id AS program_id, DVR_Program.title AS DProgram_title, DVR_Program.episode_title AS DProgram_episode_title, DVR_Program.description AS DProgram_description, DVR_Program.episode_number AS DProgram_episode_number, DVR_Program.star_rating AS DProgram_star_rating, DVR_Program.mpaa_rating AS DProgram_mpaa_rating, DVR_Program.release_year AS DProgram_release_year, DVR_Program.original_air_date AS DProgram_original_air_date, DVR_Program.alt_series_id AS DProgram_alt_series_id, DVR_Program.type AS DProgram_type, DVR_Station.station_id AS DStation_station_id, DVR_Station.tmsid AS DStation_tmsid, DVR_Station.major_channel_number AS DStation_major_channel_number, DVR_Station.name AS DStation_name, DVR_Station.callsign AS DStation_callsign, maj_attr.blocked as attr_blocked, maj_attr.tunable as attr_tunable, attr.streamable AS attr_streamable, attr.subscribed AS attr_subscribed, attr.stream_url AS attr_stream_url, attr.platforms AS attr_platforms, attr.stream_wan_live AS attr_stream_wan_live, attr.stream_wan_dvr_inprogress AS attr_stream_wan_dvr_inprogress, attr.stream_wan_dvr_complete AS attr_stream_wan_dvr_complete FROM DVR_Series_Recording INNER JOIN DVR_Showing USING (showing_id) INNER JOIN DVR_Program USING (program_id) INNER JOIN DVR_Station USING (station_id) LEFT OUTER JOIN LocalDB.station_major_attribute maj_attr ON DVR_Station.tmsid = maj_attr.station_id AND DVR_Station.major_channel_number = maj_attr.major_channel LEFT OUTER JOIN LocalDB.station_attribute attr ON DVR_Station.tmsid = attr.station_id";

	private static final String SELECT_PROGRAM_STRING = "SELECT DVR_Program.program_id AS program_id, DVR_Program.title AS DProgram_title, DVR_Program.episode_title AS DProgram_episode_title, DVR_Program.description AS DProgram_description, DVR_Program.episode_number AS DProgram_episode_number, DVR_Program.star_rating AS DProgram_star_rating, DVR_Program.mpaa_rating AS DProgram_mpaa_rating, DVR_Program.release_year AS DProgram_release_year, DVR_Program.original_air_date AS DProgram_original_air_date, DVR_Program.alt_series_id AS DProgram_alt_series_id, DVR_Program.type AS DProgram_type FROM DVR_Program";

	/**
	 * The start_date bound is filled with the current epoch time in seconds.
	 */
	private static final String SCHEDULED_RECORDING_TEMPLATE = "%s WHERE %s=%s AND DVR_Showing.start_date > %s ORDER BY %s";
	private static final String CONDITIONED_ALL_RECORDING_TEMPLATE = "%s WHERE %s=%s ORDER BY %s";
	private static final String ROOT_RECORDING_TEMPLATE = "%s WHERE %s IS NULL";
	private static final String ACTIVE_SERIES_TEMPLATE = "%s WHERE %s!=%d";
	private static final String PRIORITY_ORDER_SERIES_TEMPLATE = "%s WHERE %s!=%d ORDER BY %s ASC";
	private static final String FILTERED_ACTIVE_SERIES_TEMPLATE = "%s WHERE %s=%s AND %s=%s AND %s=%s AND %s<>%s";
	private static final String PROGRAM_BY_IDENTITY_TEMPLATE = "%s WHERE %s=%s";
	private static final String PROGRAM_INNER_RECORDINGS_TEMPLATE = "%s WHERE %s.%s=%s";
	/**
	 * This template filters on the select-list aliases, while the next one filters on the table
	 * columns. Both take the station tmsid, channel, program id, and start and end seconds in that
	 * order.
	 */
	private static final String SHOWING_RECORDING_TEMPLATE = SELECT_ALL_RECORDINGS_STRING
		+ " WHERE DStation_tmsid = %s AND DStation_major_channel_number = %d AND DShowing_program_id = %s AND DShowing_start_date = %d AND DShowing_end_date = %d";
	private static final String SHOWING_SINGLE_RECORDING_TEMPLATE = SELECT_ALL_RECORDINGS_STRING
		+ " WHERE DVR_Station.tmsid = %s AND DVR_Station.major_channel_number = %d AND DVR_Showing.program_id = %s AND DVR_Showing.start_date = %d AND DVR_Showing.end_date = %d";

	private static final String SERIES_RECORDING_ID_KEY = "series_recording_id";
	private static final String START_DATE_KEY = "start_date";
	/**
	 * Aliased status column used when excluding Complete series.
	 */
	private static final String SHOW_STATUS_KEY = "DShowRec_status";
	private static final String PRIORITY_KEY = "priority";
	private static final String ALT_SERIES_ID_KEY = "DProgram_alt_series_id";
	private static final String STATION_TMSID_KEY = "DStation_tmsid";
	private static final String STATION_CHANNEL_KEY = "DStation_major_channel_number";
	private static final String PROGRAM_RECORDING_ID_KEY = "program_id";
	private static final String SHOW_RECORDING_ID_KEY = "DShowRec_recording_id";
	private static final String SERIES_SHOW_RECORDING_ID_KEY = "DShowRec_series_recording_id";
	private static final String PROGRAM_ID_KEY = "program_id";
	private static final String DVR_PROGRAM_TABLE = "DVR_Program";

	private static final String DELETE_CONDITIONED_RECORDING_STRING = "DELETE FROM DVR_Show_Recording WHERE recording_id = ?";
	private static final String DELETE_CONDITIONED_SERIES_STRING = "DELETE FROM DVR_Series_Recording WHERE series_recording_id = ?";
	/**
	 * These set update_status on every row, with no WHERE clause.
	 */
	private static final String UPDATE_RECORDINGS_STATUS_STRING = "UPDATE DVR_Show_Recording SET update_status = ?";
	private static final String UPDATE_SERIES_STATUS_STRING = "UPDATE DVR_Series_Recording SET update_status = ?";
	private static final String DELETE_CONDITIONED_SERIES_BY_STATUS_STRING = "DELETE FROM DVR_Series_Recording WHERE update_status = ?";
	private static final String DELETE_CONDITIONED_RECORDING_BY_STATUS_STRING = "DELETE FROM DVR_Show_Recording WHERE update_status = ?";
	/**
	 * Run in the order showing, program, station; see cleanUpDatabase.
	 */
	private static final String DELETE_PARENTLESS_SHOWING_TEMPLATE = "DELETE FROM DVR_Showing WHERE showing_id IN (SELECT DVR_Showing.showing_id FROM DVR_Showing LEFT OUTER JOIN DVR_Show_Recording USING (showing_id) WHERE DVR_Show_Recording.recording_id IS NULL INTERSECT  SELECT DVR_Showing.showing_id FROM DVR_Showing LEFT OUTER JOIN DVR_Series_Recording USING (showing_id) WHERE DVR_Series_Recording.series_recording_id IS NULL)";
	private static final String DELETE_PARENTLESS_PROGRAM_TEMPLATE = "DELETE FROM DVR_Program WHERE program_id IN (SELECT DVR_Program.program_id FROM DVR_Program LEFT OUTER JOIN DVR_Showing USING (program_id) WHERE DVR_Showing.showing_id IS NULL)";
	private static final String DELETE_PARENTLESS_STATION_TEMPLATE = "DELETE FROM DVR_Station WHERE DVR_Station.station_id IN (SELECT DVR_Station.station_id FROM DVR_Station LEFT OUTER JOIN DVR_Showing USING (station_id) WHERE DVR_Showing.showing_id IS NULL)";

	private static final String DVR_REFRESHING_ACTION = "dvr_refreshing";
	private static final String DVR_UPDATE_ACTION = "dvr_update";
	private static final String DVR_REFRESH_ACTION = "dvr_request_update";

	/*
	** Attributes
	*/

	/** Local DVR operations thread */
	private Thread _operations;
	
	/** Local DVR runnable */
	private DvrOperationHandler _dvrRunnable;

	/** Shared DVR manager */
	private static DVRManager s_manager = null;

	/** XML Formatter */
	private static SimpleDateFormat _xmlFormatter = null;
	
	/** SQLite manager for all DVR operations */
	private ISQLiteManager _sqliteManager;
	
	/** Full reload state */
	private boolean _fullReload;
	
	/** Whether the DVR has recordings */
	private boolean _hasRecordings;
	
	/** Recordings that were updated and need their status resolved */
	private Map<String, IDVRRecording> _updateRecordings;
	
	/** Replacement series tracker */
	private Map<String, IDVRSeriesRecording> _replacementSeries;
	
	/** Remote DVR peer */
	private IRemoteDVR _remoteDVR;
	
	/*
	** Private Methods
	*/

	/**
	 * Private constructor (singleton pattern)
	 */
	private DVRManager()
	{
		_sqliteManager = SQLiteManagerFactory.getSQLiteManager();
		// Concurrent map because the pending recordings are read outside the manager lock, for
		// example by getEpisodesForSeries.
		_updateRecordings = new ConcurrentHashMap<String, IDVRRecording>();
		_replacementSeries = new HashMap<String, IDVRSeriesRecording>();
		
		// Run DVR operations in a serial loop
		_dvrRunnable = new DvrOperationHandler();
		// Started once from the constructor; getHander waits until this thread has created the
		// handler.
		_operations = new Thread( _dvrRunnable );
		_operations.start();
	}

	/**
	 * Out-parameter holder for createProgramForIdentity. Being an inner class, it is created
	 * through a DVRManager instance.
	 */
	public class BooleanRef {
	    private boolean _value;
	    
	    public BooleanRef( boolean value )
	    {
	        _value = value;
	    }
	    
	    public boolean getValue()
	    {
	        return _value;
	    }
	    
	    public void setValue( boolean value )
	    {
	        _value = value;
	    }
	}
}
