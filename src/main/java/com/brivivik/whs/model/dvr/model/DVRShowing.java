/*
 * Represents one scheduled airing kept in the DVR's local SQLite store, as a start and end time on
 * a station for a program, and serves it to sorting, on-air checks, parental controls and
 * streaming checks. Instances come from a guide showing (converted through the DVR manager), from
 * explicit values, or from a joined cursor row whose columns use the DShowing_ aliases. upsertDB
 * writes the station and program first, so the showing row's foreign keys can resolve, and then
 * inserts or updates the showing row itself. Dates are kept in memory as Calendar objects plus
 * cached millisecond values, but are stored in the database as whole seconds. The
 * streaming-related answers mostly delegate to the station and to shared preference singletons.
 */
package com.brivivik.whs.model.dvr.model;

import android.database.Cursor;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.player.StreamingServiceManager;
import com.brivivik.whs.util.preferences.Development;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implements IDVRShowing on top of DVRRoot, which holds the identity used as the primary key in
 * every statement below.
 */
public class DVRShowing extends DVRRoot implements IDVRShowing {
    public static final String DB_TABLE_NAME = "DVR_Showing";
    public static final String DB_FOREIGN_KEY_SHOWING_ID = DB_TABLE_NAME + "(showing_id)";
    public static final String DB_COLUMN_SHOWING_ID = "showing_id";
    public static final String DB_COLUMN_START_DATE = "start_date";
    public static final String DB_COLUMN_END_DATE = "end_date";
    public static final String DB_COLUMN_STATION_ID = "station_id";
    public static final String DB_COLUMN_PROGRAM_ID = "program_id";
    public static final String DB_COLUMN_TV_RATING = "tv_rating";
    public static final String DB_COLUMN_PREMIERE = "premiere";
    public static final String DB_COLUMN_REPEAT = "repeat";
    public static final String DB_COLUMN_LIVE = "live";
    public static final String DB_COLUMN_FLAGS = "flags";
    public static final String DB_COLUMN_ADVISORY = "advisory";
    /**
     * Used by upsertDB only to test whether a row with this identity already exists.
     */
    public static final String DB_SELECT_ALL = "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + DB_COLUMN_SHOWING_ID + " = ?";
    private static final String DB_TABLE_DROP = "DROP TABLE IF EXISTS " + DB_TABLE_NAME;
    /**
     * Start and end dates are stored as seconds; station and program rows must exist first because
     * of the cascading foreign keys to DVR_Station and DVR_Program.
     */
    private static final String DB_TABLE_CREATE = "CREATE TABLE " + DB_TABLE_NAME + "(" +
            DB_COLUMN_SHOWING_ID + " TEXT PRIMARY KEY," +
            DB_COLUMN_START_DATE + " INTEGER NOT NULL," +
            DB_COLUMN_END_DATE + " INTEGER NOT NULL," +
            DB_COLUMN_STATION_ID + " TEXT NOT NULL," +
            DB_COLUMN_PROGRAM_ID + " TEXT NOT NULL," +
            DB_COLUMN_TV_RATING + " INTEGER NOT NULL," +
            DB_COLUMN_PREMIERE + " INTEGER NOT NULL," +
            DB_COLUMN_REPEAT + " INTEGER NOT NULL," +
            DB_COLUMN_LIVE + " INTEGER NOT NULL," +
            DB_COLUMN_FLAGS + " INTEGER NOT NULL," +
            DB_COLUMN_ADVISORY + " INTEGER NOT NULL," +
            "FOREIGN KEY (" + DB_COLUMN_STATION_ID + ") REFERENCES DVR_Station(station_id) ON UPDATE CASCADE ON DELETE CASCADE," +
            "FOREIGN KEY (" + DB_COLUMN_PROGRAM_ID + ") REFERENCES DVR_Program(program_id) ON UPDATE CASCADE ON DELETE CASCADE)";
    /**
     * The eleven placeholders follow the column order of the create statement, and insertDB must
     * bind values in exactly that order; an existing key makes SQLite skip the row silently.
     */
    public static final String DB_INSERT = "INSERT OR IGNORE INTO " + DB_TABLE_NAME + " VALUES" +
            " (?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Parameters are the ten data columns in create order, followed by the showing id for the
     * WHERE clause, as updateDB binds them.
     */
    public static final String DB_UPDATE = "UPDATE " + DB_TABLE_NAME + " SET" +
            " " + DB_COLUMN_START_DATE + " = ?," +
            " " + DB_COLUMN_END_DATE + " = ?," +
            " " + DB_COLUMN_STATION_ID + " = ?," +
            " " + DB_COLUMN_PROGRAM_ID + " = ?," +
            " " + DB_COLUMN_TV_RATING + " = ?," +
            " " + DB_COLUMN_PREMIERE + " = ?," +
            " " + DB_COLUMN_REPEAT + " = ?," +
            " " + DB_COLUMN_LIVE + " = ?," +
            " " + DB_COLUMN_FLAGS + " = ?," +
            " " + DB_COLUMN_ADVISORY + " = ?" +
            " WHERE " + DB_COLUMN_SHOWING_ID + " = ? ";
    public static final String DB_DELETE = "DELETE FROM " + DB_TABLE_NAME + " WHERE " + DB_COLUMN_SHOWING_ID + " = ?";
    private static final String DB_INDEX_PROGRAM_DATE_STATION = "dvr_index_program_date_station";
    /**
     * Composite index covering lookups by program, then start date, then station.
     */
    private static final String DB_INDEX_CREATE_PROGRAM_DATE_STATION = "CREATE INDEX " + DB_INDEX_PROGRAM_DATE_STATION + " ON " + DB_TABLE_NAME + "(" +
            DB_COLUMN_PROGRAM_ID + "," +
            DB_COLUMN_START_DATE + "," +
            DB_COLUMN_STATION_ID + ")";
    private static final String DB_INDEX_DROP_PROGRAM_DATE_STATION = "DROP INDEX IF EXISTS " + DB_INDEX_PROGRAM_DATE_STATION;
    private static final String DB_INDEX_STATION_ID = "dvr_index_station_id";
    private static final String DB_INDEX_CREATE_STATION_ID = "CREATE INDEX " + DB_INDEX_STATION_ID + " ON " + DB_TABLE_NAME + "(" +
            DB_COLUMN_STATION_ID + ")";
    private static final String DB_INDEX_DROP_STATION_ID = "DROP INDEX IF EXISTS " + DB_INDEX_STATION_ID;
/**
 * Prefix for the column aliases, so a query joining this table with station and program tables can
 * read each table's columns without name clashes.
 */
public static final String DB_ALIAS_PREFIX = "DShowing_";
public static final String DB_ALIAS_SHOWING_ID = DB_ALIAS_PREFIX + DB_COLUMN_SHOWING_ID;
public static final String DB_ALIAS_START_DATE = DB_ALIAS_PREFIX + DB_COLUMN_START_DATE;
public static final String DB_ALIAS_END_DATE = DB_ALIAS_PREFIX + DB_COLUMN_END_DATE;
public static final String DB_ALIAS_STATION_ID = DB_ALIAS_PREFIX + DB_COLUMN_STATION_ID;
public static final String DB_ALIAS_PROGRAM_ID = DB_ALIAS_PREFIX + DB_COLUMN_PROGRAM_ID;
public static final String DB_ALIAS_TV_RATING = DB_ALIAS_PREFIX + DB_COLUMN_TV_RATING;
public static final String DB_ALIAS_PREMIERE = DB_ALIAS_PREFIX + DB_COLUMN_PREMIERE;
public static final String DB_ALIAS_REPEAT = DB_ALIAS_PREFIX + DB_COLUMN_REPEAT;
public static final String DB_ALIAS_LIVE = DB_ALIAS_PREFIX + DB_COLUMN_LIVE;
public static final String DB_ALIAS_FLAGS = DB_ALIAS_PREFIX + DB_COLUMN_FLAGS;
public static final String DB_ALIAS_ADVISORY = DB_ALIAS_PREFIX + DB_COLUMN_ADVISORY;
/**
 * Select list that yields every showing column under its prefixed alias; the cursor constructor
 * reads columns by these alias names, so a query feeding it must include this list.
 */
public static final String DB_SELECT_ALL_COLUMNS =
DB_TABLE_NAME + "." + DB_COLUMN_SHOWING_ID + " AS " + DB_ALIAS_SHOWING_ID + ", " +
        DB_TABLE_NAME + "." + DB_COLUMN_START_DATE + " AS " + DB_ALIAS_START_DATE + ", " +
        DB_TABLE_NAME + "." + DB_COLUMN_END_DATE + " AS " + DB_ALIAS_END_DATE + ", " +
        DB_TABLE_NAME + "." + DB_COLUMN_STATION_ID + " AS " + DB_ALIAS_STATION_ID + ", " +
        DB_TABLE_NAME + "." + DB_COLUMN_PROGRAM_ID + " AS " + DB_ALIAS_PROGRAM_ID + ", " +
        DB_TABLE_NAME + "." + DB_COLUMN_TV_RATING + " AS " + DB_ALIAS_TV_RATING + ", " +
        DB_TABLE_NAME + "." + DB_COLUMN_PREMIERE + " AS " + DB_ALIAS_PREMIERE + ", " +
        DB_TABLE_NAME + "." + DB_COLUMN_REPEAT + " AS " + DB_ALIAS_REPEAT + ", " +
        DB_TABLE_NAME + "." + DB_COLUMN_LIVE + " AS " + DB_ALIAS_LIVE + ", " +
        DB_TABLE_NAME + "." + DB_COLUMN_FLAGS + " AS " + DB_ALIAS_FLAGS + ", " +
        DB_TABLE_NAME + "." + DB_COLUMN_ADVISORY + " AS " + DB_ALIAS_ADVISORY;
/**
 * Setting either date through its setter also refreshes the matching cached millisecond value.
 */
private Calendar _startDate;
    private Calendar _endDate;
    /**
     * Cached epoch milliseconds of _startDate, or 0 when it is null; the comparisons and on-air
     * checks read this value, not the Calendar.
     */
    private long _startTimeInterval;
    private long _endTimeInterval;
    private IStationBase _station;
    private IProgramBase _program;
    private IProgramBase.EProgrammingType _type;
    private int _tvRating;
    private int _premiere;
    private boolean _repeat;
    private boolean _live;
    private EScheduleFlags _flags;
    private ESuitabilityFlags _advisoryFlags;
    /**
     * Set by the first successful upsertDB; while non-null, later upsertDB calls return it without
     * touching the database.
     */
    private String _dbUpdatedKey;

    protected DVRShowing(IDVRManager dvr, String identity) {
        super(dvr, identity);
    }

    /**
     * Dates go through the setters so the cached millisecond values are computed at construction.
     */
    public DVRShowing(IDVRManager dvr, String identity, Calendar startDate, Calendar endDate, IStationBase station, IProgramBase program) {
        this(dvr, identity);

        setStartDate(startDate);
        setEndDate(endDate);
        setStation(station);
        setProgram(program);
    }

    /**
     * The program goes through dvr.programForProgram. Schedule flags are copied from the showing.
     * Advisory flags are not copied here, so they stay null until set.
     */
    public DVRShowing(IShowingBase showing, IDVRManager dvr, String identity) {
        this(dvr, identity, showing.getStartDate(), showing.getEndDate(), showing.getStation(), dvr.programForProgram(showing.getProgram()));

        setTvRating(showing.getTvRating());
        setPremiere(showing.getPremiere());
        setLive(showing.isLive());
        if (showing instanceof IShowing) {
            setFlags(((IShowing) showing).getScheduleFlags());
        }
        _repeat = showing.isRepeat();
    }

    /**
     * Builds a showing from raw stored values, wrapping the integer bit sets in their flag types;
     * unlike the guide-based constructor, advisory flags are always set here.
     */
    public DVRShowing(IDVRManager dvr, String identity, Calendar startDate, Calendar endDate, DVRStation station, DVRProgram program, int tvRating, int premiere, boolean repeat, boolean live, int flagsValue, int advisoryFlags) {
        this(dvr, identity, startDate, endDate, station, program);

        setTvRating(tvRating);
        setPremiere(premiere);
        _repeat = repeat;
        setLive(live);
        setFlags(new EScheduleFlags(flagsValue));
        setAdvisoryFlags(new ESuitabilityFlags(advisoryFlags));
    }

    /**
     * Returns null unchanged and any DVRShowing unchanged; only other showing types are wrapped in
     * a new DVRShowing under the given identity.
     */
    public static IShowingBase showingForShowing(IShowingBase source, IDVRManager dvr, String identity) {
        IShowingBase showing = source;
        if (source != null && !(source instanceof DVRShowing)) {
            showing = new DVRShowing(showing, dvr, identity);
        }
        return showing;
    }

    @Override
    public boolean isLive() {
        return _live;
    }

    /**
     * Orders by time first, then by program title; a showing without a program sorts after one
     * with a program, and two without programs are equal.
     */
    @Override
    public int compare(IShowingBase compare) {
        int result = compareTime(compare);
        if (result == 0) {
            if (_program == null && compare.getProgram() == null) {
                result = 0;
            } else if (_program == null) {
                result = 1;
            } else if (compare.getProgram() == null) {
                result = -1;
            } else {
                result = _program.compareTitle(compare.getProgram());
            }
        }
        return result;
    }

    /**
     * Orders by start millisecond, then by end millisecond, so two showings starting together put
     * the shorter one first; it returns 0 only when both values match.
     */
    @Override
    public int compareTime(IShowingBase compare) {
        int result = 0;
        if (_startTimeInterval < compare.getStartTimeInterval()) {
            result = -1;
        } else if (_startTimeInterval > compare.getStartTimeInterval()) {
            result = 1;
        } else if (_endTimeInterval < compare.getEndTimeInterval()) {
            result = -1;
        } else if (_endTimeInterval > compare.getEndTimeInterval()) {
            result = 1;
        }
        return result;
    }

    /**
     * Orders by the station's own comparison, placing a missing station last, and falls back to
     * time order when the stations compare equal.
     */
    @Override
    public int compareStationChannel(IShowingBase compare) {
        int result;
        if (_station == null && compare.getStation() == null) {
            result = 0;
        } else if (_station == null) {
            result = 1;
        } else if (compare.getStation() == null) {
            result = -1;
        } else {
            result = _station.compare(compare.getStation());
        }
        if (result == 0) {
            result = compareTime(compare);
        }
        return result;
    }

    /**
     * Same ordering as compareStationChannel except that stations are compared by name.
     */
    @Override
    public int compareStationChannelByName(IShowingBase compare) {
        int result;
        if (_station == null && compare.getStation() == null) {
            result = 0;
        } else if (_station == null) {
            result = 1;
        } else if (compare.getStation() == null) {
            result = -1;
        } else {
            result = _station.compareByName(compare.getStation());
        }
        if (result == 0) {
            result = compareTime(compare);
        }
        return result;
    }

    @Override
    public int onAirAt(Calendar airTime, IDVRRecordingOptions options) {
        // Without options the window is the showing's own start and end.
        long startOffset = 0;
        long stopOffset = 0;
        if (options != null) {
            // offsets are given in minutes
            startOffset = options.getStartOffset().getValue() * 60000;
            stopOffset = options.getStopOffset().getValue() * 60000;
        }
        // Example: a start offset of 2 and a stop offset of 5 shift the window by 120000 ms and
        // 300000 ms before DateExtensions compares the air time against it.
        return DateExtensions.compareStartInterval(airTime, _startTimeInterval + startOffset, _endTimeInterval + stopOffset);
    }

    @Override
    public Calendar getStartDate() {
        return _startDate;
    }

    @Override
    public Calendar getEndDate() {
        return _endDate;
    }

    @Override
    public long getStartTimeInterval() {
        return _startTimeInterval;
    }

    @Override
    public long getEndTimeInterval() {
        return _endTimeInterval;
    }

    @Override
    public IStationBase getStation() {
        return _station;
    }

    @Override
    public void setStation(IStationBase station) {
        _station = station;
    }

    @Override
    public IProgramBase getProgram() {
        return _program;
    }

    @Override
    public void setProgram(IProgramBase program) {
        _program = program;
    }

    /**
     * Compares the air time against the unshifted window, matching the two-argument form called
     * with null options.
     */
    public int onAirAt(Calendar airTime) {
        return DateExtensions.compareStartInterval(airTime, _startTimeInterval, _endTimeInterval);
    }

    @Override
    public boolean onAirBetween(Calendar start, Calendar end) {
        // Overlap test: the showing starts strictly before the given end and ends at or after the
        // given start; a showing with no end date never counts as on air.
        return _startTimeInterval < end.getTimeInMillis() && _endDate != null && _endTimeInterval >= start.getTimeInMillis();
    }

    @Override
    public boolean isEpisode() {
        // Requires a program; a showing with a null program throws here.
        return _program.isEpisode();
    }

    @Override
    public boolean isRecordable() {
        return false;
    }

    @Override
    public boolean isHD() {
        // Requires schedule flags; the guide-based constructor sets them only when the source is
        // an IShowing.
        return _flags.isHDTV();
    }

    /**
     * Keeps _startTimeInterval in step with the Calendar; a null date stores 0, which sorts before
     * every real time in compareTime.
     */
    @Override
    public void setStartDate(Calendar start) {
        _startDate = start;
        if (_startDate != null) {
            _startTimeInterval = start.getTimeInMillis();
        } else {
            _startTimeInterval = 0;
        }
    }

    @Override
    public void setEndDate(Calendar end) {
        _endDate = end;
        if (_endDate != null) {
            _endTimeInterval = end.getTimeInMillis();
        } else {
            _endTimeInterval = 0;
        }
    }

    @Override
    public boolean isSeriesTemplate() {
        return true;
    }

    /**
     * Computed from the schedule flags and the program, not from the stored repeat value; it
     * defaults to true and needs non-null flags.
     */
    @Override
    public boolean isRepeat() {
        boolean repeat = true;

        // A showing flagged as new is never a repeat, whatever its air dates.
        if (_flags.isNew()) {
            repeat = false;
        } else if (getProgram().getType() == IProgramBase.EProgrammingType.PROGRAMMINGTYPE_EPISODE && getProgram().getOriginalAirDate() != null) {
            // an episode shown more than a week after its original air date counts as a repeat
            if (getStartDate().getTimeInMillis() - getProgram().getOriginalAirDate().getTimeInMillis() > 604800000L) {
                // Example: starting 10 days after the original air date gives 864000000 ms, which
                // exceeds 604800000, so this is a repeat; exactly 7 days is not, because the test
                // is strict.
                repeat = true;
            } else {
                repeat = false;
            }
        }
        return repeat;
    }

    @Override
    public boolean isPPV() {
        return false;
    }

    @Override
    public String getTitle() {
        return _program != null ? _program.getTitle() : null;
    }

    @Override
    public String getSortableTitle() {
        return _program != null ? _program.getSortableTitle() : null;
    }

    @Override
    public String getSortableEpisodeTitle() {
        return _program != null ? _program.getSortableEpisodeTitle() : null;
    }

    @Override
    public IProgramBase.EProgrammingType getType() {
        return _type;
    }

    @Override
    public int getCost() {
        return 0;
    }

    @Override
    public boolean isImpulse() {
        return false;
    }

    @Override
    public Calendar getPurchaseCutoff() {
        return null;
    }

    @Override
    public int getPpvBlock() {
        return 0;
    }

    @Override
    public List<? extends IShowingBase> getShowingsInBlock() {
        return null;
    }

    @Override
    public int getTvRating() {
        return _tvRating;
    }

    @Override
    public void setTvRating(int tvRating) {
        _tvRating = tvRating;
    }

    @Override
    public int getPremiere() {
        return _premiere;
    }

    @Override
    public void setPremiere(int premiere) {
        _premiere = premiere;
    }

    @Override
    public EScheduleFlags getFlags() {
        return _flags;
    }

    @Override
    public void setFlags(EScheduleFlags flags) {
        _flags = flags;
    }

    @Override
    public ESuitabilityFlags getAdvisoryFlags() {
        return _advisoryFlags;
    }

    @Override
    public void setAdvisoryFlags(ESuitabilityFlags advisoryFlags) {
        _advisoryFlags = advisoryFlags;
    }

    @Override
    public void setLive(boolean live) {
        _live = live;
    }

    /**
     * Creates the table before its indexes, since each index needs the table to exist.
     */
    public static String[] getCreateTableDB() {
        String[] sqlStrings = {DB_TABLE_CREATE, DB_INDEX_CREATE_PROGRAM_DATE_STATION, DB_INDEX_CREATE_STATION_ID};
        return sqlStrings;
    }

    /**
     * Drops the indexes before the table, the reverse of the create order.
     */
    public static String[] getDropTableDB() {
        String[] sqlStrings = {DB_INDEX_DROP_PROGRAM_DATE_STATION, DB_INDEX_DROP_STATION_ID, DB_TABLE_DROP};
        return sqlStrings;
    }

    /**
     * Station and program are upserted first so their returned ids can be stored as foreign keys;
     * both must be non-null.
     */
    @Override
    public String upsertDB(ISQLiteManager sqliteManager) {
        if (_dbUpdatedKey == null) {
            boolean update = false;

            String stationId = _station.upsertDB(sqliteManager);
            String programId = _program.upsertDB(sqliteManager);

            // The lookup only decides whether an insert is needed; a null cursor is treated like
            // an empty one, so the insert is attempted.
            Cursor cursor = sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, DB_SELECT_ALL, new String[]{_identity});
            if (cursor != null) {
                update = cursor.moveToFirst();
                cursor.close();
            }
            if (!update) {
                _dbUpdatedKey = insertDB(sqliteManager, stationId, programId);
            }

            // The update runs after a fresh insert as well, rewriting the same values, and its
            // returned identity becomes the cached key.
            _dbUpdatedKey = updateDB(sqliteManager, stationId, programId);
        }
        return _dbUpdatedKey;
    }

    private String insertDB(ISQLiteManager sqliteManager, String stationId, String programId) {
        // Dates are truncated to whole seconds; a null date or null flags are written as 0 so the
        // NOT NULL columns are always filled.
        sqliteManager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, DB_INSERT, new Object[]{
                _identity,
                _startDate != null ? _startDate.getTimeInMillis() / 1000L : 0L,
                _endDate != null ? _endDate.getTimeInMillis() / 1000L : 0L,
                stationId,
                programId,
                _tvRating,
                _premiere,
                _repeat ? 1 : 0,
                _live ? 1 : 0,
                _flags != null ? _flags.getValue() : 0,
                _advisoryFlags != null ? _advisoryFlags.getValue() : 0
        });
        return _identity;
    }

    private String updateDB(ISQLiteManager sqliteManager, String stationId, String programId) {
        // Binds the same values as insertDB, with the identity moved to the end to match the WHERE
        // clause.
        sqliteManager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, DB_UPDATE, new Object[]{
                _startDate != null ? _startDate.getTimeInMillis() / 1000L : 0L,
                _endDate != null ? _endDate.getTimeInMillis() / 1000L : 0L,
                stationId,
                programId,
                _tvRating,
                _premiere,
                _repeat ? 1 : 0,
                _live ? 1 : 0,
                _flags != null ? _flags.getValue() : 0,
                _advisoryFlags != null ? _advisoryFlags.getValue() : 0,
                _identity
        });
        return _identity;
    }

    @Override
    public void bind(Cursor cursor) {
    }

    /**
     * Reads one joined row: the showing's own values come from the aliased columns, and the
     * station and program are built from the same row, so the query must also select their
     * columns.
     */
    public DVRShowing(IDVRManager dvr, Cursor cursor) {
        this(dvr,
                cursor.getString(cursor.getColumnIndex(DB_ALIAS_SHOWING_ID)),
                calendarFromSec(cursor.getLong(cursor.getColumnIndex(DB_ALIAS_START_DATE))),
                calendarFromSec(cursor.getLong(cursor.getColumnIndex(DB_ALIAS_END_DATE))),
                new DVRStation(cursor),
                new DVRProgram(dvr, cursor),
                cursor.getInt(cursor.getColumnIndex(DB_ALIAS_TV_RATING)),
                cursor.getInt(cursor.getColumnIndex(DB_ALIAS_PREMIERE)),
                cursor.getInt(cursor.getColumnIndex(DB_ALIAS_REPEAT)) > 0,
                cursor.getInt(cursor.getColumnIndex(DB_ALIAS_LIVE)) > 0,
                cursor.getInt(cursor.getColumnIndex(DB_ALIAS_FLAGS)),
                cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ADVISORY)));
    }

    /**
     * Converts stored seconds back into a Calendar in the account's time zone; for example
     * 1500000000 becomes 1500000000000 ms, and any sub-second part lost on write stays lost.
     */
    private static Calendar calendarFromSec(long timeS) {
        Calendar cal = new GregorianCalendar(MoxiAccount.getTimeZone());
        cal.setTimeInMillis(1000L * timeS);
        return cal;
    }

    @Override
    public boolean hasRecordings() {
        return true;
    }

    @Override
    public ParentalControls.EPCLockType getLockType() {
        // Delegates to the parental controls singleton, passing this showing with the flag set to
        // true.
        return ParentalControls.getInstance().lockTypeForShowing(this, true);
    }

    /**
     * Needs entitlement, an open subscription state and a streaming service; after that, a
     * development build with the streaming check disabled passes directly, and otherwise both the
     * station's platform and location checks must pass.
     */
    @Override
    public boolean isStreamable() {
        boolean streamable = false;
        // Because isSubscribable returns false, the subscription part of this test always passes
        // here.
        if (isEntitled() && (!isSubscribable() || isSubscribed()) && hasStreamingService()) {
            MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
            if (prefs.isDevelopment() && Development.getInstance().getDisableStreamingCheck()) {
                streamable = true;
            } else if (isPlatformSupported() && isLocationValid()) {
                streamable = true;
            }
        }
        return streamable;
    }

    @Override
    public boolean isEntitled() {
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        // Both preference switches must be present and true; a missing key counts as false.
        return prefs.getBoolean("mobile_stream_android", false) && prefs.getBoolean("mobile_stream_dvr", false);
    }

    @Override
    public boolean isPlatformSupported() {
        // Platform, location, geo and subscription answers all come from the station, so each of
        // these calls requires a non-null station.
        return getStation().isPlatformSupported();
    }

    @Override
    public String getPlatforms() {
        return getStation().getPlatforms();
    }

    @Override
    public boolean hasStreamingService() {
        return getStreamingService() != null;
    }

    @Override
    public IStreamingService getStreamingService() {
        // Looked up on every call rather than cached, so hasStreamingService and isStreamable
        // reflect the manager's current state.
        return StreamingServiceManager.getInstance().serviceForShowing(this);
    }

    @Override
    public boolean isLocationValid() {
        return getStation().isLocationValid();
    }

    @Override
    public Integer getGeoRestrictions() {
        return getStation().getGeoRestrictions();
    }

    @Override
    public String getCountries() {
        return getStation().getCountries();
    }

    @Override
    public String getStreamUrl() {
        return null;
    }

    @Override
    public boolean isSubscribed() {
        return getStation().isSubscribed();
    }

    @Override
    public boolean isLicensed() {
        return true;
    }

    @Override
    public boolean isSubscribable() {
        return false;
    }

    @Override
    public String getDrmType() {
        return null;
    }

    @Override
    public boolean hasDrmTypeValidation() {
        return false;
    }
}
