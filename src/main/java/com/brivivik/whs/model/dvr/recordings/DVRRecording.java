/*
 * Base for DVR recordings that wrap a showing and recording options. Most showing and program
 * queries are forwarded to _showing. Changes from the server pass through pending slots:
 * setUpdateStatus and setUpdateOptions stage them, and commitUpdate applies them, merging with
 * _backupOptions when a backup exists. A deleted status ends in remove, which marks the recording
 * invalid and asks the manager to drop it. isStreamable combines the showing status,
 * preference-based entitlement, the streaming service and the station's platform and location
 * checks.
 */
package com.brivivik.whs.model.dvr.recordings;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.model.DVRRoot;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.player.StreamingServiceManager;
import com.brivivik.whs.util.preferences.Development;

import java.util.Calendar;
import java.util.List;

public abstract class DVRRecording extends DVRRoot implements IDVRRecording {

    public DVRRecording()
    {
        super();
        
        _invalid = false;
    }
    
    protected DVRRecording(IDVRManager dvr,String identity)
    {
        super(dvr,identity);
        
        _invalid = false;
    }
    
    protected DVRRecording(IDVRManager dvr,String identity,IShowingBase showing,IDVRRecordingOptions options) {
		super(dvr,identity);

		_showing = showing;
		_options = options;
		
		_invalid = false;
	}

    
    /**
     * Always true here, because getRootRecording returns this unless a subclass overrides it.
     */
    public boolean isRoot()
    {
        return getRootRecording() == this;
    }

    public IDVRRecording getRootRecording()
    {
        return this;
    }

    /**
     * Passing the same options object does nothing, so an existing backup is never overwritten by
     * it. With backup true, the previous options are kept for restoreOptionsFromBackup or for a
     * later reconcile.
     */
    public void setOptions(IDVRRecordingOptions options,boolean backup)
    {
        if(options != _options)
        {
            if(backup)
            {
                _backupOptions = _options;
            }
            
            _options = options;
        }
    }
    
    /**
     * A backup can be restored only once, because it is cleared after use.
     */
    public void restoreOptionsFromBackup()
    {
        if(_backupOptions != null)
        {
            _options = _backupOptions;
            _backupOptions = null;
        }
    }

    public void updateFrom(IDVRRecording update)
    {
        /*
         * Take over the identity of the replacement recording.
         */
        _identity = update.getIdentity();
        
        // Takes the replacement's current status, not its pending update status.
        _status = update.getShowingStatus();
        
        // The existing options object is changed in place, so anyone holding it sees the new
        // values.
        IDVRRecordingOptions options = this.getOptions();
        
        options.copyFromOptions(update.getOptions());
        
        
        // When the replacement has pending options, they are applied on top. With a backup they
        // are reconciled against it; without one they overwrite.
        if(update.getUpdateOptions() != null)
        {
            /*
             * Apply pending option changes from the replacement
             */
            if(update.getBackupOptions() != null)
            {
                options.reconcileWithBackupAndUpdate(update.getBackupOptions(), update.getUpdateOptions());
            }
            else
            {
                options.copyFromOptions(update.getUpdateOptions());
            }
        }
    }
    
    public void commitUpdate()
    {
        // _updateStatus is copied unconditionally, so committing without calling setUpdateStatus
        // first sets the status to whatever that field holds.
        _status = _updateStatus;
        
        if(_updateOptions != null)
        {
            if(_backupOptions != null)
            {
                this.getOptions().reconcileWithBackupAndUpdate(_backupOptions,_updateOptions);
            }
            else
            {
                this.getOptions().copyFromOptions(_updateOptions);
            }
            
            // The pending options are cleared so a second commitUpdate does not apply them again.
            // _backupOptions is left as it is.
            _updateOptions = null;
        }
        
        // The removal runs after the options are applied, so the manager receives the final state.
        if(_updateStatus == DVRShowingStatus.DVRShowingStatusDeleted)
        {
            remove();
        }
    }
    
    public void remove()
    {
        // A recording with no identity is neither marked invalid nor passed to the manager.
        if(_identity != null)
        {
            _invalid = true;
            this.getDvr().removeRecording(this);
        }
    }

    public void delete() {
		this.getDvr().deleteRecording(this);
	}

	public void cancel() {
		this.getDvr().cancelRecording(this);
	}


    public Calendar getStartDate() {
		// The showing accessors need _showing to be set, but the constructors without a showing
		// leave it null.
		return _showing.getStartDate();
	}

	public void setStartDate(Calendar startDate) {
		_showing.setStartDate(startDate);
	}

	public Calendar getEndDate() {
		return _showing.getEndDate();
	}

	public void setEndDate(Calendar endDate) {
		_showing.setEndDate(endDate);
	}

	public long getStartTimeInterval() {
		return _showing.getStartTimeInterval();
	}

	public long getEndTimeInterval() {
		return _showing.getEndTimeInterval();
	}

	public IStationBase getStation() {
		return _showing.getStation();
	}

	public void setStation(IStationBase station) {
		_showing.setStation(station);
	}

	public IProgramBase getProgram() {
		return _showing.getProgram();
	}
	
	public void setProgram(IProgramBase program) {
		_showing.setProgram(program);
	}

	public boolean isSeriesTemplate() {
		return false;
	}

	public String getSortableTitle() {
		return _showing.getProgram().getSortableTitle();
	}

	public String getSortableEpisodeTitle() {
		return _showing.getProgram().getEpisodeTitle();		
	}

	public IProgramBase.EProgrammingType getType() {
		return _showing.getProgram().getType();
	}

	public String getTitle() {
		return _showing.getProgram().getTitle();
	}

	public String getEpisodeTitle() {
		return _showing.getProgram().getEpisodeTitle();
	}

  // compare: ties on the showing are broken by the requested start and stop padding

	@Override
	public int compare(IShowingBase s){
	  // The showing order decides first. Padding only breaks a tie when the other object is also a
	  // DVRRecording and both have options. For example, start offsets 5 and 10 give -1, and 10
	  // and 5 give 1. With 10 and 0 the second branch fails because the other offset must be above
	  // 0, so the stop offsets decide: 0 against 5 gives -1. Any other case stays 0.
	  int c = _showing.compare(s);

	  if(c == 0 && _options != null){
	    if(s instanceof DVRRecording){
	      IDVRRecordingOptions recordingOptions = ((DVRRecording)s).getOptions();
	      if(recordingOptions != null){
	        // Shorter requested start padding sorts first
	        if(this._options.getStartOffset().getValue() < recordingOptions.getStartOffset().getValue()){
	          c = -1;
	        }
	        // Longer requested start padding sorts last
	        else if(recordingOptions.getStartOffset().getValue() > 0 &&
	                       this._options.getStartOffset().getValue() > recordingOptions.getStartOffset().getValue()){
	          c = 1;
	        }
	        // Shorter requested end padding sorts first
	        else if(this._options.getStopOffset().getValue() < recordingOptions.getStopOffset().getValue()){
	          c = -1;
	        }
	      }
	    }
	  }

	  return c;
	}

    /**
     * A series template sorts after any non-template. Two templates compare as 0, and two
     * non-templates use compare.
     */
    public int compareTime(IShowingBase compare)
    {
        boolean thisSeries = isSeriesTemplate();
        boolean compareSeries = compare.isSeriesTemplate();
        
        int ret = 0;
        
        if(thisSeries && !compareSeries)
        {
            ret = 1;
        }
        else if(compareSeries && !thisSeries)
        {
            ret = -1;
        }
        else if(!thisSeries && !compareSeries)
        {
            ret = compare(compare);
        }
        
        return ret;
    }

    public int compareStationChannel(IShowingBase compare) {
        return 0;
    }

    public int compareStationChannelByName(IShowingBase compare) {
        return 0;
    }

    public int onAirAt(Calendar time, IDVRRecordingOptions options) {
		return _showing.onAirAt(time, options);
	}

	public boolean onAirBetween(Calendar start, Calendar end) {
		return _showing.onAirBetween(start, end);
	}

	public int getPremiere() {
		return 0;
	}

	public void setPremiere(int premiere) {
	}

	public int getTvRating() {
		return _showing.getTvRating();
	}

	public void setTvRating(int tvRating) {
	}

	public boolean isEpisode()
    {
		return _showing.isEpisode();
	}

	public boolean isRecordable() {
		return false;
	}

	public boolean isLive() {
		return _showing.isLive();
	}

	public boolean isRepeat() {
		return _showing.isRepeat();
	}

	public boolean isHD() {
		return _showing.isHD();
	}

    public boolean isPPV() {
        return false;
    }

    public int getCost() {
        return 0;
    }

    public boolean isImpulse() {
        return false;
    }

    public String upsertDB(ISQLiteManager sqliteManager) {
        return null;
    }

    public Calendar getPurchaseCutoff() {
        return null;
    }

    public int getPpvBlock() {
        return 0;
    }

    @Override
    public List<? extends IShowingBase> getShowingsInBlock() {
        return null;
    }

    public DVRShowingStatus getDisplayStatus() {
		// A complete recording kept forever is reported as DVRShowStatusForever. All other
		// statuses pass through unchanged.
		DVRShowingStatus status = getShowingStatus();
		if (status == DVRShowingStatus.DVRShowingStatusComplete) {
			if (getOptions().getKeep() == IDVRRecordingOptions.DVRRecordingKeepOption.DVRRecordingKeepForever) {
				status = DVRShowingStatus.DVRShowStatusForever;
			}
		}
		return status;
	}
	
    public boolean isInvalid()
    {
        return _invalid;
    }

	//default implementations of the streaming checks
	public boolean hasRecordings() { return true; }
    public boolean isStreamable() {
        // The checks short-circuit left to right, so the station's platform and location checks
        // run only after the status, entitlement, subscription and service tests pass. Since
        // isSubscribable is false here, the subscription clause always passes. In development, the
        // disable-streaming-check preference replaces the platform and location checks.
        return (((getShowingStatus() == DVRShowingStatus.DVRShowingStatusComplete) || (getShowingStatus() == DVRShowingStatus.DVRShowingStatusInProgress)) &&
                isEntitled() &&
                ((!isSubscribable()) || isSubscribed()) &&
                hasStreamingService() &&
                ((MoxiSharedPreferences.getInstance().isDevelopment() &&
                  Development.getInstance().getDisableStreamingCheck()) ||
                 (isPlatformSupported() && isLocationValid())));
    }
    public boolean isEntitled() {
        // Both preference flags must be set. A missing flag counts as false.
        return (MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_android", false) &&
                MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_dvr", false));
    }
    public boolean isPlatformSupported() {
        return getStation().isPlatformSupported();
    }
    public String getPlatforms() {
        return getStation().getPlatforms();
    }
    public boolean hasStreamingService() {
        return (getStreamingService() != null);
    }
    public IStreamingService getStreamingService() {
        // The service is looked up again on every call, and hasStreamingService uses this lookup.
        return StreamingServiceManager.getInstance().serviceForShowing(this);
    }
    public boolean isLocationValid() {
        return getStation().isLocationValid();
    }
    public Integer getGeoRestrictions() {
        return getStation().getGeoRestrictions();
    }
    public String getCountries() {
        return getStation().getCountries();
    }
    public String getStreamUrl() {
        return null;
    }
    public boolean isSubscribed() {
        return getStation().isSubscribed();
    }
    public boolean isLicensed() {
        return true;
    }
    public boolean isSubscribable() {
        return false;
    }
    public String getDrmType() {
        return null;
    }
    public boolean hasDrmTypeValidation() {
        return false;
    }

    /* Accessors */

    public IShowingBase getShowing() {
        return _showing;
    }
    
    public void setShowing(IShowingBase showing) {
        _showing = showing;
    }

    public IDVRRecordingOptions getOptions() {
        return _options;
    }

    public void setOptions(IDVRRecordingOptions options) {
        _options = options;
    }
		
	public IDVRRecording.DVRShowingStatus getShowingStatus() {
	    return _status;
    }
	
    public IDVRRecording.DVRShowingStatus getUpdateStatus() {
        return _updateStatus;
    }

    public void setUpdateStatus(IDVRRecording.DVRShowingStatus status) {
        _updateStatus = status;
    }

    public IDVRRecordingOptions getUpdateOptions() {
        return _updateOptions;
    }

    public void setUpdateOptions(IDVRRecordingOptions options) {
        _updateOptions = options;
    }

	public String getRequestStatus() {
	    return _requestStatus;
    }
	
	public void setRequestStatus(String status) {
	    _requestStatus = status;
    }
    
    public IDVRRecordingOptions getBackupOptions()
    {
        return _backupOptions;
    }


	protected IShowingBase _showing;
	protected IDVRRecordingOptions _options;
	protected DVRShowingStatus _status;
	/**
	 * Staged by setUpdateStatus and copied into _status by commitUpdate.
	 */
	protected DVRShowingStatus _updateStatus;
	protected String _requestStatus;
	/**
	 * The options in force before the last setOptions call with backup set to true.
	 */
	protected IDVRRecordingOptions _backupOptions;
	/**
	 * Pending options that commitUpdate applies and then clears.
	 */
	protected IDVRRecordingOptions _updateOptions;
	
	/**
	 * Set to true only by remove, and only for a recording that has an identity.
	 */
	protected boolean _invalid;

}
