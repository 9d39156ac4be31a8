/*
 * Extends the recording options with series rules: an episode limit, whether repeats are recorded,
 * a daily time window in minutes past midnight, a day-of-week selection and a priority. Copying,
 * equality and reconciling are overridden to cover these fields when the other object is a
 * DVRSeriesOptions, and to fall back to the three shared fields otherwise. Reconciling runs in a
 * fixed order, with the base fields first and the series fields after.
 */
package com.brivivik.whs.model.dvr.recordings;

import com.brivivik.whs.util.configuration.Configuration;

public class DVRSeriesOptions extends DVRRecordingOptions implements IDVRSeriesOptions {

	IDVRSeriesOptions.DVRSeriesLimitOption _limit;
	boolean _repeats;
	int _timeSlotStart;
	int _timeSlotEnd;
	IDVRSeriesOptions.DVRSeriesDOWOption _days;
	IDVRSeriesOptions.DVRSeriesPriorityOption _priority;
	
	/**
	 * _priority is not assigned here, so it stays null until it is set or copied.
	 */
	public DVRSeriesOptions() {
        _startOffset = DVRRecordingStartOption.DVRRecordingStartOnTime;
        _stopOffset = DVRRecordingStopOption.DVRRecordingStopOnTime;
        _keep = DVRRecordingKeepOption.DVRRecordingKeepSpace;
        _limit = DVRSeriesLimitOption.DVRSeriesLimitNone;
        _repeats = true;
        _timeSlotStart = 0;
        // The default window of 0 to 1439 covers the whole day, since 1439 is 24*60-1, the last
        // minute before midnight.
        _timeSlotEnd = 1439; // minutes past midnight
        _days = DVRSeriesDOWOption.DVRSeriesDOWAll;
    }
	
	/**
	 * The implicit super() sets the base defaults first, and every field is then overwritten from
	 * the arguments. The time slot values are stored without a range check.
	 */
	public DVRSeriesOptions(DVRRecordingStartOption start, DVRRecordingStopOption stop, DVRRecordingKeepOption keep, 
			boolean repeats, int timeSlotStart, int timeSlotEnd, DVRSeriesPriorityOption priority, 
			DVRSeriesLimitOption limit, DVRSeriesDOWOption days) {
		_startOffset = start;
        _stopOffset = stop;
        _keep = keep;
        _limit = limit;
        _repeats = repeats;
        _timeSlotStart = timeSlotStart;
        _timeSlotEnd = timeSlotEnd;
        _priority = priority;
        _days = days;
	}

	
	@Override
	public void writeToConfiguration(Configuration configuration) {
	}

	@Override
	public boolean isEqualToOptions(IDVRRecordingOptions options) {
		// options must be a DVRSeriesOptions. Any other type is not equal.
		if (!(options instanceof DVRSeriesOptions))
			return false;
		DVRSeriesOptions op = (DVRSeriesOptions) options;
		
		// super also requires the same runtime class, so a subclass of DVRSeriesOptions never
		// equals a plain DVRSeriesOptions with identical fields.
		return super.isEqualToOptions(options)
				&& _limit == op.getLimit()
				&& _repeats == op.getRepeats()
				&& _timeSlotStart == op.getTimeslotStart()
				&& _timeSlotEnd == op.getTimeslotEnd()
				&& _priority == op.getPriority()
				&& _days == op.getDays();
	}
	
	
	
	@Override
	public DVRSeriesLimitOption getLimit() {
		return _limit;
	}

	@Override
	public boolean getRepeats() {
		return _repeats;
	}

	@Override
	public int getTimeslotStart() {
		return _timeSlotStart;
	}

	@Override
	public int getTimeslotEnd() {
		return _timeSlotEnd;
	}

	@Override
	public DVRSeriesPriorityOption getPriority() {
		return _priority;
	}

	@Override
	public DVRSeriesDOWOption getDays() {
		return _days;
	}

	@Override
	public void setLimit(DVRSeriesLimitOption limit) {
		_limit = limit;
	}

	@Override
	public void setRepeats(boolean repeats) {
		_repeats = repeats;
	}

	@Override
	public void setTimeslotStart(int start) {
		_timeSlotStart = start;
	}

	@Override
	public void setTimeslotEnd(int end) {
		_timeSlotEnd = end;
	}

	@Override
	public void setPriority(DVRSeriesPriorityOption priority) {
		_priority = priority;
	}

	@Override
	public void setDays(DVRSeriesDOWOption days) {
		_days = days;
	}
	
	@Override
	public void copyFromOptions( IDVRRecordingOptions copyOptions) {
        // Only a DVRSeriesOptions source supplies the series fields. Any other source goes through
        // the base copy, which leaves limit, repeats, time slot, priority and days as they were.
        if (copyOptions instanceof DVRSeriesOptions) {
        	DVRSeriesOptions sOptions = (DVRSeriesOptions) copyOptions;
            _startOffset = sOptions.getStartOffset();
            _stopOffset = sOptions.getStopOffset();
            _keep = sOptions.getKeep();
            _limit = sOptions.getLimit();
            _repeats = sOptions.getRepeats();
            _timeSlotStart = sOptions.getTimeslotStart();
            _timeSlotEnd = sOptions.getTimeslotEnd();
            _priority = sOptions.getPriority();
            _days = sOptions.getDays();
        } else {
            super.copyFromOptions(copyOptions);
        }
    }

	
	@Override
	public void reconcileWithBackupAndUpdate(IDVRRecordingOptions backupOptions, IDVRRecordingOptions update) {
		// The base fields are reconciled first, whatever the argument types are, so a plain backup
		// and update can still change start, stop and keep here.
		super.reconcileWithBackupAndUpdate(backupOptions, update);
		
        // Series fields are merged only when both backup and update are DVRSeriesOptions. For
        // example, a timeslotEnd of 1439 in the backup and 1320 in the update sets this object's
        // end to 1320. Equal values leave this object's own value in place.
        if ( backupOptions == null || ! (backupOptions instanceof DVRSeriesOptions) || update == null || ! (update instanceof DVRSeriesOptions))
            return;
        
        IDVRSeriesOptions bo = (IDVRSeriesOptions) backupOptions;
        IDVRSeriesOptions uo = (IDVRSeriesOptions) update;
        
        if ( bo.getLimit() != uo.getLimit() )
            setLimit(uo.getLimit());
        
        if ( bo.getPriority() != uo.getPriority() )
            setPriority(uo.getPriority());
        
        if ( bo.getRepeats() != uo.getRepeats() )
            setRepeats(uo.getRepeats());
        
        if ( bo.getTimeslotEnd() != uo.getTimeslotEnd() )
            setTimeslotEnd(uo.getTimeslotEnd());
        
        if ( bo.getTimeslotStart() != uo.getTimeslotStart() )
            setTimeslotStart(uo.getTimeslotStart());
        
        if ( bo.getDays() != uo.getDays() )
            setDays(uo.getDays());
		
	}

}
