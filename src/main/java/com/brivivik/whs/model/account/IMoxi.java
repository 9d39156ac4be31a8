/*
 * Defines what a Moxi device account offers: message receiving, sync state, DVR and channel lineup
 * access, features and settings, commands and remote-control keys, and time formatting. The nested
 * MoxiTimeFormat enum pairs each display format with a date pattern and chooses 12- or 24-hour
 * time from the device setting or the default locale. The lineup has two maps: a current one and a
 * loading one that is set, cleared or committed separately. Each remote-control key method has a
 * matching builder for its request body.
 */
package com.brivivik.whs.model.account;

import android.content.Context;
import android.text.format.DateFormat;

import com.brivivik.whs.model.account.settings.IDeviceFeature;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.message.IMessageManager;
import com.brivivik.whs.model.message.IMessageReceiver;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public interface IMoxi extends IMessageReceiver {
	/**
	 * Each constant holds a pattern in java.text.SimpleDateFormat letter syntax; with a US locale,
	 * "h:mm a" renders a quarter past three in the afternoon as "3:15 PM".
	 */
	enum MoxiTimeFormat {
		MoxiTimeFormatTime12("h:mm a"),

		/**
		 * Same 12-hour clock as above but without the AM/PM marker, so that time renders as
		 * "3:15".
		 */
		MoxiTimeFormatTime12NoAmPm("h:mm"),

		MoxiTimeFormatTime24("HH:mm"),

		MoxiTimeFormatDay("EEE, MMM d"),

		/**
		 * Abbreviated weekday, abbreviated month and day, then the 12-hour time with the marker
		 * attached with no space, as in "3:15PM".
		 */
		MoxiTimeFormatDayTime("EEE, MMM d h:mma"),

		MoxiTimeFormatDOW("EEEE M/d"),
		MoxiTimeFormatWeekDay("EEE, MM/d"),
		MoxiTimeFormatWeekDay2("EEEE, MMM d"),
		MoxiTimeFormatMonthDay("MMM. d"),
		MoxiTimeFormatDOW2("EEE. M/d"),
		MoxiTimeFormatDate("MMM d, yyyy"),

		/**
		 * Numeric month/day followed by the same spaceless 12-hour time as MoxiTimeFormatDayTime.
		 */
		MoxiTimeFormatDayTime2("M/d h:mma");

		/**
		 * Read back through getFormat; the constant itself carries no locale.
		 */
		private final String _format;

		private MoxiTimeFormat(String format) {
			_format = format;
		}

		public String getFormat() {
			return _format;
		}

		/**
		 * Either the device's 24-hour setting or a 24-hour default locale selects "HH:mm", which
		 * renders the afternoon example as "15:15"; only when both are false is "h:mm a" returned.
		 */
		static public MoxiTimeFormat getCurrentTimeFormat( Context context ) {
			if( DateFormat.is24HourFormat( context ) || MoxiTimeFormat.is24HourLocale() )
				return MoxiTimeFormatTime24;

			return MoxiTimeFormatTime12;
		}

		// A locale uses 24-hour time when midnight is not shown as "12"
		static public boolean is24HourLocale() {
			boolean result = false;

			// form1 parses a fixed US midnight string into a Date, and form2 formats that Date in
			// the default locale's short time style. In a US locale the result is "12:00 AM" and
			// holds "12", so the locale is not 24-hour; a locale whose short style shows midnight
			// as "00:00" counts as 24-hour.
			java.text.DateFormat form1 = java.text.DateFormat.getTimeInstance( java.text.DateFormat.SHORT, Locale.US );
			java.text.DateFormat form2 = java.text.DateFormat.getTimeInstance( java.text.DateFormat.SHORT, Locale.getDefault() );
			String str = "";
			try {
				str = form2.format( form1.parse( "12:00 AM" ) );
			} catch( ParseException e ) {
				// On a parse failure str stays empty, which the check below treats as not 24-hour.
				; // ignore
			}
			// If parsing failed, str stays "" and the locale does not count as 24-hour.
			result = str.length() > 0 && !str.contains("12");

			return result;
		}
	}

	/**
	 * Feature names used as plain identifiers; the FEATURE_KEY_ constants below are dotted keys
	 * grouped under a feature prefix such as "guide." or "dvr.".
	 */
	public static String FEATURE_AV				= "av";

	public static String FEATURE_CALLERID		= "callerid";
	public static String FEATURE_DVR			= "dvr";
	public static String FEATURE_FLICKR			= "flickr";
	public static String FEATURE_GUIDE			= "guide";
	public static String FEATURE_LOCALE			= "locale";
	public static String FEATURE_MENU			= "menu";
	public static String FEATURE_MOXINET		= "moxinet";
	public static String FEATURE_PARENTALCONTROLS = "parentalcontrols";
	public static String FEATURE_PLAYER			= "player";
	public static String FEATURE_RHAPSODY		= "rhapsody";
	public static String FEATURE_SERVICEMESSAGE = "servicemessage";
	public static String FEATURE_STORAGE		= "storage";
	public static String FEATURE_TELEPHONY		= "telephony";
	public static String FEATURE_TICKER			= "ticker";
	public static String FEATURE_WEBSERVICE     = "webservice";

	public static String FEATURE_KEY_GUIDE_STATION_LINEUP		= "guide.station.lineup";
	public static String FEATURE_KEY_GUIDE_STATION_FAVORITE	= "guide.station.favorite";

	public static String FEATURE_KEY_DVR_DEFAULTS			= "dvr.default";
	public static String FEATURE_KEY_DVR_DEFAULT_START		= "dvr.default.start";
	public static String FEATURE_KEY_DVR_DEFAULT_END		= "dvr.default.end";
	public static String FEATURE_KEY_DVR_DEFAULT_KEEP		= "dvr.default.keep";
	public static String FEATURE_KEY_DVR_DEFAULT_REPEATS	= "dvr.default.repeats";
	public static String FEATURE_KEY_DVR_DEFAULT_EPISODES	= "dvr.default.episodes";
	public static String FEATURE_KEY_DVR_OBSOLETE_STATION	= "dvr.obsolete.station";
	/**
	 * Recordings key, listed alongside the DVR default-option keys above.
	 */
	public static String FEATURE_KEY_DVR_RECORDINGS			= "dvr.recording";

	/**
	 * Transcoder key, in the same group as the value returned by getTranscoder.
	 */
	public static String FEATURE_KEY_TRANSCODER				= "transcoder";

	public abstract IMoxiAccount getAccount();

	public abstract boolean isActive();
	public abstract boolean isDeactivating();

	public abstract boolean isLocal();
	public abstract boolean isHeaded();
	public abstract boolean isSingleRemoteKey();
	public abstract Date now();

	public abstract IMessageManager getMessageQueue();

	public abstract boolean getSyncing();
	public abstract void synchronize(int position, int maximum, boolean fullSync);
	public abstract Calendar getLastSyncDate();
	public abstract void setLastSyncDate(Calendar date);
	public abstract String getLastSyncKey();

	public abstract boolean getProcessingInitialMessage();


	public abstract void setProcessingInitialMessage(boolean process);

	public abstract void setDvr(IDVRManager dvr);
	public abstract IDVRManager getDvr();


	public abstract void setLineup(Map<String, IStationBase> stations);
	public abstract Map<String, IStationBase> getLineup();

	/**
	 * The loading lineup is managed apart from the current lineup returned by getLineup, through
	 * its own clear, set and commit calls.
	 */
	public abstract void clearLoadingLineup();
	public abstract void setLoadingLineup(Map<String, IStationBase> stations);
	public abstract void commitLoadingLineup(boolean commit);
	public abstract Map<String, IStationBase> getLoadingLineup();

	public abstract Map<String, IDeviceFeature>	getFeatures();
	public abstract void addFeature(IDeviceFeature feature);

	public abstract void invokeCategoryInitializers();


	public abstract String getLastSynced();
	public abstract String getMso();
	public abstract String getName();

	public abstract String getIpAddress();
	public abstract void setIpAddress(String ipAddress);

	public abstract void setNickname(String nickname);

	public abstract URLRetryPolicy getRetryPolicy();
	public abstract URLRetryPolicy getCommandRetryPolicy();

	public abstract IDVRRecordingOptions getDvrDefaultOptions();

	public abstract void activate();
	public abstract void deactivate();
	public abstract void remove();

	/**
	 * Two ways to send a command: a user-command flag here, and a location plus login flag for the
	 * local path below.
	 */
	public abstract boolean sendCommand(String command, String parameters, boolean userCommand);
	public abstract boolean sendLocalCommand(String command, String parameters, String location, boolean login);
	
	public abstract String upsertLocalDB(ISQLiteManager db, IStationBase station);
	public abstract String deleteLocalDB(ISQLiteManager db);

	public abstract boolean sendRemoteControlKey(String key);
	public abstract boolean sendRemoteControlGoto(String goTo);

	public abstract String	 getIdentity();
	public abstract String	getNickname();
	public abstract String	valueForSetting(String key);
	/**
	 * Takes a feature key and reports that feature's version as an int.
	 */
	public abstract int		versionOfFeature(String featureKey);
	public abstract String 	getTranscoder();
	
	public abstract boolean isLocalMWSEnabled();
	
	public abstract void setLocalMWSEnabled(boolean enabled);

	public abstract String getColorForData();

	/**
	 * Takes one of the MoxiTimeFormat patterns and the Calendar to render with it.
	 */
	public abstract String format(MoxiTimeFormat format, Calendar that);
	public abstract String formatStartTime(Date startTime, Date endTime);

	public abstract String remoteKey();
	public abstract String recordedTVKey();
	public abstract String liveTVKey();
	public abstract String remoteGotoKey();

	/**
	 * Each body builder pairs with a key method above: remoteKey with a local key name,
	 * remoteGotoKey with a target path, recordedTVKey with a recording, and liveTVKey with an
	 * offset and channel.
	 */
	public abstract String remoteKeyPostBody(String localKey);

	public abstract String remoteGotoKeyPostBody(String targetPath);

	public abstract String recordedTVKeyPostBody(IDVRShowRecording recording);

	public abstract String liveTVKeyPostBody(int offset, int channel);
}
