package com.brivivik.whs.model.guide.protocols;

import android.database.Cursor;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.guide.epg.model.Program;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.player.IStreamingServiceManager;
import com.brivivik.whs.util.player.StreamingServiceManager;

import java.util.Calendar;
import java.util.List;

/**
 * Abstract base for one scheduled airing of a program on a station. bind fills the showing, the
 * station and the program from the same cursor row.
 */
public abstract class ShowingBase implements IShowingBase
{
	//
	// Column Names
	//
	public static final String DB_COLUMN_SCHED_ID = "sched_id";
	public static final String DB_COLUMN_SCHED_START = "sched_start_date";
	public static final String DB_COLUMN_SCHED_END = "sched_end_date";
	public static final String DB_COLUMN_SCHED_TV_RATING = "sched_tv_rating";
	public static final String DB_COLUMN_SCHED_PREMIERE = "sched_premiere";
	public static final String DB_COLUMN_SCHED_LIVE = "sched_live";

	protected String                   _identity  = null;
	protected Calendar                 _startDate = null;
	protected Calendar                 _endDate   = null;
	protected IStationBase             _station;
	protected IProgramBase             _program;
	protected int                      _tvRating  = -1;
	protected int                      _premiere  = 0;
	protected int                      _live      = 0;

	/**
	 * Concrete station and program objects are created here so that bind can fill them from the
	 * same row.
	 */
	protected ShowingBase()
	{
		_station = new StationChannel();
		_program = new Program();
	}

	protected ShowingBase(String identity, Calendar startDate, Calendar endDate,
			IStationBase station, IProgramBase program, int tvRating, int premiere, int live)
	{
		_identity = identity;
		_startDate = startDate;
		_endDate = endDate;
		_station = station;
		_program = program;
		_tvRating = tvRating;
		_premiere = premiere;
		_live = live;
	}

	public String getIdentity()
	{
		return _identity;
	}

	public Calendar getStartDate()
	{
		return _startDate;
	}

	public void setStartDate(Calendar startDate)
	{
		this._startDate = startDate;
	}

	public Calendar getEndDate()
	{
		return _endDate;
	}

	public void setEndDate(Calendar endDate)
	{
		this._endDate = endDate;
	}

	/**
	 * An unset date gives 0, so it compares as the earliest possible time.
	 */
	public long getStartTimeInterval()
	{
		return (_startDate == null ? 0 : _startDate.getTimeInMillis());
	}

	public long getEndTimeInterval()
	{
		return (this._endDate == null ? 0 : this._endDate.getTimeInMillis());
	}

	public IStationBase getStation()
	{
		return _station;
	}

	public void setStation(IStationBase station)
	{
		this._station = station;
	}

	public IProgramBase getProgram()
	{
		return _program;
	}

	public void setProgram(IProgramBase program)
	{
		this._program = program;
	}

	public boolean isSeriesTemplate()
	{
		return false;
	}

	public int getTvRating()
	{
		return _tvRating;
	}

	public void setTvRating(int tvRating)
	{
		this._tvRating = tvRating;
	}

	public int getPremiere()
	{
		return _premiere;
	}

	public void setPremiere(int premiere)
	{
		this._premiere = premiere;
	}

	/**
	 * The end time must be more than 5 minutes (300000 ms) past now. For example, a showing ending
	 * at 20:00 stops being recordable at 19:55.
	 */
	public boolean isRecordable()
	{
		final int RECORDABLE_BUFFER_MINUTES = 5;

		// recording is possible if show has not ended and
		// recording can be finished prior to end date/time of show
		return _station.isRecordable()
			&& getEndTimeInterval() > System.currentTimeMillis() + RECORDABLE_BUFFER_MINUTES * 60000;
	}

	public boolean isEpisode()
	{
		return _program.isEpisode();
	}

	public boolean isLive()
	{
		// Compares the stored integer with an enum ordinal, so reordering EShowingLiveTape
		// constants changes which stored value means live.
		return _live == EShowingLiveTape.LIVETAPE_LIVE.ordinal();
	}

	@Override
	public boolean isRepeat()
	{
		// TODO: Implement this
		// show is repeat if it has been aired at least once
		return true;
	}

	public boolean isPPV()
	{
		return _station.isPPV();
	}

	public String getTitle()
	{
		return _program.getTitle();
	}

	public String getSortableTitle()
	{
		return _program.getSortableTitle();
	}

	public String getSortableEpisodeTitle()
	{
		return _program.getSortableEpisodeTitle();
	}

	public IProgramBase.EProgrammingType getType()
	{
		return _program.getType();
	}

	public int getCost()
	{
		// TODO: Implement this
		return 0;
	}

	public boolean isImpulse()
	{
		// TODO: Implement this
		return false;
	}

	public Calendar getPurchaseCutoff()
	{
		// TODO: Implement this
		return null;
	}

	public int getPpvBlock()
	{
		// TODO: Implement this
		return 0;
	}

	public List<? extends IShowingBase> getShowingsInBlock()
	{
		// TODO: Implement this
		return null;
	}

	// ~ Comparison Methods
	// ------------------------------------------------------------------------
	public int compare(IShowingBase compare)
	{
		int result;

		// compare the start times first
		result = compareTime(compare);
		if (result == 0)
		{
			// If the times are the same then compare the program title
			result = _program.compareTitle(compare.getProgram());
		}

		return result;
	}

	/**
	 * This instance's _startDate and _endDate are read directly and must be non-null. The other
	 * showing goes through its interval getters, where a missing date counts as 0.
	 */
	public int compareTime(IShowingBase compare)
	{
		int result;

		// compare the start times first
		if (_startDate.getTimeInMillis() < compare.getStartTimeInterval())
		{
			result = -1;
		}
		else if (_startDate.getTimeInMillis() > compare.getStartTimeInterval())
		{
			result = 1;
		}
		else if (_endDate.getTimeInMillis() < compare.getEndTimeInterval())
		{
			result = -1;
		}
		else if (_endDate.getTimeInMillis() > compare.getEndTimeInterval())
		{
			result = 1;
		}
		else
		{
			result = 0;
		}

		return result;
	}
	
	/**
	 * The offsets are minutes converted to milliseconds and added to start and end. For example, a
	 * start offset of 2 moves the start 120000 ms later. When recordingOptions is non-null, both
	 * offset objects must be non-null.
	 */
	public int onAirAt(Calendar airTime, IDVRRecordingOptions recordingOptions)
	{		
		long startDateWithTunePadding = 0;
		long endDateWithTunePadding = 0;

		if (recordingOptions != null)
		{
			// offsets are in minutes
			startDateWithTunePadding = 
					recordingOptions.getStartOffset().getValue() * 60000;
			endDateWithTunePadding = 
					recordingOptions.getStopOffset().getValue() * 60000;
		}

		return DateExtensions.compareStartInterval(airTime, getStartTimeInMillis()	+ startDateWithTunePadding, getEndTimeInMillis() + endDateWithTunePadding);

	}
	
	private long getEndTimeInMillis()
	{
		 return (_endDate == null ? 0 : _endDate.getTimeInMillis());
	}
	
	private long getStartTimeInMillis()
	{
    	return _startDate == null ? 0 : _startDate.getTimeInMillis();
	}
    
	/**
	 * Determines if the start and end dates for this show lie between
	 * withinStartTime and withinEndTime.
	 * @param withinStartTime
	 * @param withinEndTime
	 * @return true if the start and end times of the show are between withinStartTime and withinEndTime
	 */
	public boolean onAirBetween(Calendar withinStartTime, Calendar withinEndTime)
	{
		// Both bounds are strict, so a showing that starts exactly at withinStartTime is excluded.
		// A null end date gives false, and a null start date counts as 0.
		return getStartTimeInMillis() > withinStartTime.getTimeInMillis() && 
				_endDate != null && _endDate.getTimeInMillis() < withinEndTime.getTimeInMillis();
	}
	
	/**
	 * Compares the station channel of this ShowingBase to that of compare.
	 * The base implementation always returns 0.
	 */
	public int compareStationChannel(IShowingBase compare)
	{
		int result = 0;
		return result;
	}
	
	/**
	 * Compares the station names of two programs.
	 * The base implementation always returns 0.
	 */
	public int compareStationChannelByName(IShowingBase compare)
	{
		int result = 0;
		return result;
	}

	
	// ~ Database Methods
	// ------------------------------------------------------------------------
	public String upsertDB(ISQLiteManager sqliteManager)
	{
		// TODO: Implement
		return null;
	}

	/**
	 * The row must carry the station and program columns as well, since they are bound from this
	 * same cursor.
	 */
	public void bind(Cursor cursor)
	{
		_identity = ColumnHelper.getCursorString(cursor, DB_COLUMN_SCHED_ID, null);
		_startDate = ColumnHelper.getCursorCalendar(cursor, DB_COLUMN_SCHED_START, 0);
		_endDate = ColumnHelper.getCursorCalendar(cursor, DB_COLUMN_SCHED_END, 0);

		_station.bind(cursor);
		_program.bind(cursor);

		_tvRating = ColumnHelper.getCursorInteger(cursor, DB_COLUMN_SCHED_TV_RATING, 0);
		_premiere = ColumnHelper.getCursorInteger(cursor, DB_COLUMN_SCHED_PREMIERE, 0);
		_live = ColumnHelper.getCursorInteger(cursor, DB_COLUMN_SCHED_LIVE, 0);
	}
	
	/**
	 * True only when the player is enabled, the preference for the showing's kind is on, and the
	 * streaming manager returns a service for the showing. DVR recordings use "mobile_stream_dvr";
	 * everything else uses "mobile_stream_live".
	 */
	public static boolean showWatchButton(IShowingBase showing)
	{
		boolean result = false;
		boolean enableStreaming = true; // start out true
		
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		
		// showing from DVR
        if (showing instanceof IDVRRecording)
        {
        	enableStreaming = prefs.isPlayerEnabled() && prefs.getBoolean("mobile_stream_dvr", false);
        }
        else // live showing
        {
        	enableStreaming = prefs.isPlayerEnabled() && prefs.getBoolean("mobile_stream_live", false);
        }
        
        final IStreamingServiceManager streamingServiceManager = StreamingServiceManager.getInstance();
		// streaming must be enabled in prefs and a service must be available
        boolean matchedShowing = streamingServiceManager.serviceForShowing( showing ) != null;
        result = enableStreaming && matchedShowing;
        
		return result;
	}
	


}
