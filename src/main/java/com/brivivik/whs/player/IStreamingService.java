package com.brivivik.whs.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.player.Language;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Contract for a streaming back end: lifecycle calls, track selection, and status reports through
 * StatusEventListener, with extra data carried under the Bundle keys below.
 */
public interface IStreamingService {

    /**
     * Selects which manager ShowingHelper queries for a showing; NONE makes it return null.
     */
    enum VideoContentType
    {
       NONE,
       RECORDING,
       SHOWING,
       VOD
    };

    enum LibraryType
    {
        SLING,
        SECURE_MEDIA
    };

    /**
     * These strings are the stored Bundle keys, so changing one breaks any reader still using the
     * old text.
     */
    String ID_RESOURCE_ID = "id_resource_id";
    String ID_CONTENT_TYPE = "id_content_type";
	String ID_STREMEABLE_OBJECT = "id_stremeable_object";
	/**
	 * The stored key text differs from the constant name; always refer to the constant rather than
	 * retyping the string.
	 */
	String ID_STREMEABLE_STATION_ID = "id_station_major_channel";
    String ID_PREFERRED_LANGUAGE ="id_preferred_language";

    /**
     * Each status carries an int whose bits overlap with other statuses, and some codes repeat, so
     * getStatus() cannot always be mapped back to one constant. Compare the enum itself when an
     * exact status is needed.
     */
    enum EControlStatus
	{
		CONTROL_STATUS_IDLE(0),
		CONTROL_STATUS_INITIALIZING(1),
		CONTROL_STATUS_STARTING(2),
		CONTROL_STATUS_STARTED(3),
		CONTROL_STATUS_STOPPING(4),
		CONTROL_STATUS_STOPPED(5),
		CONTROL_STATUS_SEEKING(8),
		CONTROL_STATUS_SEEKED(9),
		CONTROL_STATUS_PAUSING(16),
		CONTROL_STATUS_PAUSED(17),
		CONTROL_STATUS_RESUMING(32),
		CONTROL_STATUS_RESUMED(33),
		STREAM_POSITION_UPDATED(48),
		CONTROL_STATUS_CHANGING_CONTENT(64),
		CONTROL_STATUS_CHANGING_LANGUAGE(128),
		/**
		 * Language and caption states all carry the 128 bit (128, 129, 144, 145), so one
		 * isStatusSet(128) check matches all four.
		 */
		CONTROL_STATUS_LANGUAGE_LOADED(128 | 1),
		CONTROL_STATUS_CHANGING_CLOSED_CAPTIONS(128 | 16),
		CONTROL_STATUS_CLOSED_CAPTIONS_LOADED(128 | 16 | 1),
		EAS_ALERT_TYPE_MESSAGE(256),
		EAS_ALERT_TYPE_MESSAGE_STOP(16),
		/**
		 * Forced-tune codes (258, 259) keep the 256 bit of EAS_ALERT_TYPE_MESSAGE, so
		 * isStatusSet(256) matches the message and both forced-tune codes.
		 */
		EAS_ALERT_TYPE_FORCED_TUNE(256 | 2),
		EAS_ALERT_TYPE_FORCED_TUNE_STOP(256 | 2 | 1),
		/**
		 * No other code uses this bit, so isStatusSet(0x10000000) matches only this status.
		 */
		CONTROL_ERROR(0x10000000);

		private int status = 0;

		EControlStatus(final int status)
		{
			this.status = status;
		};

		public int getStatus() { return status; }
		/**
		 * True when any bit of the mask is shared, not when the values are equal. For example,
		 * CONTROL_STATUS_CLOSED_CAPTIONS_LOADED is 145, so both isStatusSet(16) and isStatusSet(1)
		 * hold; CONTROL_STATUS_STARTED (3) also passes isStatusSet(1). A mask of 0 is never set.
		 */
		public boolean isStatusSet(int status) { return ((this.status & status) > 0); };
	};

    /**
     * Codes follow HTTP numbering: 200 for success, 400 for failure.
     */
    enum LinearDataResponseCode
    {
        STREAM_SUCCESS(200),
        STREAM_FAILURE(400);

        private int _statusCode = 0;

        private LinearDataResponseCode(int code)
        {
            _statusCode = code;
        }

        public int getCode()
        {
            return _statusCode;
        }
    }

	enum ZoomMode
	{
		ZOOM_NONE,
		ZOOM_WIDE
	};

	enum EStreamingDebugInfoType
	{
		DEBUG_INFO_STREAM,
		DEBUG_INFO_EVENTS
	};

	enum EStreamingAlerts
	{
		alert_stream_not_subscribed,
		alert_stream_not_subscribed_ppv,
		alert_stream_unknown_signal_loss,
		alert_stream_no_channel,
		alert_stream_no_signal,
		alert_stream_disabled_for_wwan,
		alert_stream_not_connected,
		alert_stream_mg_not_found,
		alert_stream_mg_connection_failed,
		alert_stream_content_not_found,
		alert_stream_ms_connection_failed,
		alert_stream_ms_fw_upgrading,
		alert_stream_ms_rebooting,
		alert_stream_ms_reset,
		alert_stream_failure,
		alert_stream_tuner_stolen,
		alert_stream_all_streams_used,
		alert_stream_registration_failed_lan,
		alert_stream_registration_failed_limit_reached,
		alert_stream_registration_failed_proximity,
		alert_stream_recording_deleted
	};

	enum EErrorSeverity
	{
		ERROR_SEVERITY_INFORMATIONAL,
		ERROR_SEVERITY_NON_FATAL,
		ERROR_SEVERITY_FATAL
	};

	enum EStreamingServiceStatus
	{
		STREAMING_SERVICE_STATUS_UNINITIALIZED,
		STREAMING_SERVICE_STATUS_INITIALIZED,
		STREAMING_SERVICE_STATUS_CONNECTED
	};

	enum EStreamStatus
	{
		STREAM_STATUS_NOT_CONNECTED,
		STREAM_STATUS_CONNECTING,
		STREAM_STATUS_CONNECTED,
		STREAM_STATUS_STARTING,
		STREAM_STATUS_STARTED,
		STREAM_STATUS_BUFFERING,
		STREAM_STATUS_OPTIMIZING,
		STREAM_STATUS_STREAMING
	};

	enum EStreamQuality
	{
		STREAM_QUALITY_UNKNOWN,
		STREAM_QUALITY_POOR,
		STREAM_QUALITY_FAIR,
		STREAM_QUALITY_GOOD,
		STREAM_QUALITY_EXCELLENT
	};

	enum EEASAlertType
	{
		EAS_ALERT_TYPE_MESSAGE,
		EAS_ALERT_TYPE_FORCED_TUNE,
	};

	/**
	 * Priorities run from 0 to 15 in uneven steps, so compare getPriority() values rather than
	 * ordinal().
	 */
	enum EEASAlertPriority
	{
		EAS_ALERT_TEST_PRIORITY(0),
		EAS_ALERT_LOW_PRIORITY(3),
		EAS_ALERT_MEDIUM_PRIORITY(7),
		EAS_ALERT_HIGH_PRIORITY(11),
		EAS_ALERT_MAXIMUM_PRIORITY(15);

		private int _priority = 0;

		private EEASAlertPriority(int priority)
		{
			_priority = priority;
		};

		public int getPriority()
		{
			return _priority;
		}

	}

	// TODO: Make Key names programmatically unique
	// Bundle Key ("key_..") Value(Type)
	// Streaming Service Status
	String KEY_CC_AND_SUBTITLES_LIST = "key_ss_cc_and_subtitle";  // Subtitle Values (ArrayList<String>)
	String KEY_LANGUAGE_LIST = "key_ss_languages";  // Language Values (ArrayList<String>)
	String KEY_STREAM_IS_LOADING  = "key_stream_is_loading";

	// EControlStatus
	String KEY_ERROR_ALERT_KEY = "key_ss_error_alert_key";  // String value of localization key
	String KEY_ERROR_ALERT_ARG = "key_ss_error_alert_arg";  // String value of localization arguments
	String KEY_ERROR_SEVERITY = "key_ss_error_severity";  // int of EErrorSeverity
	String KEY_CURRENT_POSITION = "key_ss_current_position";  // EPG or Stream current offset (long)
	String KEY_START_POSITION = "key_ss_start_position";  // Seekable start position (long)
	String KEY_END_POSITION = "key_ss_end_position";  // Seekable end position (long)

	/**
	 * Despite the KEY_ prefix, these hold plain text values, not Bundle key names. Changing the
	 * text changes the value seen by anything that compares or records it.
	 */
	String KEY_TRACKING_STREAMING_STOPPED_NO_ERROR        = "no error";
	String KEY_TRACKING_STREAMING_STOPPED_NOT_CONNECTED   = "not connected";
	String KEY_TRACKING_STREAMING_STOPPED_DISABLE_FOR_WWAN = "disabled for wwan";
	String KEY_TRACKING_STREAMING_STOPPED_MGMS_CONNECTION = "ms to mg connection";
	String KEY_TRACKING_STREAMING_STOPPED_MS_CONNECTION   = "ms connection";
	String KEY_TRACKING_STREAMING_STOPPED_REGISTRATION    = "registration";
	String KEY_TRACKING_STREAMING_STOPPED_BUSY            = "busy";
	String KEY_TRACKING_STREAMING_STOPPED_TUNER_FAILURE   = "tuner failure";
	String KEY_TRACKING_STREAMING_STOPPED_CONTENT_FAILURE = "content failure";

	/**
	 * The numbers match the declaration order today, but readers should use getMetadataType() or
	 * isEqual() so reordering the constants cannot shift them. METADATA_TYPE_MAX (14) is one past
	 * the last real type.
	 */
	enum MetadataType
	{
		METADATA_TYPE_EMPTY(0),
		METADATA_TYPE_PLAYBACK_INFO(1),
		METADATA_TYPE_PLAYBACK_PID_INFO(2),
		METADATA_TYPE_PLAYBACK_MV_INFO(3),
		METADATA_TYPE_RECORDING_SIZE_BYTES(4),
		METADATA_TYPE_RECORDING_GROUP_INFO(5),
		METADATA_TYPE_RECORDING_GROUP_START(6),
		METADATA_TYPE_RECORDING_GROUP_DONE(7),
		METADATA_TYPE_CIT_INFO(8),
		METADATA_TYPE_APS_INFO(9),
		METADATA_TYPE_RATINGS_INFO(10),
		METADATA_TYPE_STREAM_AND_PROGRAM_START_TIMES(11),
		METADATA_TYPE_PLATFORM_MAP(12),
		METADATA_TYPE_EMI_INFO(13),
		METADATA_TYPE_MAX(14);

		private int _value;

		private MetadataType(int value) {
			_value = value;
		}

		public int getMetadataType() {
			return _value;
		}

		/**
		 * Compares against a raw int without first looking up the enum constant.
		 */
		public boolean isEqual(int type) {
			return _value == type;
		}
	}

	/**
	 * {@link StatusEventListener} is the interface used to listen to status events for services,
	 * control objects, streams, time change events etc.
	 */
	public interface StatusEventListener
	{
		/**
		 * Status event listener for streaming service events.  Register for these events to be
		 * notified of streaming service status changes.
		 *
		 * @param status The status constant of type {@link EStreamingServiceStatus}
		 * @param info An optional bundle with added information
		 */
		void onServiceStatus(EStreamingServiceStatus status, Bundle info);

		/**
		 * Status event listener for streaming control events.  Register for these events to be
		 * notified of control status changes
		 * @param status The status constant of type {@link EControlStatus}
		 * @param info An optional bundle with added information
		 */
		void onControlStatus(EControlStatus status, Bundle info);

		/**
		 * Streaming status event listener for streaming events.  Register for these events to be
		 * notified of stream status changes
		 * @param status The status constant of type {@link EStreamStatus}
		 * @param info An optional bundle with added information
		 */
		void onStreamingStatus(EStreamStatus status, Bundle info);

		/**
		 * Debug event listener for streaming debug info events.  Register for these events to be
		 * notified of any changes to the streaming debug information provided by the service
		 * @param type The debug info constant of type {@link EStreamingDebugInfoType}
		 * @param event The string containing the reported event
		 */
		void onDebugEvent(EStreamingDebugInfoType type, String event);

		/**
		 * Debug event listener for streaming debug info events.  Register for these events to be
		 * notified of any changes to the streaming debug information provided by the service
		 * @param type The debug info constant of type {@link EStreamingDebugInfoType}
		 * @param events A list of all events
		 */

		void onDebugEvent(EStreamingDebugInfoType type, ArrayList<String> events);
	}

	// service

	void register(Context context);

    void attach(StatusEventListener listener);

    void detach(StatusEventListener listener);

    void updateStreamRect(Rect rect);

    void updateShowing(long time);

    void startStreamingAtOffset(Context context, Bundle args, long offset);

    void changeStreamAtOffset(long offset);

	void stopStreaming();

	void stopStreamingAtOffset(long offset);

	void pauseStreaming();

	void pauseStreamAtOffset(long offset);

	void resumeStreaming();

	void resumeStreamAtOffset(long offset);

	void playAgain();

	void seekToOffset(long offset);

	void sendStopStreamingWithStatus(String status, String message);

	void setVideoContentType(VideoContentType contenttype);

    void operationTimeExpired(int opertationType);

    //validation

    boolean canStreamStation(IStationBase station);

    boolean canStreamShowing(IShowingBase showing);

    //content and metadata

    IShowingBase getCurrentShowing();

    long getCurrentOffset();

	boolean isAtTheEnd();

	List<Language> getAvailableLanguages();

	String getPreferredLanguage();

	void setPreferredLanguage(Language language);

	String getStreamLanguage();

	List<String> getAvailableClosedCaptions();

	String getPreferredClosedCaption();

	void setPreferredClosedCaption(String closedCaption);

	String getStreamClosedCaption();

	EStreamQuality streamingQuality();

	void setZoomMode(ZoomMode mode);

	LibraryType getLibraryType();

	String getDrmType();

	boolean isPlaying();

	boolean controlSupported();

	void setControlSupported(boolean controlSupported);

	boolean recordingSupported();

	void setRecordingSupported(boolean recordingSupported);

	boolean isConnectionAvailable();

	boolean isEntitlementRequired();

	boolean validateGeoRestrictions();

	Collection<String> getDebugInfo();

	Collection<String> getDebugEvents();

	// view and configuration
	int getDuration();

	void configurationChanged(Configuration config);

	View getFragmentView();

	void setFragmentView(View view);

	void createView(LayoutInflater inflator, ViewGroup parentView);

	void destroyView();

}
