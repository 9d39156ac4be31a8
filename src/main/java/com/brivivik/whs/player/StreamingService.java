/*
 * Abstract base for a streaming player service that keeps the audio-language and closed-caption
 * lists along with the user's choices, persisting those choices in shared preferences and handing
 * them to the subclass hooks changeAudioLanguage and changeClosedCaption. State changes leave
 * through attached StatusEventListeners as control, stream, service and debug events, and
 * usage-tracking events go to the shared UsageTracker. The constructor calls initialize() before
 * its own setup, so that hook runs before the subclass's field initializers and constructor body.
 * An operation timer is created here; its expiry raises a fatal timeout error, and every
 * generateError call stops it. Control status is kept as a bitmask of EControlStatus values.
 */
package com.brivivik.whs.player;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.player.Language;
import com.brivivik.whs.util.network.IReachability;
import com.brivivik.whs.util.network.Reachability;
import com.brivivik.whs.util.preferences.ClosedCaption;
import com.brivivik.whs.util.preferences.IClosedCaptionStyle;
import com.brivivik.whs.util.usage.UsageTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class StreamingService implements IStreamingService, SurfaceHolder.Callback {

    /* ---------------------------------------------------------------------- */
    /* --- Constants & Definitions -------------------------------------- */
    /* ---------------------------------------------------------------------- */
    private static String TAG = StreamingService.class.getSimpleName();

    // The maximum of debug events stored in the defined data structure
    private static final int DEBUG_EVENTS_BUFFER = 100;

    /**
     * Preference key read once in the constructor to set the operation timer's expiry in
     * milliseconds.
     */
    private static final String STREAMING_OPERATIONS_TIMEOUT = "streaming_operations_timeout";
    // Default timeout of 2 minutes, overridable through the preferences
    private static final int STREAMING_OPERATIONS_TIMEOUT_DEFAULT_MILLISECONDS = 60 * 2 * 1000;


    /* ---------------------------------------------------------------------- */
    /* --- EAS parameter strings ------------------------------------------ */
    /* ---------------------------------------------------------------------- */

    public static final String EAS_EVENT_TYPE     = "eas_event_type";
    public static final String EAS_EVENT_CHANNEL  = "eas_event_channel";
    public static final String EAS_EVENT_PRIORITY = "eas_event_priority";
    public static final String EAS_EVENT_MESSAGE  = "eas_event_message";
    public static final String EAS_EVENT_DURATION = "eas_event_duration";
    public static final String EAS_EVENT_ID       = "eas_event_id";
    public static final String EAS_ALERT_TYPE     = "eas_alert_type";

    /* ---------------------------------------------------------------------- */
    /* --- Types ---------------------------------------------------------- */
    /* ---------------------------------------------------------------------- */

    public class Dimension {
        private int width = 0;
        private int height = 0;

        public Dimension() {
            // Empty constructor
        }

        public Dimension(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }

    /* ---------------------------------------------------------------------- */
    /* --- Class members -------------------------------------------- */
    /* ---------------------------------------------------------------------- */

    protected ArrayList<Language> _availableLanguages    = new ArrayList<>();
    /**
     * Display labels shown to the user; index 0 holds the "none" label whenever it resolved, so
     * added tracks start at CC1.
     */
    protected ArrayList<String>   _availableClosedCaptions    = new ArrayList<>();
    /**
     * Maps a display label to the internal track name, only for tracks added through
     * addClosedCaption; padding labels from completeClosedCaptionsLoading have no entry.
     */
    protected HashMap<String, String>   _internalClosedCaptions    = new HashMap<>();

    // Selected values from the user preferences
    protected String              _preferredLanguage;
    /**
     * Holds a display label, not an internal name, and may stay null when nothing is stored.
     */
    protected String              _preferredClosedCaption;
    protected boolean             _controlSupported;
    protected boolean 			  _recordingSupported;

    protected EStreamingServiceStatus _status;
    protected EStreamStatus           _streamStatus;
    /**
     * Bitmask of EControlStatus bits, changed only through setControlStatus and
     * clearControlStatus.
     */
    protected int 						_controlStatus;
    /**
     * Listeners in attach order, without duplicates; every notify method walks this list on the
     * calling thread.
     */
    protected List<StatusEventListener> _eventListenerList = new ArrayList<StatusEventListener>();
    protected long _initStartTime = 0;
    /**
     * Subtracted from the current time in sendStopStreamingWithStatus to get the reported
     * duration.
     */
    protected long _streamingStartTime;

    /**
     * Category and labels sent with player usage events; getUsageTrackerLabel picks the label from
     * _currentType.
     */
    public static String USEGE_TRACKER_CATEGORY = "streaming";
    public static String USEGE_TRACKER_LABEL_LIVE = "live";
    public static String USEGE_TRACKER_LABEL_VOD = "vod";
    public static String USEGE_TRACKER_LABEL_RECORDING = "recording";



    /**
     * Read by every caption style getter below, so it must be set before any of them runs or they
     * throw NullPointerException.
     */
    protected IClosedCaptionStyle _ccStyleBySettings;
    protected VideoContentType    _currentType;
    protected String _noneLabel;



    /**
     * Each constant carries the action string passed to the usage tracker.
     */
    public enum UsageTrackerPlayerActions
    {
        START("start"),
        CHANNEL_CHANGE("channel.change"),
        CC_CHANGE("cc.change"),
        LANGUAGE_CHANGE("language.change"),
        CONTENT_CHANGE("content.change"),
        STOP("stop");

        private String _action = null;

        UsageTrackerPlayerActions(String label)
        {
            _action = label;
        }

        public String getAction(){
            return _action;
        }

    }


	/**
	 * Rolling window of at most DEBUG_EVENTS_BUFFER timestamped event lines; _debugInfo instead
	 * holds only the latest stream snapshot.
	 */
	protected ArrayList<String> _debugEvents = new ArrayList<>();
	protected ArrayList<String> _debugInfo = new ArrayList<>();
	/**
	 * updateStreamStatus writes a readable text under the key "Stream Status".
	 */
	protected Map<String, String> _streamInfo = new HashMap<>();
	private View _fragmentView;
    protected boolean _streaming = false;

    protected IReachability _internetReachability = Reachability.getInstance();
    /**
     * Created in the constructor; generateError stops it before reporting.
     */
    protected OperationProgressTimer _operationProgressTimer;

	/* ---------------------------------------------------------------------- */
	/* --- Life Cycle Management -------------------------------------------- */
	/* ---------------------------------------------------------------------- */
	public StreamingService() {
		// _status starts as null, so this first update always takes effect and logs UNINITIALIZED.
		updateStreamingServiceStatus(EStreamingServiceStatus.STREAMING_SERVICE_STATUS_UNINITIALIZED);
		updateStreamStatus(EStreamStatus.STREAM_STATUS_NOT_CONNECTED);

		initialize();

		// Lists filled by initialize() are replaced here by empty ones.
		_availableLanguages = new ArrayList<>();
		// A stored ISO3 code wins; otherwise the default ISO3 language is used.
		_preferredLanguage = MoxiSharedPreferences.getInstance().getString("streaming_preferred_language", null);
		if (null == _preferredLanguage)
			_preferredLanguage = Language.getDefaultISO3Language();

		_availableClosedCaptions = new ArrayList<>();
		_preferredClosedCaption = MoxiSharedPreferences.getInstance().getString("streaming_preferred_closed_caption", null);

		_controlSupported = false;
		_recordingSupported = false;

        // Inserts the "none" label at index 0 of the fresh caption list.
        initClosedCaptions();

        _operationProgressTimer = new OperationProgressTimer();
        // Uses the stored timeout if present, else 120000 ms.
        int expireMiliseconds = MoxiSharedPreferences.getInstance().getInt(STREAMING_OPERATIONS_TIMEOUT, STREAMING_OPERATIONS_TIMEOUT_DEFAULT_MILLISECONDS);
        _operationProgressTimer.setExpirationTime(expireMiliseconds);
        // On expiry the subclass hook runs first, then a fatal timeout error reaches listeners.
        _operationProgressTimer.setOnTimeExpired(new TimeExpiredEvent() {
            @Override
            public void onTimeExpired(int amountTime) {
                operationTimeExpired(amountTime);
                generateError(EErrorSeverity.ERROR_SEVERITY_FATAL, "alert_player_stream_timeout");
            }
        });
	}


    /**
     * Builds the label from the current list size, so with [None] the first track is CC1. With
     * languageKey "en" and easyReading true, an English default locale gives "CC1 (*English)". If
     * the locale's display name equals the key, as with an unknown code, or the key is null, the
     * label stays plain and the easy-read star is dropped. A repeated label overwrites the earlier
     * internal mapping.
     */
    protected void addClosedCaption(String internalName,String languageKey,boolean easyReading)
    {
        String textToDisplay = "CC"+_availableClosedCaptions.size();
        String easyRead = easyReading?"*":"";
        if(null != languageKey) {
            Locale currentLocale = new Locale(languageKey);
            if(!languageKey.equals(currentLocale.getDisplayName())){
                textToDisplay+= " ("+easyRead+currentLocale.getDisplayName()+")";
            }
        }
        _availableClosedCaptions.add(textToDisplay);
        _internalClosedCaptions.put(textToDisplay,internalName);
    }

    /**
     * Pads the list to five entries: [None, CC1 (English)] gains CC2, CC3 and CC4. The stored
     * preference, possibly null, is then re-applied through the subclass hook.
     */
    protected void completeClosedCaptionsLoading()
    {
        for(int i = _availableClosedCaptions.size(); i < 5; i++){
            _availableClosedCaptions.add("CC"+i);
        }

        changeClosedCaption(MoxiSharedPreferences.getInstance().getString("streaming_preferred_closed_caption", null));
    }

    /**
     * Re-adding the "none" label keeps index 0 reserved after clearing.
     */
    protected void removeAllClosedCaptions()
    {
        _availableClosedCaptions.clear();
        _internalClosedCaptions.clear();

        initClosedCaptions();
    }


    /**
     * Needs the application context to resolve the string resource.
     */
    private void initClosedCaptions(){
        _noneLabel = BaseApplication.getAppContext()
                                    .getString(R.string.player_options_cc_none);
       if(null != _noneLabel){
           _availableClosedCaptions.add(0,_noneLabel);
       }
    }

    // abstract function for all service must implement
    protected abstract void changeClosedCaption(String ccName);
    protected abstract void changeAudioLanguage(Language language);
    public abstract String getDrmType();
    protected abstract void initialize();

    /**
     * Does nothing here.
     */
    public void register(Context context) {
	}

	/* ---------------------------------------------------------------------- */
	/* --- Service Capabilities ---------------------------------------------- */
	/* ---------------------------------------------------------------------- */
    public boolean controlSupported() {
        return _controlSupported;
    }
	@Override
	public void setControlSupported(boolean controlSupported) {
		_controlSupported = controlSupported;
	}
	@Override
    public boolean recordingSupported() {
		return _recordingSupported;
	}
	@Override
    public void setRecordingSupported(boolean recordingSupported) {
		_recordingSupported = recordingSupported;
	}
    public String getPreferredLanguage() {
        return _preferredLanguage;
    }

    /**
     * The cached ISO3 code is applied before listeners hear LANGUAGE_LOADED, without checking it
     * against the available list as setPreferredLanguage does. The bundle carries the languages
     * under "key_ss_languages".
     */
    protected void notifyAudioLanguageTracksAvailablility() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("key_ss_languages", _availableLanguages);
        String cachedLanguage = MoxiSharedPreferences.getInstance().getString("streaming_preferred_language", null);
        if (cachedLanguage != null)
            changeAudioLanguage(new Language(cachedLanguage, null));
        notifyControlStatusEvent(EControlStatus.CONTROL_STATUS_LANGUAGE_LOADED, bundle);
    }

    /**
     * Sends the current caption labels under "key_ss_cc_and_subtitle" with CLOSED_CAPTIONS_LOADED.
     */
    protected void notifyCCTracksAvailability() {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("key_ss_cc_and_subtitle", _availableClosedCaptions);
        notifyControlStatusEvent(EControlStatus.CONTROL_STATUS_CLOSED_CAPTIONS_LOADED, bundle);

    }

    /**
     * A language not found by contains() (Language equality) is ignored. Otherwise the order is
     * tracking event, stored ISO3 code, persisted preference, and finally the audio change.
     */
    public void setPreferredLanguage(Language language) {
        if (_availableLanguages.contains(language)) {
			sendEventWithCategory(USEGE_TRACKER_CATEGORY,
					UsageTrackerPlayerActions.LANGUAGE_CHANGE.getAction(),
					null,
					null);
			_preferredLanguage = language.getIso3Language();
            MoxiSharedPreferences.getInstance().putString("streaming_preferred_language", _preferredLanguage);
            changeAudioLanguage(language);
        }
    }

    public String getPreferredClosedCaption() {
        return _preferredClosedCaption;
    }

    /**
     * Returns the live list, so callers that modify it change the service's state; the same holds
     * for the caption and debug getters below.
     */
    public List<Language> getAvailableLanguages() {
        return _availableLanguages;
    }

    @Override
    public List<String> getAvailableClosedCaptions() { return _availableClosedCaptions; }

    @Override
    public Collection<String> getDebugEvents() {
        return _debugEvents;
    }

	@Override
	public Collection<String> getDebugInfo() {
		return _debugInfo;
	}

    public void setPreferredClosedCaption(String preferredClosedCaption) {
        // Null is rejected. With no preference yet, any label is accepted even if absent from the
        // list, for example "CC3" before tracks load; afterwards only listed labels pass. Accepted
        // labels are tracked, persisted and then applied.
        if (preferredClosedCaption != null && (_preferredClosedCaption == null || _availableClosedCaptions.contains(preferredClosedCaption))) {
			sendEventWithCategory(USEGE_TRACKER_CATEGORY,
					UsageTrackerPlayerActions.CC_CHANGE.getAction(),
					null,
					null);
			_preferredClosedCaption = preferredClosedCaption;
			MoxiSharedPreferences.getInstance().putString("streaming_preferred_closed_caption", _preferredClosedCaption);
			changeClosedCaption(_preferredClosedCaption);
        }
    }

    /**
     * value must be a decimal long or Long.parseLong throws NumberFormatException. The log line
     * joins the parts with dots: streaming, stop, live, "42" gives "streaming.stop.live.42"; "007"
     * is logged as 7.
     */
    protected void sendEventWithCategory(String category,
                                         String action,
                                         String label,
                                         String value){
        UsageTracker.getSharedTracker().sendEventWithCategory(category, action, label, value != null? Long.valueOf(Long.parseLong(value)):null);

        String formattedValue = "";
        if( value != null){
            formattedValue = "." +Long.parseLong(value);
        }

        String formattedLabel = "";
        if(null != label)
        {
            formattedLabel = "."+label;
        }

        Log.d(TAG, String.format("%s.%s%s%s", category, action, formattedLabel, formattedValue));
    }
    /**
     * status and drmType are appended with no separator, and a null one prints as "null".
     */
    protected void sendEventWithCategory(String category,
                                         String action,
                                         String label,
                                         String value, String status, String drmType){
        UsageTracker.getSharedTracker().sendEventWithCategory(category, action, label, value != null? Long.valueOf(Long.parseLong(value)):null, status, drmType);

        String formattedValue = "";
        if( value != null){
            formattedValue = "." +Long.parseLong(value);
        }

        String formattedLabel = "";
        if(null != label)
        {
            formattedLabel = "."+label;
        }

        Log.d(TAG, String.format("%s.%s%s%s%s%s", category, action, formattedLabel, formattedValue, status, drmType));
    }

    @Override
	public void sendStopStreamingWithStatus(String status, String drmType) {
		// Whole seconds by integer division: start 10000 ms and now 95500 ms gives "85".
		String streamingDuration = Long.toString((System.currentTimeMillis() - _streamingStartTime) / 1000);
		sendEventWithCategory(USEGE_TRACKER_CATEGORY,
				UsageTrackerPlayerActions.STOP.getAction(),
				getUsageTrackerLabel(),
				streamingDuration, status, drmType);
	}

	/**
	 * VOD maps to vod, SHOWING to live, and any other value, including null, to recording.
	 */
	protected String getUsageTrackerLabel() {
		return _currentType == VideoContentType.VOD? USEGE_TRACKER_LABEL_VOD:
				(_currentType == VideoContentType.SHOWING)?USEGE_TRACKER_LABEL_LIVE :USEGE_TRACKER_LABEL_RECORDING;
	}

	@Override
    public boolean isEntitlementRequired() {
        return false;
    }

    @Override
    public boolean isConnectionAvailable() {

        boolean isConnected = true;
        // The cellular check comes first: on WWAN with "player_watch_over_wwan" off (default
        // false) the stream is refused. Otherwise an unreachable network fails. At most one fatal
        // error is raised per call, and it also stops the operation timer.
        if(_internetReachability.isReachableViaWWAN() && !MoxiSharedPreferences.getInstance().getBoolean("player_watch_over_wwan", false)){
            isConnected = false;
            generateError(EErrorSeverity.ERROR_SEVERITY_FATAL, "alert_stream_disabled_for_wwan");
        }else if(!_internetReachability.isReachable()){
            isConnected = false;
            generateError(EErrorSeverity.ERROR_SEVERITY_FATAL, "alert_stream_not_connected");
        }
        return isConnected;
    }

    /* ---------------------------------------------------------------------- */
    /* --- Service Status Observing ------------------------------------------ */
    /* ---------------------------------------------------------------------- */
	@Override
    public void attach(StatusEventListener statusEventListener) {
		Log.i(TAG, "attach");
		// Attaching or detaching from inside a listener callback changes the list while a notify
		// loop iterates it, which makes ArrayList throw ConcurrentModificationException.
		if (!_eventListenerList.contains(statusEventListener))
			_eventListenerList.add(statusEventListener);
	}

	@Override
    public void detach(StatusEventListener statusEventListener) {
		Log.i(TAG, "detach");
		if (_eventListenerList.contains(statusEventListener))
			_eventListenerList.remove(statusEventListener);
	}

	@Override
	public void setFragmentView(View fragmentView) {
		_fragmentView = fragmentView;
	}

	@Override
	public View getFragmentView() {
		return _fragmentView;
	}

    /**
     * Errors always travel as CONTROL_ERROR with severity and alert key in the bundle; the timer
     * is stopped first, ending the pending timeout countdown.
     */
    protected void generateError(final EErrorSeverity severity, final String alertKey) {
        _operationProgressTimer.stop();
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_ss_error_severity", severity);
        bundle.putString("key_ss_error_alert_key", alertKey);
        notifyControlStatusEvent(EControlStatus.CONTROL_ERROR, bundle);
    }
    /**
     * Same as above plus "key_ss_error_alert_arg" for a message argument.
     */
    protected void generateError(final EErrorSeverity severity, final String alertKey, final String arg) {
        _operationProgressTimer.stop();
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_ss_error_severity", severity);
        bundle.putString("key_ss_error_alert_key", alertKey);
        bundle.putString("key_ss_error_alert_arg", arg);
        notifyControlStatusEvent(EControlStatus.CONTROL_ERROR, bundle);
    }
    protected void notifyControlStatusEvent(final EControlStatus controlStatus, final Bundle extras) {
        Bundle bundle = extras;
        // Listeners never receive a null bundle; they all share the same instance.
        if (null == bundle)
            bundle = new Bundle();
        for (StatusEventListener listener : _eventListenerList) {
            listener.onControlStatus(controlStatus, bundle);
        }
    }

    protected void notifyStreamingStatusEvent(final EStreamStatus streamStatus, final Bundle extras) {
        Bundle bundle = extras;
        if (null == bundle)
            bundle = new Bundle();
        for (StatusEventListener listener : _eventListenerList) {
            listener.onStreamingStatus(streamStatus, bundle);
        }
    }

    protected void notifyServiceStatusEvent(final EStreamingServiceStatus serviceStatus, final Bundle extras) {
        Bundle bundle = extras;
        if (null == bundle)
            bundle = new Bundle();
        for (StatusEventListener listener : _eventListenerList) {
            listener.onServiceStatus(serviceStatus, bundle);
        }
    }

    /**
     * Formats "[HH:mm:ss.SSS]: text", for example "[14:03:07.250]: buffering", with null text
     * becoming empty. Event lines are appended and the oldest dropped past 100 entries. Stream
     * info instead replaces _debugInfo with the raw untimestamped text, and that raw value,
     * possibly null, is what listeners get. Other types are only forwarded.
     */
    protected void notifyDebugEvent(final EStreamingDebugInfoType debugInfoType, final String debugInfo) {
    	Date now = new Date();
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS",Locale.getDefault());
    	String strDate = sdf.format(now);
    	String reportData = String.format("[%s]: %s", strDate, debugInfo != null? debugInfo : "");

    	if (debugInfoType == EStreamingDebugInfoType.DEBUG_INFO_EVENTS) {
    		_debugEvents.add(reportData);
    		while (_debugEvents.size() > DEBUG_EVENTS_BUFFER) {
    			_debugEvents.remove(0);
    		}
    	} else if (debugInfoType == EStreamingDebugInfoType.DEBUG_INFO_STREAM) {
    		reportData = debugInfo;
    		_debugInfo.clear();
    		_debugInfo.add(reportData);
    	}
    	for (StatusEventListener listener : _eventListenerList) {
            listener.onDebugEvent(debugInfoType, reportData);
        }
    }

    /**
     * Only the stream type is stored, replacing _debugInfo with the list's contents; event lists
     * are forwarded but not buffered, and a null list with the stream type throws in addAll.
     */
    protected void notifyDebugEvent(final EStreamingDebugInfoType debugInfoType, final ArrayList<String> debugInfo) {
    	if (debugInfoType != EStreamingDebugInfoType.DEBUG_INFO_EVENTS) {
			if (debugInfoType == EStreamingDebugInfoType.DEBUG_INFO_STREAM) {
				_debugInfo.clear();
				_debugInfo.addAll(debugInfo);
			}
		}
        for (StatusEventListener listener : _eventListenerList) {
            listener.onDebugEvent(debugInfoType, debugInfo);
        }
    }

    /**
     * Repeating the current status does nothing; a change is only logged, not sent to listeners.
     */
    protected void updateStreamingServiceStatus(final EStreamingServiceStatus serviceStatus) {
        if (serviceStatus != _status) {
            _status = serviceStatus;
            switch (_status) {
                case STREAMING_SERVICE_STATUS_UNINITIALIZED:
                    Log.v(TAG, "Service Status: UNINITIALIZED");
                    break;
                case STREAMING_SERVICE_STATUS_INITIALIZED:
                    Log.v(TAG, "Service Status: INITIALIZED");
                    break;
                case STREAMING_SERVICE_STATUS_CONNECTED:
                    Log.v(TAG, "Service Status: CONNECTED");
                    break;
            }
        }
    }

    /**
     * Always overwrites, even with the same value; any status missing from the switch is recorded
     * as "Unknown". Listeners are not notified.
     */
    protected void updateStreamStatus(final EStreamStatus streamStatus) {
        _streamStatus = streamStatus;
        String streamStatusValue = "Unknown";
        switch (_streamStatus) {
            case STREAM_STATUS_NOT_CONNECTED:
                streamStatusValue = "Not Connected";
                break;
            case STREAM_STATUS_CONNECTED:
                streamStatusValue = "Connected";
                break;
            case STREAM_STATUS_CONNECTING:
                streamStatusValue = "Connecting...";
                break;
            case STREAM_STATUS_STARTING:
                streamStatusValue = "Starting...";
                break;
            case STREAM_STATUS_BUFFERING:
                streamStatusValue = "Buffering...";
                break;
            case STREAM_STATUS_OPTIMIZING:
                streamStatusValue = "Optimizing...";
                break;
            case STREAM_STATUS_STREAMING:
                streamStatusValue = "Streaming";
                break;
        }
        _streamInfo.put("Stream Status", streamStatusValue);
    }

	protected void setControlStatus(final EControlStatus controlStatus) {
		Log.d(TAG, "Control Status SET  \t"+ controlStatus.name());
		// Bits accumulate, and setting STOPPING also clears STARTING, so a state with STARTING set
		// ends with STOPPING set and STARTING clear.
		_controlStatus |= controlStatus.getStatus();
		if (controlStatus == EControlStatus.CONTROL_STATUS_STOPPING) {
			_controlStatus &= ~EControlStatus.CONTROL_STATUS_STARTING.getStatus();
		}

        // The log reads IDLE only when the whole mask equals IDLE's value.
        if (_controlStatus == EControlStatus.CONTROL_STATUS_IDLE.getStatus()) {
            Log.v(TAG, "Control Status: IDLE");
        } else {
            Log.v(TAG, String.format("Control Status: BUSY (%d)", _controlStatus));
        }
	}

    protected void clearControlStatus(final EControlStatus controlStatus) {
		Log.d(TAG, "Control Status CLEAR \t"+ controlStatus.name());
        // Clearing a bit that is not set leaves the mask unchanged.
        _controlStatus &= ~controlStatus.getStatus();

        if (_controlStatus == EControlStatus.CONTROL_STATUS_IDLE.getStatus()) {
            Log.v(TAG, "Control Status: IDLE");
        } else {
            Log.v(TAG, String.format("Control Status: BUSY (%d)", _controlStatus));
        }
    }

    protected void updateStreaming(boolean streaming) {
        _streaming = streaming;
    }

    /**
     * Each style getter reads one value from _ccStyleBySettings and wraps it with the flag false.
     */
    public ClosedCaptionValue getTextSize(){
        float value = _ccStyleBySettings.getTextSize();
        return newResult(false,value);
    }
    public ClosedCaptionValue getTextColor(){
        float value = _ccStyleBySettings.getTextColor();
        return newResult(false,value);
    }
    public ClosedCaptionValue getTextOpacity(){
        float value = _ccStyleBySettings.getTextOpacity();
        return newResult(false,value);
    }
    public ClosedCaptionValue getTextEdgeType(){
        float value = _ccStyleBySettings.getEdgeType();
        return newResult(false,value);
    }
    public ClosedCaptionValue getTextEdgeColor(){
        float value = _ccStyleBySettings.getEdgeColor();
        return newResult(false,value);
    }
    public ClosedCaptionValue getBackgroundColor(){
        float value = _ccStyleBySettings.getBackgroundColor();
        return newResult(false,value);
    }
    public ClosedCaptionValue getBackgroundOpacity(){
        float value = _ccStyleBySettings.getBackgroundOpacity();
        return newResult(false,value);
    }
    public ClosedCaptionValue getTextHighlightColor(){
        float value =  _ccStyleBySettings.getTextHighlightColor();
        return newResult(false,value);
    }
    public ClosedCaptionValue getTextHighlightOpacity(){
        float value = _ccStyleBySettings.getTextHighlightOpacity();
        return newResult(false,value);
    }
    public String getFontFamily(){
        return _ccStyleBySettings.getFontFamily();
    }




    /**
     * Lookups are delegated to ShowingHelper.
     */
    public IShowingBase getStreamableShowing(String channelId, VideoContentType type)
{
    return ShowingHelper.getShowing(channelId,type);
}

    public IShowingBase getStreamableShowing(String resourceId, VideoContentType type, String groupId)
    {
        return ShowingHelper.getShowing(resourceId,type,groupId);
    }

    public IShowingBase getUpdatedShowing(int stationId,long timeOffset)
    {
        return ShowingHelper.checkCurrentShowing(stationId,timeOffset);
    }

    /**
     * Base default is no showing and an unknown quality.
     */
    public IShowingBase getCurrentShowing(){
        return null;
    }

    public EStreamQuality streamingQuality(){
        return EStreamQuality.STREAM_QUALITY_UNKNOWN;
    }

    protected IClosedCaptionStyle getCurrentCCStyle()
    {
        // Picks the custom style once the user has changed it, else the default; the result is
        // only returned, not stored in _ccStyleBySettings.
        IClosedCaptionStyle result = ClosedCaption.getInstance().isStyleChanged()?
                ClosedCaption.getInstance().getCustomStatus():
                ClosedCaption.getInstance().getDefaultStatus();
        return result;
    }

    protected ClosedCaptionValue newResult(Boolean flag,float value)
    {
        ClosedCaptionValue result = new ClosedCaptionValue(flag,value);
        return result;
    }

    /**
     * Maps numeric ids to the style getters: 4 returns background opacity, 11 text opacity. Ids
     * with no case, such as 0, 9 or 10, return 0.
     */
    protected float getClosedCaptionStyle(int featureid)
    {
        final int feature = featureid;
        ClosedCaptionValue result=null;
        switch(feature)
        {
            case 3:
                result = getBackgroundColor();
                break;
            case 4:
                result = getBackgroundOpacity();
                break;
            case 2:
                result = getTextColor();
                break;
            case 6:
                result = getTextEdgeColor();
                break;
            case 5:
                result = getTextEdgeType();
                break;
            case 11:
                result = getTextOpacity();
                break;
            case 1:
                result = getTextSize();
                break;
            case 8:
                result = getTextHighlightColor();
                break;
            case 7:
                result = getTextHighlightOpacity();
                break;
            default:
                //unknown feature
                result = newResult(false, 0);
                break;
        }
        return result.getValue();
    }

    /**
     * Stop, pause and resume act at the position from getCurrentOffset().
     */
    public void stopStreaming() {
        stopStreamingAtOffset(getCurrentOffset());
    }

    public void pauseStreaming() {
        pauseStreamAtOffset(getCurrentOffset());
    }

    public void resumeStreaming() {
        resumeStreamAtOffset(getCurrentOffset());
    }

    public void setVideoContentType(VideoContentType type){
        _currentType = type;
    }

    /**
     * Portrait, or a device wider than the video, fills the width; otherwise the height is filled.
     * Video 1920x1080 on a 1080x2340 portrait device gives 1080x607. On 2340x1080 it gives
     * 2340x1316, and on 1024x768 it gives 1365x768. A zero height on either side returns 0x0. With
     * positive heights, a videoWidth of 0 reaches integer division by zero and throws
     * ArithmeticException.
     */
    public Dimension getZoomedVideoSize(int videoWidth, int videoHeight, int deviceWidth, int deviceHeight) {
        int zoomedWidth = 0;
        int zoomedHeight = 0;

        if (videoHeight > 0 && deviceHeight > 0) {
            if (isPortraitMode(deviceWidth, deviceHeight) || isDeviceWiderThanVideo(deviceWidth, deviceHeight, videoWidth, videoHeight)) {
                zoomedWidth = deviceWidth;
                zoomedHeight = (videoHeight * deviceWidth) / videoWidth;
            } else {
                zoomedWidth = (videoWidth * deviceHeight) / videoHeight;
                zoomedHeight = deviceHeight;
            }
        }

        return new Dimension(zoomedWidth, zoomedHeight);
    }

    private boolean isPortraitMode(int deviceWidth, int deviceHeight) {
        // A square device counts as landscape.
        return (deviceHeight > deviceWidth);
    }

    private boolean isDeviceWiderThanVideo(int deviceWidth, int deviceHeight, int videoWidth, int videoHeight) {
        // Float division keeps the ratios apart: 16:9 and 4:3 would both truncate to 1 in
        // integers.
        return (videoWidth / (float)videoHeight) < (deviceWidth / (float)deviceHeight);
    }

}
