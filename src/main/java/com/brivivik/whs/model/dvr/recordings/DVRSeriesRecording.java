/*
 * Models a recurring series recording that owns a cache of its episode recordings and stores its
 * own row, with scheduling options, in a SQLite table. Episodes arrive as a pending list through
 * updateFrom or the add methods, and only commitUpdate merges them into the identity-keyed cache,
 * replacing matching older episodes through the DVR manager. Rows read from the database start
 * with an empty cache and a load flag, so the first method that needs episodes loads them from the
 * DVR manager singleton. Display status, start and end dates, lock state and streaming details are
 * derived from the cached episodes rather than stored on the series. Most episode access
 * synchronizes on the instance, and the schema strings, aliases and cursor constructor must keep
 * one column order.
 */
package com.brivivik.whs.model.dvr.recordings;

import android.database.Cursor;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.model.DVRShowing;
import com.brivivik.whs.model.dvr.model.IDVRShowing;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Series Recording Container Class
 */
public class DVRSeriesRecording extends DVRRecording implements IDVRSeriesRecording {

    /**
     * Station TMS id and program series id joined by " - ", fixed at construction; for example,
     * station "10021" and series "SH01" give "10021 - SH01".
     */
    private String _seriesStationID;
    /**
     * Episodes waiting for commitUpdate to merge them into the cache; null when nothing is
     * pending, and reset to null by every commit that runs its merge step.
     */
    private List<IDVRShowRecording> _updateEpisodes;
    /**
     * Set only by the cursor constructor; it tells checkScheduledEpisodes to fill the cache from
     * the DVR manager once, and is then cleared.
     */
    private boolean _episodesQueryNeeded;
    // Cached Episodes
    private Map<String, IDVRShowRecording> _scheduledEpisodes;
    /**
     * Memo for getRecentEpisode; commitUpdate clears it so the next call recomputes from the
     * merged cache.
     */
    private IDVRShowRecording _recentEpisode;
    /**
     * Time of the last recent-episode computation; the memo is reused while this is under thirty
     * seconds old, and null forces a recompute.
     */
    private Calendar _recentCheck;

    protected DVRSeriesRecording(final IDVRManager dvr, final String identity) {
        super(dvr, identity);
    }

    /**
     * Builds a series from a showing with an empty episode cache, using the given status as both
     * the current and the pending update status. When no options are given, fresh series options
     * are filled from the shared-preference defaults, so getOptions is not null after this
     * constructor.
     */
    public DVRSeriesRecording(final IDVRManager dvr, final String identity, final IShowingBase showing,
                              final IDVRRecordingOptions options, final IDVRRecording.DVRShowingStatus status) {
        super(dvr, identity, showing, options);
        _scheduledEpisodes = new HashMap<>();
        _status = status;
        setUpdateStatus(status);
        // Needs a showing with both a station and a program, since both getters are dereferenced
        // here.
        _seriesStationID = showing.getStation().getTmsidString() + " - " + showing.getProgram().getSeriesID();
        if (getOptions() == null) {
            setOptions(new DVRSeriesOptions());
            getOptions().copyFromOptions(MoxiSharedPreferences.getInstance().getDefaultOptions());
        }
    }

    /**
     * Takes the replacement's pending episodes, not its cached ones, and points each of them at
     * this series so they stay linked to it after the merge. The cast means the replacement must
     * be a series recording. Nothing enters the cache until commitUpdate runs.
     */
    @Override
    public void updateFrom(final IDVRRecording replacement) {
        super.updateFrom(replacement);
        IDVRSeriesRecording seriesReplacement = (IDVRSeriesRecording) replacement;
        // The pending status is reset to the current status after the superclass has copied the
        // replacement's state.
        setUpdateStatus(getShowingStatus());
        _updateEpisodes = seriesReplacement.getUpdateEpisodes();
        if (_updateEpisodes != null) {
            for (IDVRShowRecording episode : _updateEpisodes) {
                episode.setSeriesRecording(this);
            }
        }
    }

    @Override
    public IDVRSeriesOptions getSeriesOptions() {
        return (IDVRSeriesOptions) getOptions();
    }

    /**
     * Queues one episode for the next commitUpdate; an episode without an identity is dropped
     * because the cache is keyed by identity. The pending list is created on first use.
     */
    @Override
    public void addScheduledEpisode(final IDVRShowRecording scheduledEpisode) {
        synchronized (this) {
            if (scheduledEpisode.getIdentity() != null) {
                if (_updateEpisodes == null) {
                    _updateEpisodes = new ArrayList<>();
                }
                _updateEpisodes.add(scheduledEpisode);
            }
        }
    }

    /**
     * Replaces the whole pending list with the caller's list and merges it at once; the list
     * object itself is kept, not copied. A null argument leaves an empty pending list and does not
     * commit.
     */
    @Override
    public void addScheduledEpisodes(final List<IDVRShowRecording> episodesForSeries) {
        synchronized (this) {
            if (episodesForSeries != null) {
                _updateEpisodes = episodesForSeries;
                commitUpdate();
            } else {
                _updateEpisodes = new ArrayList<>();
            }
        }
    }

    /**
     * Calls remove on each cached episode, or, when recorded is false, only on episodes not yet
     * Complete. It walks the copy returned by getScheduledEpisodes, so removals that reach back
     * into the cache do not disturb the loop.
     */
    @Override
    public void removeAllScheduledEpisodes(final boolean recorded) {
        synchronized (this) {
            checkScheduledEpisodes(true);
            for (IDVRShowRecording recording: getScheduledEpisodes().values()) {
                if (recorded || recording.getShowingStatus() != IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete) {
                    recording.remove();
                }
            }
        }
    }

    /**
     * Drops the episode from the cache only; the episode itself is not removed, and one without an
     * identity is ignored.
     */
    @Override
    public void removeScheduledEpisode(final IDVRShowRecording recording) {
        synchronized (this) {
            checkScheduledEpisodes(true);
            if (recording.getIdentity() != null) {
                _scheduledEpisodes.remove(recording.getIdentity());
            }
        }
    }

    /**
     * Episodes go first, including finished ones, and then the series record itself.
     */
    @Override
    public void remove() {
        removeAllScheduledEpisodes(true);
        super.remove();
    }

    @Override
    public boolean isSeriesTemplate() {
        return true;
    }

    /**
     * A finished series can no longer be cancelled; any other status, including None, can.
     */
    @Override
    public boolean isCancelable() {
        return getShowingStatus() != IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete;
    }

    @Override
    public boolean isDeletable() {
        return true;
    }

    /* ************************************************************************************************
     * Object Convenience Methods
     ***************************************************************************************************/
    
    public static DVRSeriesRecording seriesRecordingForShowing(final IShowingBase showing, final String identity,
                                                               final IDVRSeriesOptions options, final IDVRManager dvr) {
        // Wraps the guide showing as a DVR showing under the given identity and builds a series
        // with status None. With null options, the series ends up with the shared-preference
        // defaults.
        IDVRShowing dvrshowing = (IDVRShowing) DVRShowing.showingForShowing(showing, dvr, identity);
        DVRSeriesRecording series = new DVRSeriesRecording(dvr, identity, dvrshowing, options, IDVRRecording.DVRShowingStatus.DVRShowingStatusNone);
        if (options == null) {
            series.getOptions().copyFromOptions(MoxiSharedPreferences.getInstance().getDefaultOptions());
        }
        return series;
    }

    /**
     * Orders series by the numeric value of their priority option, lowest first, by subtracting
     * the two values; for values 1 and 3 the result is -2, so the first sorts ahead. Both series
     * must carry DVRSeriesOptions with a non-null priority.
     */
    public static Comparator<IDVRSeriesRecording> SeriesComparator = new Comparator<IDVRSeriesRecording>() {
        @Override
        public int compare(final IDVRSeriesRecording series1, final IDVRSeriesRecording series2) {
            return ((DVRSeriesOptions) series1.getOptions()).getPriority().getValue() - ((DVRSeriesOptions) series2.getOptions()).getPriority().getValue();
        }
    };

    /**
     * Applies the pending state. The superclass commits the record first, and then, unless the
     * record is marked invalid, each pending episode is merged into the cache. An existing episode
     * whose showing compares equal to the update is replaced through the DVR manager and re-keyed
     * under the update's identity; otherwise the update is simply added.
     */
    @Override
    public void commitUpdate() {
        // Taken before the superclass commit, so it compares the pending status with the status
        // held before this commit.
        boolean statusChanged = getShowingStatus() != getUpdateStatus();
        super.commitUpdate();
        if (!_invalid) {
            // Invalidates the recent-episode memo because the cache is about to change.
            _recentEpisode = null;
            _recentCheck = null;
            synchronized (this) {
                checkScheduledEpisodes(true);
                // A live view of the cache values, so each pass of the outer loop sees the
                // removals and puts made for earlier updates.
                Collection<IDVRShowRecording> existingEpisodes = _scheduledEpisodes.values();
                if (_updateEpisodes != null) {
                    for (IDVRShowRecording update : _updateEpisodes) {
                        IDVRShowRecording match = null;
                        // Several cached episodes can share a showing, and the one with the
                        // highest numeric identity wins. For matches "12" and "17", "17" is
                        // replaced and "12" stays cached. Identities must parse as integers, or a
                        // NumberFormatException escapes.
                        int matchID = 0;
                        for (IDVRShowRecording existing : existingEpisodes) {
                            if (existing.getShowing().compare(update.getShowing()) == 0) {
                                if (match == null) {
                                    // Potential match
                                    match = existing;
                                    matchID = Integer.parseInt(existing.getIdentity());
                                } else {
                                    int existingID = Integer.parseInt(existing.getIdentity());
                                    if (existingID > matchID) {
                                        // Newer match replaces the previous one
                                        match = existing;
                                        matchID  = existingID;
                                    }
                                }
                            }
                        }
                        // The old key is removed before the put because the update can carry a
                        // different identity.
                        if (match != null) {
                            _scheduledEpisodes.remove(match.getIdentity());
                            // The DVR manager swaps the old episode for the update outside this
                            // cache; the cache is then changed to match.
                            getDvr().replace(match, update);
                            _scheduledEpisodes.put(update.getIdentity(), update);
                        } else {
                            _scheduledEpisodes.put(update.getIdentity(), update);
                        }
                    }
                }
                // The pending list is consumed whether or not any entry matched.
                _updateEpisodes = null;
                // On the transition into Complete, unfinished episodes are removed and completed
                // ones kept; when the cache is empty afterwards, the series removes itself as
                // well.
                if (statusChanged && getShowingStatus() == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete) {
                    // Remove all other scheduled episodes
                    removeAllScheduledEpisodes(false);
                    if (_scheduledEpisodes.size() == 0) {
                        // If no more, remove the Series
                        remove();
                    }
                }
            }
        }
    }

    /**
     * Sums up the cached episodes as one status. Any episode in progress wins and stops the scan;
     * otherwise any future episode gives Future; otherwise the result is Complete. Completed
     * episodes feed the keep option, which starts as Forever and takes the first non-Forever keep
     * seen. A Complete result whose keep stays Forever becomes DVRShowStatusForever. For example,
     * one Complete episode kept forever plus one with another keep gives plain Complete.
     */
    @Override
    public IDVRRecording.DVRShowingStatus getDisplayStatus() {
        IDVRRecording.DVRShowingStatus status = IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete;
        IDVRRecordingOptions.DVRRecordingKeepOption keep = IDVRRecordingOptions.DVRRecordingKeepOption.DVRRecordingKeepForever;
        synchronized (this) {
            checkScheduledEpisodes(true);
            // No episodes at all reads as None rather than Complete, so the Forever check below
            // does not apply.
            if (_scheduledEpisodes.size() == 0) {
                status = IDVRRecording.DVRShowingStatus.DVRShowingStatusNone;
            } else {
                for (IDVRShowRecording episode : _scheduledEpisodes.values()) {
                    switch (episode.getShowingStatus()) {
                        case DVRShowingStatusFuture:
                            // Future only replaces the starting Complete value; reaching
                            // InProgress ends the loop before this case could see it.
                            if (status == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete) {
                                status = IDVRRecording.DVRShowingStatus.DVRShowingStatusFuture;
                            }
                            break;
                        case DVRShowingStatusInProgress:
                            status = IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress;
                            break;
                        case DVRShowingStatusComplete:
                            // Once a non-Forever keep is found, it is no longer replaced.
                            if (keep == IDVRRecordingOptions.DVRRecordingKeepOption.DVRRecordingKeepForever) {
                                // Get Keep Option
                                keep = episode.getOptions().getKeep();
                            }
                            break;
                        default:
                            break;
                    }
                    if (status == IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress) {
                        // Early Exit -- no further status possible...
                        break;
                    }
                }
            }
            if (status == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete
                    && keep == IDVRRecordingOptions.DVRRecordingKeepOption.DVRRecordingKeepForever) {
                status = IDVRRecording.DVRShowingStatus.DVRShowStatusForever;
            }
            return status;
        }
    }

    /**
     * Picks the episode that represents the series: the soonest future start if any episode starts
     * after now, else the latest start at or before now. Intervals are now minus start, so past
     * starts are non-negative and the smallest wins, while future starts are negative and the one
     * closest to zero wins. The result is memoized for thirty seconds. For example, if it was
     * computed at 10:00:00 and is asked again at 10:00:40, the difference is -40000 ms, which is
     * below -30000, so it recomputes.
     */
    @Override
    public IDVRShowRecording getRecentEpisode() {
        long timeIntervalNow = new GregorianCalendar().getTimeInMillis();
        synchronized (this) {
            if (_recentCheck == null || (_recentCheck.getTimeInMillis() - timeIntervalNow) < -30000) {
                Calendar now = new GregorianCalendar();
                Calendar distantFuture = new GregorianCalendar();
                // Three hundred years ahead gives a starting best interval larger than the
                // interval of any real past start.
                distantFuture.add(Calendar.YEAR, 300);
                long bestInterval = (distantFuture.getTimeInMillis() - timeIntervalNow);
                IDVRShowRecording bestRecording = null;
                // Starting at minus now admits any start earlier than twice the current epoch
                // time, which covers real future dates.
                long nextInterval = -timeIntervalNow;
                IDVRShowRecording nextRecording = null;
                checkScheduledEpisodes(true);
                for (String key : _scheduledEpisodes.keySet()) {
                    IDVRShowRecording recording = _scheduledEpisodes.get(key);
                    Calendar date = recording.getStartDate();
                    // A missing start date gets the current best interval, which never passes the
                    // strict less-than below, so such an episode is never picked.
                    long intervalToNow = bestInterval;
                    if (date != null) {
                        intervalToNow = (timeIntervalNow - date.getTimeInMillis());
                    }
                    if (intervalToNow >= 0) {
                        if (intervalToNow < bestInterval) {
                            bestInterval = intervalToNow;
                            bestRecording = recording;
                        }
                    } else if (intervalToNow > nextInterval) {
                        nextInterval = intervalToNow;
                        nextRecording = recording;
                    }
                }
                /* Favor displaying future events if they exist */
                _recentEpisode = bestRecording;
                if (nextRecording != null) {
                    _recentEpisode = nextRecording;
                }
                // The stamp is taken before the scan, so the thirty-second window counts from the
                // start of this computation.
                _recentCheck = now;
            }
        }
        return _recentEpisode;
    }

    /**
     * Series dates come from the recent episode and are null when no cached episode has a start
     * date.
     */
    @Override
    public Calendar getStartDate() {
        IDVRShowRecording recent = getRecentEpisode();
        return recent != null ? recent.getStartDate() : null;
    }

    @Override
    public Calendar getEndDate() {
        IDVRShowRecording recent = getRecentEpisode();
        return recent != null ? recent.getEndDate() : null;
    }

    /**
     * Zero stands for a missing date; the same holds for the end interval below.
     */
    @Override
    public long  getStartTimeInterval() {
        return getStartDate() == null ? 0: getStartDate().getTimeInMillis();
    }

    @Override
    public long  getEndTimeInterval() {
        return getEndDate() == null ? 0: getEndDate().getTimeInMillis();
    }

    /**
     * Fills the cache from the DVR manager singleton only while the load flag is set, clearing the
     * cache first and keying each episode by identity. The flag is cleared before the query, so
     * only the first caller's onlyScheduled choice decides what gets loaded, and later calls reuse
     * the cache whatever their argument. Objects built by the other constructors never set the
     * flag, so their cache holds only what commitUpdate merged.
     */
    private void checkScheduledEpisodes(final boolean onlyScheduled) {
        synchronized (this) {
            if (_episodesQueryNeeded) {
                _episodesQueryNeeded = false;
                _scheduledEpisodes.clear();
                List<IDVRShowRecording> scheduledEpisodes = DVRManager.getInstance().getEpisodesForSeries(getIdentity(), this, onlyScheduled);
                for (IDVRShowRecording show : scheduledEpisodes) {
                    _scheduledEpisodes.put(show.getIdentity(), show);
                }
            }
        }
    }

    /**
     * Returns a copy, so callers can iterate over it or modify it while the cache changes.
     */
    @Override
    public Map<String, IDVRShowRecording> getScheduledEpisodes() {
        synchronized (this) {
            checkScheduledEpisodes(true);
            return(new HashMap<>(_scheduledEpisodes));
        }

    }

    /**
     * Returns the same kind of copy; passing false to the loader only matters when this call is
     * the first load.
     */
    @Override
    public Map<String, IDVRShowRecording> getAllEpisodes() {
        synchronized (this) {
            checkScheduledEpisodes(false);
            return(new HashMap<>(_scheduledEpisodes));
        }
    }

    @Override
    public String getSeriesStationID() {
        return(_seriesStationID);
    }

    /**
     * Returns the live pending list, not a copy; null when nothing is pending.
     */
    @Override
    public List<IDVRShowRecording> getUpdateEpisodes () {
        synchronized (this) {
            return _updateEpisodes;
        }
    }

    /* ************************************************************************************************
     * DB Schema
     ***************************************************************************************************/

    public static final String DB_TABLE_NAME ="DVR_Series_Recording";
    /**
     * Names this table's key column in the table(column) form used by a REFERENCES clause.
     */
    public static final String DB_FOREIGN_KEY_SERIES_RECORDING_ID = "DVR_Series_Recording(series_recording_id)";

    /**
     * Thirteen columns, in the order that DB_INSERT binds its values; deleting a showing row also
     * deletes the series rows that point at it.
     */
    private static final String DB_TABLE_CREATE =
            "CREATE TABLE DVR_Series_Recording(" +
                    "series_recording_id TEXT PRIMARY KEY," +
                    "showing_id INTEGER NOT NULL," +
                    "status INTEGER NOT NULL," +
                    "update_status INTEGER NOT NULL," +
                    "start_offset INTEGER NOT NULL," +
                    "end_offset INTEGER NOT NULL," +
                    "keep INTEGER NOT NULL," +
                    "repeats INTEGER NOT NULL," +
                    "timeslot_start INTEGER NOT NULL," +
                    "timeslot_end INTEGER NOT NULL," +
                    "priority INTEGER NOT NULL," +
                    "limit_key INTEGER NOT NULL," +
                    "days INTEGER NOT NULL," +
                    "FOREIGN KEY (showing_id) REFERENCES DVR_Showing(showing_id) ON UPDATE CASCADE ON DELETE CASCADE)";

    public static final String DB_INDEX_SHOWING_ID = "dvr_index_series_showing_id";

    private static final String DB_TABLE_DROP = "DROP TABLE IF EXISTS DVR_Series_Recording";
    /**
     * Index on showing_id for lookups and cascades keyed on the showing.
     */
    private static final String DB_INDEX_CREATE_SHOWING_ID = "CREATE INDEX dvr_index_series_showing_id ON DVR_Series_Recording(showing_id)";
    private static final String DB_INDEX_DROP_SHOWING_ID = "DROP INDEX IF EXISTS dvr_index_series_showing_id";


    // Columns
    public static final String DB_COLUMN_SERIES_RECORDING_ID = "series_recording_id";
    public static final String DB_COLUMN_SHOWING_ID = "showing_id";
    public static final String DB_COLUMN_STATUS = "status";
    public static final String DB_COLUMN_UPDATE_STATUS = "update_status";
    public static final String DB_COLUMN_START_OFFSET = "start_offset";
    public static final String DB_COLUMN_END_OFFSET = "end_offset";
    public static final String DB_COLUMN_KEEP = "keep";
    public static final String DB_COLUMN_REPEATS = "repeats";
    public static final String DB_COLUMN_TIMESLOT_START = "timeslot_start";
    public static final String DB_COLUMN_TIMESLOT_END = "timeslot_end";
    public static final String DB_COLUMN_PRIORITY = "priority";
    public static final String DB_COLUMN_LIMIT = "limit_key";
    public static final String DB_COLUMN_DAYS = "days";

    // Aliases
    public static final String DB_ALIAS_PREFIX = "DShowRec_";
    public static final String DB_ALIAS_SERIES_RECORDING_ID = DB_ALIAS_PREFIX + DB_COLUMN_SERIES_RECORDING_ID;
    public static final String DB_ALIAS_SHOWING_ID = DB_ALIAS_PREFIX + DB_COLUMN_SHOWING_ID;
    public static final String DB_ALIAS_STATUS = DB_ALIAS_PREFIX + DB_COLUMN_STATUS;
    public static final String DB_ALIAS_UPDATE_STATUS= DB_ALIAS_PREFIX + DB_COLUMN_UPDATE_STATUS;
    public static final String DB_ALIAS_START_OFFSET= DB_ALIAS_PREFIX + DB_COLUMN_START_OFFSET;
    public static final String DB_ALIAS_END_OFFSET = DB_ALIAS_PREFIX + DB_COLUMN_END_OFFSET;
    public static final String DB_ALIAS_KEEP = DB_ALIAS_PREFIX + DB_COLUMN_KEEP;
    public static final String DB_ALIAS_REPEATS = DB_ALIAS_PREFIX + DB_COLUMN_REPEATS;
    public static final String DB_ALIAS_TIMESLOT_START = DB_ALIAS_PREFIX + DB_COLUMN_TIMESLOT_START;
    public static final String DB_ALIAS_TIMESLOT_END = DB_ALIAS_PREFIX + DB_COLUMN_TIMESLOT_END;
    public static final String DB_ALIAS_PRIORITY = DB_ALIAS_PREFIX + DB_COLUMN_PRIORITY;
    public static final String DB_ALIAS_LIMIT = DB_ALIAS_PREFIX + DB_COLUMN_LIMIT;
    public static final String DB_ALIAS_DAYS = DB_ALIAS_PREFIX + DB_COLUMN_DAYS;

    /**
     * Fully qualified column list with prefixed aliases for joined queries; the cursor constructor
     * reads columns by these aliases, so any cursor passed to it must come from a query that uses
     * this list.
     */
    public static final String DB_SELECT_ALL_COLUMNS = DB_TABLE_NAME + "." + DB_COLUMN_SERIES_RECORDING_ID + " AS " + DB_ALIAS_SERIES_RECORDING_ID + ", " +
            DB_TABLE_NAME + "." + DB_COLUMN_SHOWING_ID + " AS " + DB_ALIAS_SHOWING_ID + ", " +
            DB_TABLE_NAME + "." + DB_COLUMN_STATUS + " AS " + DB_ALIAS_STATUS + ", " +
            DB_TABLE_NAME + "." + DB_COLUMN_UPDATE_STATUS + " AS " + DB_ALIAS_UPDATE_STATUS + ", " +
            DB_TABLE_NAME + "." + DB_COLUMN_START_OFFSET + " AS " + DB_ALIAS_START_OFFSET + ", " +
            DB_TABLE_NAME + "." + DB_COLUMN_END_OFFSET + " AS " + DB_ALIAS_END_OFFSET + ", " +
            DB_TABLE_NAME + "." + DB_COLUMN_KEEP + " AS " + DB_ALIAS_KEEP + ", " +
            DB_TABLE_NAME + "." + DB_COLUMN_REPEATS + " AS " + DB_ALIAS_REPEATS + ", " +
            DB_TABLE_NAME + "." + DB_COLUMN_TIMESLOT_START + " AS " + DB_ALIAS_TIMESLOT_START + ", " +
            DB_TABLE_NAME + "." + DB_COLUMN_TIMESLOT_END + " AS " + DB_ALIAS_TIMESLOT_END + ", " +
            DB_TABLE_NAME + "." + DB_COLUMN_PRIORITY + " AS " + DB_ALIAS_PRIORITY + ", " +
            DB_TABLE_NAME + "." + DB_COLUMN_LIMIT + " AS " + DB_ALIAS_LIMIT + ", " +
            DB_TABLE_NAME + "." + DB_COLUMN_DAYS + " AS " + DB_ALIAS_DAYS;

    /**
     * Selects by series id; upsertDB uses it only to test whether the row already exists.
     */
    public static final String DB_SELECT_ALL = "SELECT * " +
            "FROM " + DVRSeriesRecording.DB_TABLE_NAME + " " +
            "WHERE " + DB_COLUMN_SERIES_RECORDING_ID + " = ?";


    // Insert
    public static final String DB_INSERT = "INSERT OR IGNORE INTO " + DB_TABLE_NAME + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    // Update
    public static final String DB_UPDATE =
            "UPDATE " + DB_TABLE_NAME + " SET " +
                    DB_COLUMN_SHOWING_ID + " = ?, " +
                    DB_COLUMN_STATUS + " = ?, " +
                    DB_COLUMN_UPDATE_STATUS + " = ?, " +
                    DB_COLUMN_START_OFFSET + " = ?, " +
                    DB_COLUMN_END_OFFSET + " = ?, " +
                    DB_COLUMN_KEEP + " = ?, " +
                    DB_COLUMN_REPEATS + " = ?, " +
                    DB_COLUMN_TIMESLOT_START + " = ?, " +
                    DB_COLUMN_TIMESLOT_END + " = ?, " +
                    DB_COLUMN_PRIORITY + " = ?, " +
                    DB_COLUMN_LIMIT + " = ?, " +
                    DB_COLUMN_DAYS + " = ?  " +
                    "WHERE " + DB_COLUMN_SERIES_RECORDING_ID +  " = ? ";


    // Delete/Update
    public static final String DB_DELETE = "DELETE FROM " + DB_TABLE_NAME + " WHERE " + DB_COLUMN_SERIES_RECORDING_ID + " = ?";
    /**
     * Bulk deletes keyed on either the stored status or the pending update status value.
     */
    public static final String DB_DELETE_STATUS = "DELETE FROM " + DB_TABLE_NAME + " WHERE " + DB_COLUMN_STATUS + " = ?";
    public static final String DB_DELETE_USTATUS = "DELETE FROM " + DB_TABLE_NAME + " WHERE " + DB_COLUMN_UPDATE_STATUS + " = ?";
    /**
     * Has no WHERE clause, so it sets update_status on every row of the table.
     */
    public static final String DB_UPDATE_USTATUS = "UPDATE " + DVRSeriesRecording.DB_TABLE_NAME + " SET " + DVRSeriesRecording.DB_COLUMN_UPDATE_STATUS + " = ?";

    /* Local Methods */

    public static String[] getCreateTableDB() {
        // The table must exist before its index is created, and the drop list reverses that order.
        String[] sqlStrings = new String [] {
                DVRSeriesRecording.DB_TABLE_CREATE,
                DVRSeriesRecording.DB_INDEX_CREATE_SHOWING_ID
        };
        return sqlStrings;
    }

    public static String[] getDropTableDB() {
        String[] sqlStrings = new String [] {
                DVRSeriesRecording.DB_INDEX_DROP_SHOWING_ID,
                DVRSeriesRecording.DB_TABLE_DROP
        };
        return sqlStrings;
    }

    /**
     * Writes the showing first so its row id is available for the foreign key, then inserts or
     * updates the series row depending on whether a row with this identity exists. A null cursor
     * counts as no row and leads to an insert. Returns the series identity in both cases.
     */
    @Override
    public String upsertDB(final ISQLiteManager sqliteManager) {
        boolean update = false;
        String showingId = _showing.upsertDB(sqliteManager);
        Cursor cursor = sqliteManager.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, DB_SELECT_ALL, new String[]{_identity});
        if (cursor != null) {
            update = cursor.moveToFirst();
            cursor.close();
        }

        return (!update) ? insertDB(sqliteManager, showingId) : updateDB(sqliteManager, showingId);
    }

    private String insertDB(final ISQLiteManager sqliteManager, final String showingId) {
        // Values follow the table's column order: null statuses are stored as None, a null
        // priority as 0, and repeats as 1 or 0. The options must be DVRSeriesOptions, or the cast
        // throws.
        IDVRSeriesOptions seriesOptions = (DVRSeriesOptions) _options;
        // INSERT OR IGNORE leaves any existing row with the same identity unchanged.
        sqliteManager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, DB_INSERT, new Object[]{
                _identity,
                showingId,
                _status != null ? _status.getValue(): IDVRRecording.DVRShowingStatus.DVRShowingStatusNone.getValue(),
                _updateStatus != null ? _updateStatus.getValue() : IDVRRecording.DVRShowingStatus.DVRShowingStatusNone.getValue(),
                seriesOptions.getStartOffset().getValue(),
                seriesOptions.getStopOffset().getValue(),
                seriesOptions.getKeep().getValue(),
                seriesOptions.getRepeats() ? 1 : 0,
                seriesOptions.getTimeslotStart(),
                seriesOptions.getTimeslotEnd(),
                seriesOptions.getPriority() != null ? seriesOptions.getPriority().getValue() : 0,
                seriesOptions.getLimit().getValue(),
                seriesOptions.getDays().getValue()
        });
        return _identity;
    }

    private String updateDB(final ISQLiteManager sqliteManager, final String showingId) {
        // Same values as insertDB except the identity, which is bound last for the WHERE clause.
        IDVRSeriesOptions seriesOptions = (DVRSeriesOptions) _options;
        sqliteManager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseDVR, DB_UPDATE, new Object[] {
                showingId,
                _status != null ? _status.getValue(): IDVRRecording.DVRShowingStatus.DVRShowingStatusNone.getValue(),
                _updateStatus != null ? _updateStatus.getValue() : IDVRRecording.DVRShowingStatus.DVRShowingStatusNone.getValue(),
                seriesOptions.getStartOffset().getValue(),
                seriesOptions.getStopOffset().getValue(),
                seriesOptions.getKeep().getValue(),
                seriesOptions.getRepeats() ? 1 : 0,
                seriesOptions.getTimeslotStart(),
                seriesOptions.getTimeslotEnd(),
                seriesOptions.getPriority() != null ? seriesOptions.getPriority().getValue() : 0,
                seriesOptions.getLimit().getValue(),
                seriesOptions.getDays().getValue(),
                _identity
        });
        return _identity;
    }


    /* ****************************************************************************************
     * Cursor binding
     ******************************************************************************************/

    @Override
    public void bind(final Cursor cursor) {
        // Binding is performed in Ctor -- should not be called...
    }

    /**
     * Rebuilds a series from a joined row, reading each option column by its alias and building
     * the showing from the same cursor. The delegated constructor sets the pending status equal to
     * the stored status, so the stored update_status is read afterwards to override it. The
     * episode cache starts empty and is flagged for a lazy load on first use.
     */
    public DVRSeriesRecording(final IDVRManager dvr, final Cursor cursor) {
        this(dvr,
                cursor.getString(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_SERIES_RECORDING_ID)),
                new DVRShowing(dvr, cursor),
                new DVRSeriesOptions(
                        IDVRRecordingOptions.DVRRecordingStartOption.fromInt(cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_START_OFFSET))),
                        IDVRRecordingOptions.DVRRecordingStopOption.fromInt(cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_END_OFFSET))),
                        IDVRRecordingOptions.DVRRecordingKeepOption.fromInt(cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_KEEP))),
                        cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_REPEATS)) > 0,
                        cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_TIMESLOT_START)),
                        cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_TIMESLOT_END)),
                        IDVRSeriesOptions.DVRSeriesPriorityOption.fromInt(cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_PRIORITY))),
                        IDVRSeriesOptions.DVRSeriesLimitOption.fromValue(cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_LIMIT))),
                        new IDVRSeriesOptions.DVRSeriesDOWOption(cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_DAYS)))
                ),
                IDVRRecording.DVRShowingStatus.fromInt((cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_STATUS)))));
        _updateStatus = IDVRRecording.DVRShowingStatus.fromInt((cursor.getInt(cursor.getColumnIndex(DVRSeriesRecording.DB_ALIAS_UPDATE_STATUS))));
        _episodesQueryNeeded = true;
    }

    /**
     * Delegates to the superclass so it stays consistent with equals, which also defers to it.
     */
    @Override
    public int hashCode() {
        return(super.hashCode());
    }

    /**
     * Only another DVRSeriesRecording can be equal, and then the superclass comparison decides.
     */
    @Override
    public boolean equals(final Object obj) {
        boolean bEquals =  false;
        if(obj != null){
            if(obj == this){
                bEquals =  true;
            } else if(obj instanceof DVRSeriesRecording){
                bEquals =  super.equals(obj);
            }
        }
        return(bEquals);
    }
    /**
     * With parental controls not on, the series is unlocked. When they are on, it starts locked
     * and loads episodes, all of them if this is the first load; the first unlocked episode
     * unlocks the series, so an empty cache stays locked.
     */
    @Override
    public ParentalControls.EPCLockType getLockType() {
        ParentalControls.EPCLockType lockType = ParentalControls.EPCLockType.PCLOCK_UNLOCKED;
        // See if any shows are unlocked for us to show, otherwise return the shows lock status
        if(ParentalControls.getInstance().getStatus() == ParentalControls.EPCStatus.PCSTATUS_ON) {
            lockType = ParentalControls.EPCLockType.PCLOCK_LOCKED;
            checkScheduledEpisodes(false);
            if (_scheduledEpisodes.size() > 0) {
                for (String key : _scheduledEpisodes.keySet()) {
                    IDVRShowRecording recording = _scheduledEpisodes.get(key);
                    // Any unlocked episode unlocks the series
                    if (ParentalControls.getInstance().lockTypeForShowing(recording, true) ==  ParentalControls.EPCLockType.PCLOCK_UNLOCKED) {
                        lockType = ParentalControls.EPCLockType.PCLOCK_UNLOCKED;
                        break;
                    }
                }
            }
        }
        return lockType;
    }

    /**
     * True when this series is entitled and at least one cached episode is streamable; an empty
     * cache gives false.
     */
    @Override
    public boolean isStreamable() {
        boolean streamable = false;

        if(this.isEntitled()) {
            for (IDVRShowRecording recording : _scheduledEpisodes.values()) {
                if (recording.isStreamable()) {
                    streamable = true;
                    break;
                }
            }
        }

        return streamable;
    }


    @Override
    public String getDrmType() {
        // unsupported
        return null;
    }

    @Override
    public boolean hasDrmTypeValidation() {
        return false;
    }

    /**
     * This and the delegations below ask the cached episodes in turn: boolean checks are true if
     * any episode says so, and value getters return the first non-null value found. HashMap
     * iteration order is unspecified, so when episodes disagree, which value comes back is not
     * fixed. An empty cache gives false or null.
     */
    @Override
    public boolean isPlatformSupported() {
        boolean platformSupported = false;

        for (IDVRShowRecording recording : _scheduledEpisodes.values()) {
            if (recording.isPlatformSupported()) {
                platformSupported = true;
                break;
            }
        }

        return platformSupported;
    }

    /**
     * First non-null platform string found among the cached episodes.
     */
    @Override
    public String getPlatforms() {
        String platforms = null;

        for (IDVRShowRecording recording : _scheduledEpisodes.values()) {
            if (recording.getPlatforms() != null) {
                platforms = recording.getPlatforms();
                break;
            }
        }

        return platforms;
    }

    /**
     * True if any cached episode has a streaming service attached.
     */
    @Override
    public boolean hasStreamingService() {
        boolean hasStreamingService = false;

        for (IDVRShowRecording recording : _scheduledEpisodes.values()) {
            if (recording.hasStreamingService()) {
                hasStreamingService = true;
                break;
            }
        }

        return hasStreamingService;
    }

    @Override
    public IStreamingService getStreamingService() {
        IStreamingService streamingService = null;

        for (IDVRShowRecording recording : _scheduledEpisodes.values()) {
            if (recording.getStreamingService() != null) {
                streamingService = recording.getStreamingService();
                break;
            }
        }

        return streamingService;
    }

    @Override
    public boolean isLocationValid() {
        boolean isLocationValid = false;

        for (IDVRShowRecording recording : _scheduledEpisodes.values()) {
            if (recording.isLocationValid()) {
                isLocationValid = true;
                break;
            }
        }

        return isLocationValid;
    }

    @Override
    public Integer getGeoRestrictions() {
        Integer geoRestrictions = null;

        for (IDVRShowRecording recording : _scheduledEpisodes.values()) {
            if (recording.getGeoRestrictions() != null) {
                geoRestrictions = recording.getGeoRestrictions();
                break;
            }
        }

        return geoRestrictions;
    }

    @Override
    public String getCountries() {
        String countries = null;

        for (IDVRShowRecording recording : _scheduledEpisodes.values()) {
            if (recording.getCountries() != null) {
                countries = recording.getCountries();
                break;
            }
        }

        return countries;
    }

    @Override
    public String getStreamUrl() {
        String streamUrl = null;

        for (IDVRShowRecording recording : _scheduledEpisodes.values()) {
            if (recording.getStreamUrl() != null) {
                streamUrl = recording.getStreamUrl();
                break;
            }
        }

        return streamUrl;
    }

    /**
     * True as soon as one cached episode reports a subscription.
     */
    @Override
    public boolean isSubscribed() {
        boolean isSubscribed = false;

        for (IDVRShowRecording recording : _scheduledEpisodes.values()) {
            if (recording.isSubscribed()) {
                isSubscribed = true;
                break;
            }
        }

        return isSubscribed;
    }

    @Override
    public boolean isSubscribable() {
        boolean isSubscribable = false;

        for (IDVRShowRecording recording : _scheduledEpisodes.values()) {
            if (recording.isSubscribable()) {
                isSubscribable = true;
                break;
            }
        }

        return isSubscribable;
    }
}
