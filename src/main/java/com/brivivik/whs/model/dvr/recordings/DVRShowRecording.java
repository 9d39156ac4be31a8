/*
 * Maps a single-showing DVR recording to rows of the DVR_Show_Recording table and back, and links
 * it to an optional parent series recording held through a weak reference. Writing goes through
 * upsertDB, which first upserts the showing and any still-reachable series so their ids can fill
 * the reference columns, then probes the table by recording id to choose between update and
 * insert. Reading goes through the cursor constructor, which reads the aliased names from
 * DB_SELECT_ALL_COLUMNS and rebuilds the showing, options and statuses before reattaching the
 * series. A stored status of None is replaced on read by one derived from where the showing sits
 * relative to now.
 */
package com.brivivik.whs.model.dvr.recordings;

import android.database.Cursor;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.model.DVRShowing;
import com.brivivik.whs.model.dvr.model.IDVRShowing;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 *
 *
 * DVR_Show_Recording table
 * -----------------------------------------------------------------------------------------------------------------------
 * | recording_id | showing_id | status | update_status | start_offset |     end_offset     |            keep            |
 * -----------------------------------------------------------------------------------------------------------------------
 * |    TEXT      |   TEXT     |   INT  |     INT       |    INT       |        INT         |            INT             |
 * -----------------------------------------------------------------------------------------------------------------------
 *
 *                     series_recording_id
 *                              |
 * ---------------------------------
 * |       TEXT                    |
 * ---------------------------------
 **/

public class DVRShowRecording extends DVRRecording implements IDVRShowRecording
{
    static public final String DB_TABLE_NAME = "DVR_Show_Recording";
    static public final String DB_COLUMN_RECORDING_ID = "recording_id";
    static public final String DB_COLUMN_SHOWING_ID = "showing_id";
    static public final String DB_COLUMN_STATUS = "status";
    static public final String DB_COLUMN_UPDATE_STATUS = "update_status";
    static public final String DB_COLUMN_START_OFFSET = "start_offset";
    static public final String DB_COLUMN_END_OFFSET = "end_offset";
    static public final String DB_COLUMN_KEEP = "keep";
    /**
     * The only reference column the schema allows to be null; it stays null when the recording
     * belongs to no series.
     */
    static public final String DB_COLUMN_SERIES_RECORDING_ID = "series_recording_id";

    // Column aliases used when other tables join with this one
    static public final String DB_ALIAS_PREFIX = "DShowRec_";
    /**
     * Each alias is the prefix plus the column name, for example "DShowRec_status", so joined
     * queries can tell these columns apart from same-named columns of other tables.
     */
    static public final String DB_ALIAS_RECORDING_ID = DB_ALIAS_PREFIX + DB_COLUMN_RECORDING_ID;
    static public final String DB_ALIAS_SHOWING_ID = DB_ALIAS_PREFIX + DB_COLUMN_SHOWING_ID;
    static public final String DB_ALIAS_STATUS = DB_ALIAS_PREFIX + DB_COLUMN_STATUS;
    static public final String DB_ALIAS_UPDATE_STATUS = DB_ALIAS_PREFIX + DB_COLUMN_UPDATE_STATUS;
    static public final String DB_ALIAS_START_OFFSET = DB_ALIAS_PREFIX + DB_COLUMN_START_OFFSET;
    static public final String DB_ALIAS_END_OFFSET = DB_ALIAS_PREFIX + DB_COLUMN_END_OFFSET;
    static public final String DB_ALIAS_KEEP = DB_ALIAS_PREFIX + DB_COLUMN_KEEP;
    static public final String DB_ALIAS_SERIES_RECORDING_ID = DB_ALIAS_PREFIX + DB_COLUMN_SERIES_RECORDING_ID;

    // Index names
    static public final String DB_INDEX_SHOWING_ID = "dvr_index_show_showing_id";
    static public final String DB_INDEX_SERIES_RECORDING_ID = "dvr_index_series_recording_id";

    // Base select to be used by anyone join with us
    static public final String DB_SELECT_ALL_COLUMNS = DB_TABLE_NAME + "." + DB_COLUMN_RECORDING_ID                         + " AS " + DB_ALIAS_RECORDING_ID          + ", " +
                                                       DB_TABLE_NAME + "." + DB_COLUMN_SHOWING_ID                           + " AS " + DB_ALIAS_SHOWING_ID            + ", " +
                                                       DB_TABLE_NAME + "." + DB_COLUMN_STATUS                               + " AS " + DB_ALIAS_STATUS                + ", " +
                                                       DB_TABLE_NAME + "." + DB_COLUMN_UPDATE_STATUS                        + " AS " + DB_ALIAS_UPDATE_STATUS         + ", " +
                                                       DB_TABLE_NAME + "." + DB_COLUMN_START_OFFSET                         + " AS " + DB_ALIAS_START_OFFSET          + ", " +
                                                       DB_TABLE_NAME + "." + DB_COLUMN_END_OFFSET                           + " AS " + DB_ALIAS_END_OFFSET            + ", " +
                                                       DB_TABLE_NAME + "." + DB_COLUMN_KEEP                                 + " AS " + DB_ALIAS_KEEP                  + ", " +
                                                       DB_TABLE_NAME + "." + DB_COLUMN_SERIES_RECORDING_ID                  + " AS " + DB_ALIAS_SERIES_RECORDING_ID   ;

    /**
     * Values are positional in schema column order. OR IGNORE silently skips a row whose
     * recording_id already exists, which is why upsertDB checks for the row first and uses
     * DB_UPDATE instead.
     */
    static public final String DB_INSERT = "INSERT OR IGNORE INTO " + DB_TABLE_NAME + " VALUES" +
                                           " (?,?,?,?,?,?,?,?)";

    /**
     * Binds the seven new values first and the recording id last for the WHERE clause; updateDB
     * must supply its array in exactly this order.
     */
    static public final String DB_UPDATE = "UPDATE " + DB_TABLE_NAME + " SET " +
                                           DB_COLUMN_SHOWING_ID    + " = ?, " +
                                           DB_COLUMN_STATUS        + " = ?, " +
                                           DB_COLUMN_UPDATE_STATUS + " = ?, " +
                                           DB_COLUMN_START_OFFSET  + " = ?, " +
                                           DB_COLUMN_END_OFFSET    + " = ?, " +
                                           DB_COLUMN_KEEP          + " = ?, " +
                                           DB_COLUMN_SERIES_RECORDING_ID + " = ? " + " WHERE " +
                                           DB_COLUMN_RECORDING_ID  + " = ? ";

    /**
     * Has no WHERE clause, so it sets update_status on every row of the table.
     */
    static public final String DB_UPDATE_USTATUS = "UPDATE " + DB_TABLE_NAME + " SET " + DB_COLUMN_UPDATE_STATUS + " = ?";
    static public final String DB_DELETE_USTATUS = "DELETE FROM " + DB_TABLE_NAME + " WHERE " + DB_COLUMN_UPDATE_STATUS + " = ?";
    static public final String DB_DELETE_STATUS = "DELETE FROM " + DB_TABLE_NAME + " WHERE " + DB_COLUMN_STATUS + " = ?";
    static public final String DB_DELETE = "DELETE FROM " + DB_TABLE_NAME + " WHERE " + DB_COLUMN_RECORDING_ID + " = ?";
    /**
     * Matches at most one row, because recording_id is the primary key; upsertDB uses it only to
     * test whether the row exists.
     */
    static public final String DB_SELECT_ALL = "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + DB_COLUMN_RECORDING_ID + " = ?";

    /**
     * With SQLite foreign key enforcement on, deleting or re-keying a DVR_Showing or
     * DVR_Series_Recording row cascades to the show recordings that point at it.
     */
    private static final String DB_TABLE_CREATE = "CREATE TABLE " + DB_TABLE_NAME + "(" +
                                                     DB_COLUMN_RECORDING_ID       + " TEXT PRIMARY KEY," +
                                                     DB_COLUMN_SHOWING_ID         + " TEXT NOT NULL," +
                                                     DB_COLUMN_STATUS             + " INTEGER NOT NULL," +
                                                     DB_COLUMN_UPDATE_STATUS      + " INTEGER NOT NULL," +
                                                     DB_COLUMN_START_OFFSET       + " INTEGER NOT NULL," +
                                                     DB_COLUMN_END_OFFSET         + " INTEGER NOT NULL," +
                                                     DB_COLUMN_KEEP               + " INTEGER NOT NULL," +
                                                     DB_COLUMN_SERIES_RECORDING_ID+ " TEXT," +
                                                     "FOREIGN KEY (" + DB_COLUMN_SHOWING_ID + ") REFERENCES DVR_Showing(showing_id) ON UPDATE CASCADE ON DELETE CASCADE," +
                                                     "FOREIGN KEY (" + DB_COLUMN_SERIES_RECORDING_ID + ") REFERENCES DVR_Series_Recording(series_recording_id) ON UPDATE CASCADE ON DELETE CASCADE" + ")";

    private static final String DB_TABLE_DROP = "DROP TABLE IF EXISTS " + DB_TABLE_NAME;

    /**
     * Indexes the two reference columns so lookups and cascades by showing or by series need not
     * scan the table.
     */
    private static final String DB_INDEX_CREATE_SHOWING_ID = "CREATE INDEX IF NOT EXISTS " + DB_INDEX_SHOWING_ID + " ON " + DB_TABLE_NAME + "(" +  DB_COLUMN_SHOWING_ID + ")";
    private static final String DB_INDEX_CREATE_SERIES_RECORDING = "CREATE INDEX IF NOT EXISTS " + DB_INDEX_SERIES_RECORDING_ID + " ON " + DB_TABLE_NAME + "(" +  DB_COLUMN_SERIES_RECORDING_ID + ")";

    private static final String DB_INDEX_DROP_SHOWING_ID = "DROP INDEX IF EXISTS " + DB_INDEX_SHOWING_ID;
    private static final String DB_INDEX_DROP_SERIES_RECORDING = "DROP INDEX IF EXISTS " + DB_INDEX_SERIES_RECORDING_ID;

    /**
     * Weak, so this recording does not keep its series alive; get() can return null once the
     * series is collected, and every reader checks for that.
     */
    private WeakReference<IDVRSeriesRecording> _seriesRecording;
    /**
     * Series identity recorded by setSeriesRecording and returned by getSeriesIdentity.
     */
    private String _seriesId;

    public DVRShowRecording(){}

    /**
     * Sets only manager and identity; showing, options and status keep whatever the superclass
     * gives them.
     */
    protected DVRShowRecording(IDVRManager dvr, String id)
    {
        super(dvr, id);

    } // end protected construct

    /**
     * Options fall back to a fresh DVRRecordingOptions because insertDB and updateDB read the
     * offsets and keep value from _options without a null check.
     */
    private DVRShowRecording(IDVRManager dvr, String id, IShowingBase show, IDVRRecordingOptions defaultOptions, DVRShowingStatus status)
    {
        super(dvr, id, show, defaultOptions);
        if (getOptions() == null)
        {
            setOptions(new DVRRecordingOptions());
        }

        _status = status;

    } // end private construct


    public DVRShowRecording(DVRManager dvr, String id, DVRShowing showing, DVRRecordingOptions defaultOptions,
                            DVRSeriesRecording seriesRecording)
    {
        super(dvr, id, showing, defaultOptions);
        if (getOptions() == null)
        {
            setOptions(new DVRRecordingOptions());
        }

        // Besides keeping the weak link, registers this recording as a scheduled episode so the
        // series knows about it.
        if (seriesRecording != null)
        {
            _seriesRecording = new WeakReference<IDVRSeriesRecording>((IDVRSeriesRecording)seriesRecording);
            seriesRecording.addScheduledEpisode(this);
        }

    } // end public construct

    /**
     * Chains to the private constructor for showing, options and status, then links and registers
     * with the series the same way as the other public constructor.
     */
    public DVRShowRecording(IDVRManager dvr, String id, IShowingBase showing, IDVRRecordingOptions defaultOptions,
                            DVRShowingStatus status, IDVRSeriesRecording seriesRecording)
    {
        this(dvr, id, showing, defaultOptions, status);
        if (getOptions() == null)
        {
            setOptions(new DVRRecordingOptions());
        }

        if (seriesRecording != null)
        {
            _seriesRecording = new WeakReference<IDVRSeriesRecording>((IDVRSeriesRecording)seriesRecording);
            seriesRecording.addScheduledEpisode(this);

        }

    } // end public construct

    @Override
    public DVRShowingStatus getShowingStatus()
    {
        // A stored status other than None is returned unchanged, and the derived value is never
        // written back to _status.
        DVRShowingStatus status = _status;

        // [IDVRRecording getShowingStatus]
        if (_status == DVRShowingStatus.DVRShowingStatusNone && _identity != null)
        {
            Calendar c = new GregorianCalendar();
            int onAirStatus = _showing.onAirAt(c, getOptions());

            // onAirAt result -1 gives Complete, 0 gives InProgress and 1 gives Future; any other
            // value leaves None. A showing that finished an hour ago and returns -1 reports
            // Complete.
            switch(onAirStatus)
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
            }
        }

        return status;
    }

    /**
     * Returns true if either this start or this end is closer than other's. The differences are
     * compared by size, so earlier and later times count alike. For an original start of 10:00:00,
     * this at 09:58:00 is 120000 away and other at 10:00:00 is 0 away, so other is the better match.
     */
    @Override
    public boolean betterMatchThan(IDVRShowRecording other, Calendar origStart, Calendar origEnd)
    {
        long origStartMillis = origStart.getTimeInMillis();
        long origEndMillis = origEnd.getTimeInMillis();

        // Differences are in milliseconds; negative means earlier than the original time.
        long otherStartDiff = other.getStartTimeInterval() - origStartMillis;
        long otherEndDiff = other.getEndTimeInterval() - origEndMillis;
        long thisStartDiff = getStartTimeInterval() - origStartMillis;
        long thisEndDiff = getEndTimeInterval() - origEndMillis;

        // Either test alone is enough, so both directions can be true at once: with this at start
        // diff 0 and end diff 300000 and other at start diff 60000 and end diff 0, this wins on
        // start and other wins on end.
        return (Math.abs(thisStartDiff) < Math.abs(otherStartDiff) || Math.abs(thisEndDiff) < Math.abs(otherEndDiff));

    } // end betterMatchThan

    /**
     * Wraps the guide showing as a DVR showing and builds an unsaved recording with a null
     * identity and status None.
     */
    static public IDVRShowRecording showRecordingForShowing(IShowingBase show, String recID, IDVRRecordingOptions options, IDVRManager dvr)
    {
        DVRShowRecording record = null;
        IDVRShowing dvrShow = (IDVRShowing) DVRShowing.showingForShowing(show, dvr, null);

        record = new DVRShowRecording(dvr, null, dvrShow, options, DVRShowingStatus.DVRShowingStatusNone);
        // Without caller options, the recording gets a DVRSeriesOptions filled from the default
        // options in the shared preferences; given options are passed straight to the constructor.
        if (options == null)
        {
            IDVRRecordingOptions recOptions = new DVRSeriesOptions();
            recOptions.copyFromOptions(MoxiSharedPreferences.getInstance().getDefaultOptions());
            record.setOptions(recOptions);
        }

        return record;

    } // end showRecordingForShowing

    //
    // OVERRIDE of remove for a showRecording and removeScheduledEpisode
    //
    @Override
    public void remove()
    {
        // clear up _seriesRecording
        if( _seriesRecording != null)
        {
            // The series may already have been collected, so it is only told to drop this episode
            // while still reachable.
            if ( _seriesRecording.get() != null) {
                _seriesRecording.get().removeScheduledEpisode(this);
            }

            // The link is cleared before the superclass removal runs, so getSeriesRecording
            // returns null afterwards.
            _seriesRecording = null;
        }

        super.remove();

    } // end remove

    @Override
    public IDVRRecording getRootRecording()
    {
        // When linked, returns the series even if the weak reference has cleared, which yields
        // null rather than this.
        return _seriesRecording != null ? _seriesRecording.get() : this;
    }

    @Override
    public boolean isResumable()
    {
        Calendar deletionGracePeriod = new GregorianCalendar();
        deletionGracePeriod.add(Calendar.SECOND, 60); // 60 seconds from now

        // Resumable when:
        // 1) This recording is complete
        // 2) The showing ends more than 60 seconds from now
        // 3) The DVR's recording for that showing is complete

        return ((_status == DVRShowingStatus.DVRShowingStatusComplete)
                && (_showing.getEndTimeInterval() > deletionGracePeriod.getTimeInMillis())
                && (getDvr().recordingForShowing(_showing).getShowingStatus() == DVRShowingStatus.DVRShowingStatusComplete));

    } // end isResumable

    @Override
    public boolean isPPV()
    {
        // Show recordings never report pay-per-view.
        return false;
    }

    @Override
    public IDVRSeriesRecording getSeriesRecording()
    {
        return ((_seriesRecording == null) ? null : _seriesRecording.get());

    } // end getSeriesRecording

    @Override
    public void setSeriesRecording(IDVRSeriesRecording series)
    {
        // Unlike the constructors, this does not call addScheduledEpisode on the series; passing
        // null clears both the id and the link.
        if (series != null)
        {
            _seriesId = series.getIdentity();
            _seriesRecording = new WeakReference<IDVRSeriesRecording>((IDVRSeriesRecording)series);

        } // end if we have valid series
        else
        {
            _seriesId = null;
            _seriesRecording = null;
        }
    } // end setSeriesRecording

    @Override
    public String getSeriesIdentity()
    {
        return _seriesId;
    }

    //
    // Database creation / delete / version / upgrade / static calls
    //
    static public String[] getCreateTableDB()
    {
        // The table is created before its indexes, which need it to exist.
        String[] sqlStrings = {
                                  DB_TABLE_CREATE,
                                  DB_INDEX_CREATE_SERIES_RECORDING,
                                  DB_INDEX_CREATE_SHOWING_ID
                              };
        return sqlStrings;
    }

    static public String[] getDropTableDB()
    {
        // Drops in the reverse order of creation; IF EXISTS lets this run on a database that never
        // had the table.
        String[] sqlStrings = {
                                  DB_INDEX_DROP_SERIES_RECORDING,
                                  DB_INDEX_DROP_SHOWING_ID,
                                  DB_TABLE_DROP
                              };
        return sqlStrings;
    }

    //
    // Database Instance methods
    //

    @Override
    public String upsertDB(ISQLiteManager sql)
    {
        // The showing is written first so its id exists for the showing_id reference; the series
        // is written only if still reachable, otherwise series_recording_id is stored as null.
        String showingId = _showing.upsertDB(sql);

        String seriesRecordingId = null;
        if (_seriesRecording != null && _seriesRecording.get() != null)
        {
            seriesRecordingId = _seriesRecording.get().upsertDB(sql);
        }

        boolean inDb = false;
        Cursor cursor = null;
        try
        {
            // The cursor is closed in the finally block even when the query or moveToFirst throws.
            cursor = sql.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, DB_SELECT_ALL, new String[] {_identity});
            if (cursor != null)
            {
                inDb = cursor.moveToFirst();
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        // moveToFirst is true only when a row with this identity exists, which selects the update
        // path; a null cursor counts as not found and inserts.
        return ((inDb ) ? updateDB(sql, showingId, seriesRecordingId) : insertDB(sql, showingId, seriesRecordingId));

    } // end upsertDB

    private String insertDB(ISQLiteManager sql, String showingId, String seriesRecordingId)
    {
        // A null status or update status is stored as the value of None, 0, so the NOT NULL
        // columns are always filled.
        sql.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, DB_INSERT,
                                                                       new Object[]{_identity,
                                                                                    showingId,
                                                                                    (_status != null) ? _status.getValue() : DVRShowingStatus.DVRShowingStatusNone.getValue(),
                                                                                    (_updateStatus != null) ? _updateStatus.getValue() : DVRShowingStatus.DVRShowingStatusNone.getValue(),
                                                                                    _options.getStartOffset().getValue(),
                                                                                    _options.getStopOffset().getValue(),
                                                                                    _options.getKeep().getValue(),
                                                                                    seriesRecordingId
                                                                                   });
        return _identity;

    } // end insertDB

    private String updateDB(ISQLiteManager sql, String showingId, String seriesRecordingId)
    {
        // The array follows DB_UPDATE: six set values, then the series id, then the identity for
        // the WHERE clause.
        sql.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, DB_UPDATE,
                                                                 new Object[]{showingId,
                                                                              (_status != null) ? _status.getValue() : DVRShowingStatus.DVRShowingStatusNone.getValue(),
                                                                              (_updateStatus != null) ? _updateStatus.getValue() : DVRShowingStatus.DVRShowingStatusNone.getValue(),
                                                                              _options.getStartOffset().getValue(),
                                                                              _options.getStopOffset().getValue(),
                                                                              _options.getKeep().getValue(),
                                                                              seriesRecordingId,
                                                                              _identity
                                                                             });
        return _identity;

    } // end updateDB

    /**
     * Does nothing; rows are turned into objects by the cursor constructor instead.
     */
    @Override
    public void bind(Cursor cursor)
    {
    }

    /**
     * The cursor must carry the aliased columns of DB_SELECT_ALL_COLUMNS plus whatever DVRShowing
     * reads from it. Stored integers go through the fromInt converters, so an unknown status value
     * becomes None.
     */
    public DVRShowRecording(IDVRManager manager, Cursor cursor, IDVRSeriesRecording parentSeries)
    {
        this(manager, cursor.getString(cursor.getColumnIndex(DB_ALIAS_RECORDING_ID)),
                      new DVRShowing(manager, cursor),
                      new DVRRecordingOptions((IDVRRecordingOptions.DVRRecordingStartOption.fromInt(cursor.getInt(cursor.getColumnIndex(DB_ALIAS_START_OFFSET)))),
                                              (IDVRRecordingOptions.DVRRecordingStopOption.fromInt(cursor.getInt(cursor.getColumnIndex(DB_ALIAS_END_OFFSET)))),
                                              (IDVRRecordingOptions.DVRRecordingKeepOption.fromInt(cursor.getInt(cursor.getColumnIndex(DB_ALIAS_KEEP))))),
                      DVRShowingStatus.fromInt(cursor.getInt(cursor.getColumnIndex(DB_ALIAS_STATUS))));

        // Update status is not a constructor parameter, so it is set after chaining.
        _updateStatus = DVRShowingStatus.fromInt(cursor.getInt(cursor.getColumnIndex(DB_ALIAS_UPDATE_STATUS)));

        String seriesRecordingId = cursor.getString(cursor.getColumnIndex(DB_ALIAS_SERIES_RECORDING_ID));
        if (seriesRecordingId != null)
        {
            // A supplied parent series is used directly; only without one is the series looked up
            // by id through the manager.
            IDVRRecording series = (parentSeries != null) ? parentSeries : manager.recordingForIdentity(seriesRecordingId);
            if (series != null)
            {
                // The found series must be a DVRSeriesRecording or the cast throws
                // ClassCastException; setSeriesRecording also stores its identity.
                setSeriesRecording((DVRSeriesRecording)series);
            }
        }

    } // end binding construct

    @Override
    public int hashCode()
    {
        // Delegates to the superclass, the same source equals relies on, so equal recordings hash
        // alike.
        return super.hashCode();

    } // end hashCode

    @Override
    public boolean equals(Object obj)
    {
        // Null gives false, the same instance gives true, and otherwise only another
        // DVRShowRecording that the superclass equality accepts.
        boolean isEqual = false;

        if (obj != null)
        {
            if (obj == this)
            {
                isEqual = true;
            }
            else if (obj instanceof DVRShowRecording)
            {
                isEqual = super.equals(obj);
            }
        }

        return isEqual;

    } // end public equals

    @Override
    public ParentalControls.EPCLockType getLockType()
    {
        ParentalControls pc = ParentalControls.getInstance();
        // The lock is decided by the shared ParentalControls instance, with this recording passed
        // as the showing.
        ParentalControls.EPCLockType lock = pc.lockTypeForShowing(this, true);
        return lock;
    }
} // end class DVRShowRecording
