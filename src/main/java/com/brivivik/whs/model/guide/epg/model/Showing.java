/*
 * Represents one scheduled showing read from a database cursor row, adding recording state,
 * schedule, caption and suitability flags, and streaming checks to the shared showing base. bind
 * must run before the flag, recording and position getters return row data; until then the flags
 * are null, _hasRecordings is false and the position is -1. getShowingStatus combines the bound
 * recording columns with the current time to classify a recorded showing. isStreamable chains
 * entitlement preferences, station checks and a streaming service lookup. Most station-related
 * answers are forwarded to getStation().
 */
package com.brivivik.whs.model.guide.epg.model;

import android.database.Cursor;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.recordings.DVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.ShowingBase;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.player.StreamingServiceManager;
import com.brivivik.whs.util.preferences.Development;

import java.util.GregorianCalendar;

/**
 * Implementation of a showing.
 */
public class Showing extends ShowingBase implements IShowing {
    public static final String DB_COLUMN_TITLE = "program_title";
    public static final String DB_COLUMN_REC_KEEP = "rec_keep";
    public static final String DB_COLUMN_REC_END_OFFSET = "rec_end_offset";
    public static final String DB_COLUMN_REC_STATE = "rec_state";
    public static final String DB_COLUMN_REC_START_OFFSET = "rec_start_offset";
    public static final String DB_COLUMN_SCHED_FLAGS = "sched_flags";
    public static final String DB_COLUMN_SCHED_CAPTION_FLAGS = "sched_caption_flags";
    public static final String DB_COLUMN_SCHED_SUIT_FLAGS = "sched_suit_flags";

    protected IShowingBase.EScheduleFlags _scheduleFlags = null;
    protected IShowingBase.ECaptionFlags _captionFlags = null;
    protected IShowingBase.ESuitabilityFlags _suitabilityFlags = null;
    protected int _recKeep;
    protected int _recEndOffset;
    protected int _recStartOffset;
    /**
     * Set in bind from ColumnHelper.exists on the rec_state column, and gates all of
     * getShowingStatus.
     */
    protected boolean _hasRecordings = false;
    protected int _recStatus = 0;//By default
    /**
     * Cursor row index captured in bind; -1 means bind has not run.
     */
    protected int _position = -1;//By default

    @Override
    public long getDuration() {
        return getEndTimeInterval() - getStartTimeInterval();
    }

    @Override
    public IShowingBase.EScheduleFlags getScheduleFlags() {
        return _scheduleFlags;
    }

    @Override
    public IShowingBase.ECaptionFlags getCaptionFlags() {
        return _captionFlags;
    }

    @Override
    public IShowingBase.ESuitabilityFlags getSuitabilityFlags() {
        return _suitabilityFlags;
    }

    @Override
    public boolean hasRecordings() {
        return _hasRecordings;
    }

    @Override
    public IDVRRecording.DVRShowingStatus getShowingStatus() {
        // The status stays None when there are no recordings, and also when onAirAt returns
        // anything other than -1, 0 or 1, since the switch has no default.
        IDVRRecording.DVRShowingStatus showingStatus = IDVRRecording.DVRShowingStatus.DVRShowingStatusNone;
        if(hasRecordings()){

        	// A recording already marked complete skips the time check and only distinguishes
        	// keep-forever from plain complete.
        	if(_recStatus == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete.getValue()){
        		showingStatus = checkDVRRecordingOption();
        	} else {
	        	// For any other state, the stored start, stop and keep codes are rebuilt into a
	        	// DVRRecordingOptions and the showing is placed relative to now: -1 is reported
	        	// like a finished recording, 0 as in progress and 1 as future.
	        	int onAirResult = onAirAt(new GregorianCalendar(),
	            		new DVRRecordingOptions(IDVRRecordingOptions.DVRRecordingStartOption.fromInt(_recStartOffset), IDVRRecordingOptions.DVRRecordingStopOption.fromInt(_recEndOffset), IDVRRecordingOptions.DVRRecordingKeepOption.fromInt(_recKeep)));
	            switch (onAirResult) {
	                case -1:
	                	showingStatus = checkDVRRecordingOption();
	                    break;
	                case 0:
	                    showingStatus = IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress;
	                    break;
	                case 1:
	                    showingStatus = IDVRRecording.DVRShowingStatus.DVRShowingStatusFuture;
	                    break;
	            }
        	}
        }

        return showingStatus;
    }

    private IDVRRecording.DVRShowingStatus checkDVRRecordingOption() {
		// Only DVRRecordingKeepForever yields DVRShowStatusForever; any other keep value,
		// including the default 0, yields Complete.
		return IDVRRecordingOptions.DVRRecordingKeepOption.fromInt(_recKeep) == IDVRRecordingOptions.DVRRecordingKeepOption.DVRRecordingKeepForever ? IDVRRecording.DVRShowingStatus.DVRShowStatusForever : IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete;
	}

    @Override
    public boolean isRepeat() {
        // Starts as true, so a showing whose flags are not new, and which is not an episode with
        // an original air date, counts as a repeat.
        boolean repeat = true;
        if (_scheduleFlags == null) {
            repeat = false;
        } else if (_scheduleFlags.isNew()) {
            repeat = false;
        } else if (getProgram().getType() == IProgramBase.EProgrammingType.PROGRAMMINGTYPE_EPISODE && getProgram().getOriginalAirDate() != null) {
            // if OAD is within a week, assume not repeat.
            if (getStartDate().getTimeInMillis() - getProgram().getOriginalAirDate().getTimeInMillis() > (7 * 24 * 60 * 60 * 1000)) {
                // The threshold is 7*24*60*60*1000 = 604,800,000 ms, which fits in an int. A start
                // 10 days after the original air date (864,000,000 ms) is a repeat, while exactly
                // 7 days is not, because the test is strictly greater.
                repeat = true;
            } else {
                repeat = false;
            }
        }
        return repeat;
    }

    @Override
    public boolean isHD() {
        return (_scheduleFlags != null && _scheduleFlags.isHDTV());
    }

    @Override
    public int getPosition() {
        return _position;
    }

    @Override
    public void bind(Cursor cursor) {
        super.bind(cursor);
        // Missing flag columns default to 0, so after bind the three flag objects are non-null and
        // the null checks in isRepeat and isHD only matter before binding.
        _scheduleFlags = new IShowingBase.EScheduleFlags(ColumnHelper.getCursorInteger(cursor, DB_COLUMN_SCHED_FLAGS, 0));
        _captionFlags = new IShowingBase.ECaptionFlags(ColumnHelper.getCursorInteger(cursor, DB_COLUMN_SCHED_CAPTION_FLAGS, 0));
        _suitabilityFlags = new IShowingBase.ESuitabilityFlags(ColumnHelper.getCursorInteger(cursor, DB_COLUMN_SCHED_SUIT_FLAGS, 0));
        _hasRecordings = ColumnHelper.exists(cursor,DB_COLUMN_REC_STATE,false);
        _recStatus = ColumnHelper.getCursorInteger(cursor, DB_COLUMN_REC_STATE, 0);
		_recKeep = ColumnHelper.getCursorInteger(cursor, DB_COLUMN_REC_KEEP, 0);
		_recStartOffset = ColumnHelper.getCursorInteger(cursor, DB_COLUMN_REC_START_OFFSET, 0);
		_recEndOffset = ColumnHelper.getCursorInteger(cursor, DB_COLUMN_REC_END_OFFSET, 0);
		// Records the cursor's current row, so the caller must move the cursor to this showing's
		// row before calling bind.
		_position = cursor.getPosition();
    }

    /**
     * Convenience method for getting the start time interval of a Showing without having a Showing object.
     */
    public static long getStartTimeInterval(Cursor cursor) {
        // Falls back to the current time when ColumnHelper cannot supply sched_start_date, so such
        // a row is treated as starting now.
        return ColumnHelper.getCursorCalendar(cursor, "sched_start_date", System.currentTimeMillis()).getTimeInMillis();
    }

    /**
     * Convenience method for getting the end time interval of a Showing without having a Showing object.
     */
    public static long getEndTimeInterval(Cursor cursor) {
        // Same fallback as the start time: a row without sched_end_date is treated as ending now.
        return ColumnHelper.getCursorCalendar(cursor, "sched_end_date", System.currentTimeMillis()).getTimeInMillis();
    }

    @Override
    public ParentalControls.EPCLockType getLockType() {
        return ParentalControls.getInstance().lockTypeForShowing(this, true);
    }

    @Override
    public boolean isStreamable() {
        boolean streamable = false;
        // Entitlement, station subscription and a streaming service are all required. After that,
        // a development build with the streaming check disabled skips the platform and location
        // tests.
        if (isEntitled() && isSubscribed() && hasStreamingService()) {
            MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
            if (prefs.isDevelopment() && Development.getInstance().getDisableStreamingCheck()) {
                streamable = true;
            } else {
                if (isPlatformSupported()) {
                    if (isLocationValid()) {
                        streamable = true;
                    }
                }
            }
        }
        return streamable;
    }

    @Override
    public boolean isEntitled() {
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        // Both preferences default to false, so entitlement is off until both are stored as true.
        return (prefs.getBoolean("mobile_stream_android", false)
                && prefs.getBoolean("mobile_stream_live", false));
    }

    @Override
    public boolean isPlatformSupported() {
        return getStation().isPlatformSupported();
    }

    @Override
    public String getPlatforms() {
        return getStation().getPlatforms();
    }

    @Override
    public boolean hasStreamingService() {
        // Asks StreamingServiceManager on every call, so the answer follows the manager's current
        // state.
        return (getStreamingService() != null);
    }

    @Override
    public IStreamingService getStreamingService() {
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
        return getStation().getStreamUrl();
    }

    @Override
    public boolean isSubscribed() {
        return getStation().isSubscribed();
    }

    @Override
    public boolean isLicensed() {
        // Licensing and DRM are fixed here: always licensed, no DRM type and no DRM validation.
        return true;
    }

    @Override
    public boolean isSubscribable() {
        return getStation().isSubscribable();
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
