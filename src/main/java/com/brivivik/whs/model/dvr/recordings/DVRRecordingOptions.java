/*
 * Holds the three per-recording choices as enum values: start offset, stop offset and keep policy.
 * The defaults are an on-time start and stop and keep-by-space. Instances are copied with
 * copyFromOptions or the static optionsFromOptions, compared field by field with isEqualToOptions,
 * and merged with reconcileWithBackupAndUpdate. That merge applies only the fields an update
 * changed relative to a backup. DVRSeriesOptions overrides these methods to carry its series
 * fields as well.
 */
package com.brivivik.whs.model.dvr.recordings;

import com.brivivik.whs.util.configuration.Configuration;

public class DVRRecordingOptions implements IDVRRecordingOptions {

	IDVRRecordingOptions.DVRRecordingStartOption _startOffset;
	IDVRRecordingOptions.DVRRecordingStopOption _stopOffset;
	IDVRRecordingOptions.DVRRecordingKeepOption _keep;
	
	public DVRRecordingOptions() {
        _startOffset = DVRRecordingStartOption.DVRRecordingStartOnTime;
        _stopOffset = DVRRecordingStopOption.DVRRecordingStopOnTime;
        _keep = DVRRecordingKeepOption.DVRRecordingKeepSpace;
    }
	
    public DVRRecordingOptions(DVRRecordingStartOption start, DVRRecordingStopOption stop, DVRRecordingKeepOption keep) {
    	// The no-argument constructor runs first, and the given values then overwrite its
    	// defaults.
    	this();
        _startOffset = start;
        _stopOffset = stop;
        _keep = keep;
    }

    public DVRRecordingOptions(DVRRecordingOptions dvrRecordingOptions) {
        // The argument is a DVRRecordingOptions, so this resolves to the more specific private
        // overload, which reads the source fields directly instead of through getters.
        copyFromOptions(dvrRecordingOptions);
    }

    private void copyFromOptions(DVRRecordingOptions source) {
        _startOffset = source._startOffset;
        _stopOffset = source._stopOffset;
        _keep = source._keep;
    }

    @Override
    public boolean isEqualToOptions(IDVRRecordingOptions options) {
        // The runtime class must match exactly, so a plain options object never equals a
        // DVRSeriesOptions even when the three shared fields match. options must not be null,
        // since getClass is called on it.
        return (this.getClass().equals( options.getClass()))
				&& _startOffset == options.getStartOffset()
				&& _stopOffset == options.getStopOffset()
				&& _keep == options.getKeep();
    }

    @Override
    public DVRRecordingStartOption getStartOffset() {
        return _startOffset;
    }

    @Override
    public void setStartOffset( DVRRecordingStartOption ds) {
        _startOffset = ds;
    }

    @Override
    public DVRRecordingStopOption getStopOffset() {
        return _stopOffset;
    }

    @Override
    public void setStopOffset( DVRRecordingStopOption ds) {
        _stopOffset = ds;
    }

    @Override
    public DVRRecordingKeepOption getKeep() {
        return _keep;
    }

    @Override
    public void setKeep( DVRRecordingKeepOption dk) {
        _keep = dk;
    }

    @Override
    public void writeToConfiguration(Configuration config) {
    }

    public static IDVRRecordingOptions optionsFromOptions(IDVRRecordingOptions options) {
    	IDVRRecordingOptions newOptions;
    	
    	// A series source yields a DVRSeriesOptions copy. That copy takes the series fields only
    	// when the source is a DVRSeriesOptions; otherwise only the three shared fields are
    	// copied.
    	if (options instanceof IDVRSeriesOptions) {
    		newOptions = new DVRSeriesOptions();
    		newOptions.copyFromOptions(options);
    	} else {
    		newOptions = new DVRRecordingOptions();
    		newOptions.copyFromOptions(options);
    	}
    	
        return newOptions;
    }

    @Override
    public void copyFromOptions( IDVRRecordingOptions copyOptions) {
        _startOffset = copyOptions.getStartOffset();
        _stopOffset = copyOptions.getStopOffset();
        _keep = copyOptions.getKeep();
    }

    @Override
    public void reconcileWithBackupAndUpdate(IDVRRecordingOptions backupOptions, IDVRRecordingOptions update) {
        // This is a three-way merge: a field is taken from update only when it differs from
        // backupOptions, so a local change to a field the update left alone survives. For example,
        // with keep set to the same value in both backup and update, this object's keep stays as
        // it is. A null backup or update changes nothing.
        if ( backupOptions == null || update == null )
            return;
        
        if ( backupOptions.getStartOffset() != update.getStartOffset() )
            setStartOffset(update.getStartOffset());
        
        if ( backupOptions.getStopOffset() != update.getStopOffset() )
            setStopOffset(update.getStopOffset());
        
        if ( backupOptions.getKeep() != update.getKeep() )
            setKeep(update.getKeep());
        
    }
}
