package com.brivivik.whs.util.parentalcontrols;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.Time;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.epg.model.Program;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Singleton class wrapping logic and persistence for parental controls
 *
 */
public class ParentalControls extends BroadcastReceiver {

	public static final int DEFAULT_MINIMUN_PIN_NUMBER_LENGTH = 4;
	
	public static final String PC_ON_STARTUP_CHECK = "%%prefix:account%%parental.controls.on.startup.check";

	public static final String PC_STATUS_KEY               = "%%prefix:account%%parental_controls_status";
	public static final String PC_PIN_KEY                  = "%%prefix:account%%parental_controls_pin";
	public static final String PC_LOCK_PPV_KEY             = "%%prefix:account%%parental_controls_ppv";
	public static final String PC_LOCK_VOD_KEY             = "%%prefix:account%%parental_controls_vod";
	public static final String PC_VOD_REQUIRE_PIN_KEY      = "%%prefix:account%%parental_controls_vod_require_pin";
	public static final String PC_VOD_ALLOW_FREE_KEY       = "%%prefix:account%%parental.controls.vod.allow.free";
	public static final String PC_VOD_ALLOW_PREVIEW        = "%%prefix:account%%parental.controls.vod.allow.preview";
	public static final String PC_VOD_PURCHASE_KEY         = "%%prefix:account%%parental.controls.vod.purchase";

	public static final String PC_MPAA_RATING_KEY          = "%%prefix:account%%parental_controls_mpaa_rating";

	public static final String PC_TV_RATING_KEY            = "%%prefix:account%%parental_controls_tvrating";

	public static final String PC_SUSPENSION_DURATION_KEY  = "%%prefix:account%%parental_controls_suspend_duration";

	public static final String PC_ENTRY_FAILURE_DATES_KEY  = " %%prefix:account%%parental_controls_entry_failures";
	public static final String PC_LOCKOUT_SINGLE_TRY_DURATION_KEY = "parental_controls_lockout_single_try_duration";
	public static final String PC_LOCKOUT_FAILURE_LIMIT_KEY       = "parental_controls_lockout_failure_limit";
	public static final String PC_LOCKOUT_PERIOD_KEY              = "parental_controls_lockout_period";
		
	
	/*
	 * Constants defaulted if missing from the preferences
	 */
	
	/** Lockout period (in seconds) once the failure limit is reached **/
	private static final int    DEFAULT_PC_LOCKOUT_PERIOD_KEY_SECONDS        = 60 * 15;
	
	/** Number of retries to have pin lockout be in effect **/
	private static final int    DEFAULT_PC_LOCKOUT_FAILURE_LIMIT_KEY_RETRIES = 5;
	
	
	
	/**
	 * Parental Controls statuses
	 *
	 */
	public enum EPCStatus {
		PCSTATUS_OFF(0),
		PCSTATUS_SUSPENDED(1),
		PCSTATUS_ON(2);

		private final int _id;

		private EPCStatus(int id) {
			_id = id;
		}

		public int id() {
			return _id;
		}
	};

	/**
	 * Parental Controls lock types (when locks are being applied)
	 */
	public enum EPCLockType {

		// Note that ids matter for some comparisons
		PCLOCK_UNLOCKED(0),
		PCLOCK_LOCKED(1);
		
		private final int _id;

		EPCLockType(int id) {
			this._id = id;
		}

		public int id() {
			return _id;
		}
		
		/**
		 * Returns null for any id other than 0 or 1.
		 */
		public static EPCLockType fromInt(int id){
			EPCLockType type = null;
			switch (id) {
				case 0:
					type = PCLOCK_UNLOCKED;
					break;
				case 1:
					type = PCLOCK_LOCKED;
					break;
				default:
					break;
			}
			return type;
		}
	};


	private volatile EPCStatus _status = EPCStatus.PCSTATUS_OFF;
	private long _entryLockoutSingleTryDuration;
	private int  _entryLockoutFailureLimit;
	private int  _entryLockoutPeriod;

	private List<Long> _entryFailures = new ArrayList<Long>();
	/**
	 * Null means no lockout is in effect.
	 */
	private Long _entryLockoutExpirationDate;

	private boolean _lockPPV;
	private boolean _lockVOD;
	private boolean _vodRequirePin;

	private int _mpaaRating;

	private int _tvRating;

	private int	_suspensionDuration;

	/**
	 * Non-null only while suspended with a positive duration.
	 */
	private volatile Calendar _suspendedUntil;
	private Calendar _waitInBackground;

	/**
	 * Delegate for interaction with pieces of the UI for this logic
	 */
	public interface ParentalControlsPINEntryDialogHandler {
		public void onShowPinEntryDialog();
		public void onShowPinEntryDialog(int messageResource);
	}
	
	/**
	 * Delegate for notifying of PIN entry result
	 */
	public interface PINEntryListener {
		public void onPINEntryResult(boolean success);
	}
	
	/**
	 * Private constructor: singleton
	 */
	private ParentalControls() {

		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		
		// Load entry lockouts
		// Retrieve all of the dates of the pin num failures (comma separated)
		String value = MoxiSharedPreferences.getInstance().getString(PC_ENTRY_FAILURE_DATES_KEY, null);
		
		// If there is a failure date, add to the list
		if(value != null && value.length() > 0)
		{
			// Create a string tokenizer
			StringTokenizer tokens = new StringTokenizer(value, ",");
			
			// While there are more tokens,
			while(tokens.hasMoreTokens() == true){
				
				// Parse the date
				long epochMillis = Long.parseLong(tokens.nextToken());
				// Kept in stored order, oldest first, which the trimming in entryLockoutInEffect
				// relies on.
				_entryFailures.add(epochMillis);
			}	
		}
		
		// Load out of the preferences
		_status = prefs.getBoolean(PC_STATUS_KEY, false) ? EPCStatus.PCSTATUS_ON : EPCStatus.PCSTATUS_OFF;
		
		// Must run before the check below, because it loads _suspensionDuration. SUSPENDED is
		// never restored from storage. A PIN with a positive suspension duration always starts as
		// ON.
		reloadSettings();
		
		// If there is a PIN and a suspension duration, turn parental controls on
		if((getPIN() != null) && (getPIN().length() > 0) && (getSuspensionDuration() > 0))
			_status = EPCStatus.PCSTATUS_ON;
		
		// Parent Controls timings are in seconds, we need to be in MS
		_entryLockoutSingleTryDuration = prefs.getInt(PC_LOCKOUT_SINGLE_TRY_DURATION_KEY, 60) * 1000; // De-marshal from seconds to ms
		_entryLockoutFailureLimit      = prefs.getInt(PC_LOCKOUT_FAILURE_LIMIT_KEY, DEFAULT_PC_LOCKOUT_FAILURE_LIMIT_KEY_RETRIES);
		_entryLockoutPeriod            = prefs.getInt(PC_LOCKOUT_PERIOD_KEY, DEFAULT_PC_LOCKOUT_PERIOD_KEY_SECONDS) * 1000; // De-marshal from seconds to ms

		// Listen to the necessary notifications
		BaseApplication.registerNotificationReceiver(this, new IntentFilter("parental_controls_settings_changed"));
	    // The same receiver is registered once per action; onReceive tells them apart by action
	    // string.
	    BaseApplication.registerNotificationReceiver(this, new IntentFilter("enter.foreground"));
		BaseApplication.registerNotificationReceiver(this, new IntentFilter("enter.background"));
	}

	// Singleton instance
	private static ParentalControls s_instance = null;

	/**
	 * Get the singleton instance, potentialy constructing it
	 */
	public static ParentalControls getInstance() {

		if (s_instance == null)
			s_instance = new ParentalControls();

		return s_instance;
	}

	/**
	 * Reload state from persistence
	 */
	private void reloadSettings() {
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		
		_lockPPV          = prefs.getBoolean(PC_LOCK_PPV_KEY, BaseApplication.getAppContext().getResources().getBoolean(R.bool.parental_controls_ppv));
		_lockVOD          = prefs.getBoolean(PC_LOCK_VOD_KEY, BaseApplication.getAppContext().getResources().getBoolean(R.bool.parental_controls_vod));
		_vodRequirePin = prefs.getBoolean(PC_VOD_REQUIRE_PIN_KEY, BaseApplication.getAppContext().getResources().getBoolean(R.bool.parental_controls_vod_require_pin));
        _tvRating         = prefs.getInt(PC_TV_RATING_KEY, BaseApplication.getAppContext().getResources().getInteger(R.integer.parental_controls_tvrating));
		_mpaaRating       = prefs.getInt(PC_MPAA_RATING_KEY, BaseApplication.getAppContext().getResources().getInteger(R.integer.parental_controls_mpaarating));
		_suspensionDuration = prefs.getInt(PC_SUSPENSION_DURATION_KEY, BaseApplication.getAppContext().getResources().getInteger(R.integer.parental_controls_suspend_duration));		 

		// A negative suspension duration cannot keep a suspension running, so the status drops to
		// OFF.
		if((_status == EPCStatus.PCSTATUS_SUSPENDED) && (_suspensionDuration < 0))
			internalStatusUpdate(EPCStatus.PCSTATUS_OFF);
	}

	private ParentalControlsPINEntryDialogHandler _dialogHandler;
	
	/**
	 * Set the delegate for dealing with the PIN dialogs
	 */
	public void setDialogHandler(ParentalControlsPINEntryDialogHandler handler) {
		_dialogHandler = handler;
	}
	

	/**
	 * Change the status without dialog.
	 */
	public synchronized void internalStatusUpdate(EPCStatus status) {

		// Setting the current status again does nothing: no timer change and no notification.
		if(status != _status)
		{
			_status = status;


			// Only a suspension with a positive duration is kept, along with its deadline and
			// relock timer. SUSPENDED with a duration of 0 or less becomes OFF below.
			if((status == EPCStatus.PCSTATUS_SUSPENDED) && (getSuspensionDuration() > 0))
			{
				_suspendedUntil = new GregorianCalendar();
				_suspendedUntil.add(Calendar.SECOND, getSuspensionDuration());

				if(_relockExecutor != null)
					_relockExecutor.shutdownNow();

				_relockExecutor = Executors.newSingleThreadScheduledExecutor();
				_relockExecutor.schedule(_relockRunnable, getSuspensionDuration(), TimeUnit.SECONDS);
			}
			else
			{
				if(status == EPCStatus.PCSTATUS_SUSPENDED)
					_status = EPCStatus.PCSTATUS_OFF;

				// Leaving the suspended state cancels any pending relock.
				if(_relockExecutor != null)
					_relockExecutor.shutdownNow();

				_suspendedUntil = null;
			}

			Log.d(TAG, "Parental controls status: " + _status.toString());
			// Sent after every real status change, including relocks from the timer thread.
			BaseApplication.sendNotification(new Intent("parental_controls_status"));
		}
	}


	/**
	 * Set the status (with PIN entry when unlocking and a PIN exists)
	 */
	private List<PINEntryListener> _entryListeners;
	public void setStatus(final EPCStatus status) {

		// Ids rank OFF < SUSPENDED < ON, so a higher id means more protection. Raising protection
		// only needs a stored, non-empty PIN; no PIN entry is asked for.
		if(status.id() > _status.id())
		{
			String pin = getPIN();
			if((pin == null) || (pin.length() == 0))
				MoxiSharedPreferences.displayAlert("alert_parental_controls_no_pin", null);
			else
				internalStatusUpdate(status);
		}
		else if(status.id() < _status.id())
		{
			String pin = getPIN();

			// Lowering protection with no PIN stored only shows an alert. An empty PIN, or leaving
			// the suspended state, lowers it without a prompt.
			if(pin == null)
				MoxiSharedPreferences.displayAlert("alert_parental_controls_no_pin", null);
			else if((pin.length() == 0) || (_status == EPCStatus.PCSTATUS_SUSPENDED))
			{
				internalStatusUpdate(status);
			}
			else
			{
				// The status changes only after a correct PIN. A failed or dismissed entry leaves
				// it as it was.
				presentPINEntry(new PINEntryListener() { 

					public void onPINEntryResult(boolean success) {

						if(success)
							internalStatusUpdate(status);
					}
				});
			}
		}
	}
	
	public void suspend(PINEntryListener listener) {
		suspend(listener, false);
	}

	public void suspend(final PINEntryListener listener, boolean bypassCheck) {
		suspend(listener, bypassCheck, -1);
	}

	public void suspend(final PINEntryListener listener, boolean bypassCheck, int dialogTextResourceId) {
		// When controls are not ON and no bypass is requested, nothing happens and the listener is
		// not called.
		if (bypassCheck || _status == EPCStatus.PCSTATUS_ON) {
			presentPINEntry(new PINEntryListener() {
				public void onPINEntryResult(boolean success) {
					if (success) {
						internalStatusUpdate(EPCStatus.PCSTATUS_SUSPENDED);
					}
					if (listener != null) {
						listener.onPINEntryResult(success);
					}
				}
			}, dialogTextResourceId);
		}
	}

	// Whether or not a PIN entry dialog is currently in progress
	private boolean _pinDialogShowing = false;

	private void presentPINEntry(final PINEntryListener listener) {
		presentPINEntry(listener, -1);
	}

	private void presentPINEntry(final PINEntryListener listener, int dialogTextResourceId) {

		if (_entryListeners == null)
			_entryListeners = new ArrayList<PINEntryListener>();
		
		// If the status is off, don't present
		if (_status == EPCStatus.PCSTATUS_OFF) {
			// With controls OFF there is nothing to protect, so the caller succeeds at once
			// without a dialog.
			listener.onPINEntryResult(true);
		}
		else if (_pinDialogShowing == true) {
			// While a dialog is showing, later requests share its outcome instead of opening
			// another dialog.
			_entryListeners.add(listener);
		}
		else {
			// If there is currently a lockout in place, don't show the dialog
			if (entryLockoutInEffect()) {
				// During a lockout the listener is neither called nor kept, so the caller gets no
				// result.
				MoxiSharedPreferences.displayAlert("alert_parental_controls_locked_out", null);
			}
			else {
				if (_dialogHandler != null) {
					// -1 means use the default dialog text.
					if (dialogTextResourceId > -1) {
						_dialogHandler.onShowPinEntryDialog(dialogTextResourceId);						
					} else {
						_dialogHandler.onShowPinEntryDialog();						
					}
				}

				// Set even without a dialog handler. Later requests then queue until
				// setDialogDismissed is called.
				_pinDialogShowing = true;
				_entryListeners.add(listener);
			}
		}
	}

	/**
	 * Validate a PIN based on current parental controls pin state
	 */
	public boolean validatePIN(String pin) {

		// Expects a stored PIN; getPIN returns null when none is set.
		boolean success = getPIN().contentEquals(pin);

		// Successfull
		if (success) {

			// Clear out all the dates of the failures
			_entryFailures.clear();
			_entryLockoutExpirationDate = null;

			for (PINEntryListener listener : _entryListeners)
				listener.onPINEntryResult(true);

			// _pinDialogShowing stays set until setDialogDismissed. Because this list is now null,
			// that call has no listeners left to fail.
			_entryListeners = null;
		}
		// Failed
		else {

			// Get the current time
			Time time = new Time();
			time.setToNow();

			// Save the current millis as a new failure
			_entryFailures.add(time.toMillis(false));

			// Process failure
			entryLockoutInEffect();
		}

		// Update our list in the Shared Preferences
		// The array list should get smaller or cleared, doesn't matter
		String dates = "";
		// Stored as a comma-terminated list, e.g. "1000,2000,". StringTokenizer skips the empty
		// trailing token when the list is loaded.
		for(long date : _entryFailures)
			dates += date + ",";

		MoxiSharedPreferences.getInstance().putString(PC_ENTRY_FAILURE_DATES_KEY, dates);

		return success;
	}

	private int getSuspensionDuration() {
		return _suspensionDuration;
	}

	/**
	 * Dialog lifecycle - dialog was dismissed
	 */
	public void setDialogDismissed() {

		// Every listener still waiting is told the entry failed.
		_pinDialogShowing = false;

		if (_entryListeners != null)
			for (PINEntryListener l : _entryListeners)
				l.onPINEntryResult(false);

		_entryListeners = null;
	}

	
	/**
	 * Retrieve the PIN; null is for no PIN
	 */
	public String getPIN() {
		return MoxiSharedPreferences.getInstance().getString(PC_PIN_KEY, null);
	}

	/**
	 * Get the current status
	 */
	public EPCStatus getStatus() {
		return _status;
	}

	/**
	 * Get suspension date, if status is suspended
	 */
	public Calendar getSuspendedUntil() {
		return _suspendedUntil;
	}

	/**
	 * Determine if entry lockout is in effect or not
	 */
	public boolean entryLockoutInEffect() {

		// Get the current time, convert it to ms
		Time time = new Time();
		time.setToNow();
		// Must be called after each failed entry to start a lockout and trim old failures. It also
		// clears a lockout once it has expired.
		long diffTimes = time.toMillis(false);

		// If there is an expiration date, and we have "passed" it
		if ((_entryLockoutExpirationDate != null) && (_entryLockoutExpirationDate < diffTimes)) {

			// Clear the expiration date and failures
			_entryLockoutExpirationDate = null;
			// Once a lockout expires, the failure count starts again from zero.
			_entryFailures.clear();
		}
		// Calculate
		else if (_entryLockoutExpirationDate == null) {

			// Drop failures that are older than the single try duration
			
			// While there are failures...
			while (_entryFailures.size() > 0) {
				// Get the first
				long date = _entryFailures.get(0);

				// Compare the two dates
				long durationHasPassed = diffTimes - date;
				
				// If we have determined a failure date to be outside the normal time period, remove the failure from the list 
				if (durationHasPassed > _entryLockoutSingleTryDuration) {
					// Failures are stored oldest first, so trimming stops at the first recent one.
					// Example: with the default 60000 ms window, only failures from the last
					// minute count toward the limit.
					_entryFailures.remove(0); 
				} 
				// If we haven't determined one has rolled over, then break, can't roll over the whole list
				else break;
			}

			// Have enough failed attempts been made to start a lockout
			if (_entryFailures.size() >= _entryLockoutFailureLimit)
			{
				// Get the last failure date
				long date = diffTimes;
				// With a failure limit of 0 or less the list can be empty, and the lockout then
				// counts from now. Example: limit 5, period 900 s = 900000 ms. The fifth failure
				// at time t locks entry until t + 900000.
				if (_entryFailures.size() > 0)
					date = _entryFailures.get(_entryFailures.size() - 1);

				// Set the expiration date to that last date + the pin lockout period
				_entryLockoutExpirationDate = date + _entryLockoutPeriod;
			}
		}
		
		return (_entryLockoutExpirationDate != null);
	}

	/**
	 * Get settings for ppv protection
	 */
	public boolean getLockPPV() {
		return _lockPPV;
	}

	/**
	 * Get settings for vod protection
	 */
	public boolean getLockVOD() {
		return _lockVOD;
	}

	/**
	 * Get settings for requiring a PIN for vod
	 */
	public boolean getVodRequirePin() {
		return _vodRequirePin;
	}

	/**
	 * Get anticipated mpaa rating
	 */
	public int getMPAARating() {
		return _mpaaRating;
	}

	/**
	 * Get anticipated tv rating
	 */
	public int getTvRating() {
		return _tvRating;
	}

	/**
	 * Determine if PPV protection is active
	 *
	 */
	public EPCLockType lockTypeForPPV() {
		EPCLockType lock = EPCLockType.PCLOCK_UNLOCKED;
		
		// If the status for pin is on, and lock pay per view is true, then set to validate
		if ((_status == EPCStatus.PCSTATUS_ON) && (getLockPPV() == true))
			lock = EPCLockType.PCLOCK_LOCKED;
		
		return lock;
	}


	/**
	 * Determine if VOD protection is active
	 *
	 */
	public EPCLockType lockTypeForVOD() {
		EPCLockType lock = EPCLockType.PCLOCK_UNLOCKED;

		// If the status for pin is on, and lock vod is true, then set to validate
		if ((_status == EPCStatus.PCSTATUS_ON) && (getLockVOD() == true))
			lock = EPCLockType.PCLOCK_LOCKED;

		return lock;
	}

	/**
	 * MPAAの評価に基づいてロックを取得してください。
	 */
	public EPCLockType lockTypeForMPAARating(int rating) {
		EPCLockType lock = EPCLockType.PCLOCK_UNLOCKED;
		
		// If the status for pin is on, and the rating is greater or equal to the set rating, then set to validate
		if ((_status == EPCStatus.PCSTATUS_ON) && (rating >= getMPAARating()))
			lock = EPCLockType.PCLOCK_LOCKED;
				
		return lock;
	}


	/**
	 * TVの評価に基づいてロックを取得してください。
	 *
	 */
	public EPCLockType lockTypeForTVRating(int rating) {
		EPCLockType lock = EPCLockType.PCLOCK_UNLOCKED;
		
		// If the status for pin is on, and the rating is greater or equal to the set rating, then set to validate
		if ((_status == EPCStatus.PCSTATUS_ON) && (rating >= getTvRating()))
			lock = EPCLockType.PCLOCK_LOCKED;

		return lock;
	}

	

	/**
	 * Get the lock for a station (blocked, PPV or VOD station)
	 *
	 */
	public EPCLockType lockTypeForStation(IStationBase station) {
		EPCLockType lockType = EPCLockType.PCLOCK_UNLOCKED;
		
		// If the status for pin is on and the station is blocked, a locked PPV or a locked VOD station, then return locked
		if ((_status == EPCStatus.PCSTATUS_ON) && (station != null) &&

				(station.isBlocked() ||

						(station.isPPV() && _lockPPV)

						||

						(station.getServiceTier() == IStationBase.EStationServiceTier.STATION_SERVICETIER_VOD && _lockVOD)

				)

		)
			lockType = EPCLockType.PCLOCK_LOCKED;

		return lockType;
	}

	
	/**
	 * Get the maximum lock for station, mpaa, or tv rating
	 */
	public EPCLockType lockTypeForShowing(IShowingBase showing, boolean checkStation) {
		EPCLockType lock = EPCLockType.PCLOCK_UNLOCKED;

		// Check to make sure there is a showing and parental controls are on
		if ((showing != null) && (_status == EPCStatus.PCSTATUS_ON)) {

			// With checkStation false, station blocks and PPV/VOD station locks are ignored.
			EPCLockType stationLockType = (checkStation) ? this.lockTypeForStation(showing.getStation()) : EPCLockType.PCLOCK_UNLOCKED;
			IProgramBase pb = showing.getProgram();
			EPCLockType mpaaLockType    = this.lockTypeForMPAARating(pb.getMpaaRating());
			EPCLockType tvLockType    = this.lockTypeForTVRating(showing.getTvRating());

			
			// Works because PCLOCK_UNLOCKED is 0 and PCLOCK_LOCKED is 1, so the largest id is the
			// most restrictive lock. Renumbering the enum would break this.
			int typeId = Math.max(stationLockType.id(), Math.max(mpaaLockType.id(), tvLockType.id()));
						
			lock = EPCLockType.fromInt(typeId);

		}
		return lock;
	}
	
	/**
	 * Get the lock type for a program based on its mpaa rating
	 */
	public EPCLockType lockTypeForProgram(Program pb) {
		EPCLockType lock = EPCLockType.PCLOCK_UNLOCKED;

		// Check to make sure there is a program and parental controls are on
		if ((pb != null) && (_status == EPCStatus.PCSTATUS_ON)) {

			EPCLockType mpaaLockType = this.lockTypeForMPAARating(pb.getMpaaRating());

			lock = mpaaLockType;

		}
		return lock;
	}

	/**
	 * MPAAの評価とTVの評価の最大のロックを取得します。
	 * 
	 */
	public EPCLockType lockTypeForVODAsset(IShowingBase forVODAsset) {

		EPCLockType lock = EPCLockType.PCLOCK_UNLOCKED;

		// Check to make sure there is an asset and parental controls are on
		if ((forVODAsset != null) && (_status == EPCStatus.PCSTATUS_ON)) {

			// Prüfe vod lock
			IProgramBase pb = forVODAsset.getProgram();
			EPCLockType mpaaLockType    = this.lockTypeForMPAARating(pb.getMpaaRating());
			EPCLockType tvLockType    = this.lockTypeForTVRating(forVODAsset.getTvRating());

			int typeId = Math.max(mpaaLockType.id(), tvLockType.id());
			
			lock = EPCLockType.fromInt(typeId);
		}
		return lock;
	}

	
	
	/**
	 * Get the lock type for an mpaa and tv rating 
	 */
	public EPCLockType getLockTypeBasedOn(int mpaaRating, int tvRating) {
		EPCLockType lock = EPCLockType.PCLOCK_UNLOCKED;
		
		// If we are on, check the mapping
		if  (_status == EPCStatus.PCSTATUS_ON)
		{
			// Either rating reaching its threshold is enough to lock.
			if(mpaaRating >= getMPAARating() || tvRating >= getTvRating())
				lock = EPCLockType.PCLOCK_LOCKED;
		}
		
		return lock;
	}

	/**
	 * BroadcastReceiver method - we want to know when settings change and when the app changes foreground state
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive: " + intent.getAction());
		String currentAction = intent.getAction(); 
		
		// Reloads only the lock and rating settings. Lockout timings are read once, at
		// construction.
		if (currentAction.contentEquals("parental_controls_settings_changed"))
			reloadSettings();

		// Wait 5 minutes in the background before locking the app
		if (currentAction.contentEquals("enter.background"))
		{
			// Marks when a relock becomes allowed: 5 minutes after the app goes to the background.
			_waitInBackground = new GregorianCalendar();
			_waitInBackground.add(Calendar.MINUTE, 5);
		}
		
		// If back in the foreground after more than 5 minutes, lock the app
		if (currentAction.contentEquals("enter.foreground")) {
			Calendar now = new GregorianCalendar();
			// Calendar.after returns false for a null argument, so returning to the foreground
			// without a prior background event never relocks. A relock also needs a positive
			// suspension duration and a non-empty PIN.
			if (now.after(_waitInBackground) && _suspensionDuration > 0 && getPIN() != null && getPIN().length() > 0)
				internalStatusUpdate(EPCStatus.PCSTATUS_ON);
		}
	}

	/**
	 * Clean up any resources that we're worried about (possibly)
	 */
	public synchronized void shutdown() {
		setDialogHandler(null);
		if(_relockExecutor != null)
			_relockExecutor.shutdownNow();
		// The next getInstance builds a new instance that reloads everything from preferences.
		s_instance = null;	
	
		BaseApplication.unregisterNotificationReceiver(this);
	}

	private static final String TAG = "ParentalControls";
	private ScheduledExecutorService _relockExecutor;
	private final Runnable _relockRunnable = new Runnable() {
		public void run() {
			// Runs on the executor thread. It relocks only if the status is still SUSPENDED when
			// the timer fires.
			synchronized (ParentalControls.this) {
				if(_status == EPCStatus.PCSTATUS_SUSPENDED)
					internalStatusUpdate(EPCStatus.PCSTATUS_ON);
			}
		}};

	/**
	 * newValue is in seconds. The old timer is cancelled first so only one relock can be pending.
	 */
	public synchronized void resetRelockTimer(int newValue) {
		// Shut down old executor
		if(_relockExecutor != null)
			_relockExecutor.shutdownNow();

		if(newValue > 0)
		{
			// The new duration is kept only when it is positive. A value of 0 or less turns
			// controls OFF and leaves the stored duration unchanged.
			_suspensionDuration = newValue;
			_suspendedUntil = new GregorianCalendar();
			_suspendedUntil.add(Calendar.SECOND, newValue);

			_relockExecutor = Executors.newSingleThreadScheduledExecutor();
			_relockExecutor.schedule(_relockRunnable, newValue, TimeUnit.SECONDS);

			// If already suspended, this call changes nothing, so the timer and deadline set above
			// apply.
			internalStatusUpdate(EPCStatus.PCSTATUS_SUSPENDED);
		}
		else
			internalStatusUpdate(EPCStatus.PCSTATUS_OFF);
	} 
}
