/*
 * Presents the parental controls screen and keeps it in step with the parental controls status.
 * onCreate registers a receiver for "parental_controls_status" broadcasts, builds the screen,
 * applies the current status and sends the user to login when no account is active. setupScreen
 * loads the XML, adds hint rows, removes VOD and PPV items based on stored flags, and re-keys
 * every leaf preference to a per-account key. heedParentalControlsStatusChanged hides the editable
 * groups while controls are ON and rebuilds the whole screen otherwise; while suspended it shows a
 * countdown in the switch title. The countdown timer and the receiver live in fields released in
 * onDestroy.
 */
package com.brivivik.whs.views.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BasePreferenceFragment;
import com.brivivik.whs.app.LoginActivity;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.preferences.Development;
import com.brivivik.whs.views.settings.preferences.DescriptiveListPreference;
import com.brivivik.whs.views.settings.preferences.MoxiSwitchPreference;
import com.brivivik.whs.views.settings.preferences.PCStatusSwitchComponent;

import java.util.GregorianCalendar;
import java.util.Locale;

public class ParentalControlsSettings extends BasePreferenceFragment implements Preference.OnPreferenceClickListener,Preference.OnPreferenceChangeListener,MoxiSwitchPreference.OnSwitchPreferenceChangeListener
{
	/**
	 * Only one countdown runs at a time: startRelocContDown cancels the previous timer before
	 * replacing it.
	 */
	private CountDownTimer 					_suspendCountdownTimer;
    private PCStatusSwitchComponent 		_parentalControlsSwitch;
    private BroadcastReceiver 				_receiver;
    /**
     * Groups are kept in fields so they can be removed while controls are ON; setupScreen
     * reassigns them on each rebuild.
     */
    private PreferenceGroup 				_lockChannelsGroup, _vodGroup, _lockByRatingGroup, _pcStatusGroup;
    private DialogPreference 				_changePinDialog;
    private DescriptiveListPreference 		_relockTimerPref;
    private Preference 						_relockTimerSummaryPref;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("parental_controls_status");
        
    	// Broadcasts with any other action are ignored; a matching one refreshes the screen from
    	// the current status.
    	_receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
            	if(intent.getAction().equals("parental_controls_status"))
                	heedParentalControlsStatusChanged();
            }};
            
        // Registered through the application's notification mechanism and unregistered in
        // onDestroy, which also clears the field.
        BaseApplication.registerNotificationReceiver(_receiver, intentFilter);

        setupScreen();
        
        // Must follow setupScreen, since it uses the groups and the switch that setupScreen
        // assigns.
        heedParentalControlsStatusChanged();
        // Runs after the screen is built; with no active account the singletons are shut down and
        // the activity is replaced by login.
        checkActiveAccount();
    }

    private void setupScreen()
    {
        // Called again on every non-ON status change after the screen is emptied, so every field
        // below then points to newly inflated preferences.
        addPreferencesFromResource(R.xml.preferences_parental_controls);

        _pcStatusGroup 			= (PreferenceGroup) findPreference("pref_pc_top_category");
		_relockTimerPref 		= (DescriptiveListPreference) findPreference("parental_controls_suspend_duration");
		_changePinDialog 		= (DialogPreference) findPreference("change_pin");
		_changePinDialog.setOnPreferenceClickListener(this);
		// This hint row is kept in a field, unlike the other two, because it is removed from the
		// status group while controls are ON.
		_relockTimerSummaryPref = createSummaryPref(R.string.pref_pc_summary_relock_timer);
		_pcStatusGroup.addPreference(_relockTimerSummaryPref);
    	_lockChannelsGroup 		= (PreferenceGroup) findPreference("pref_pc_category_lock_channels");
    	_lockChannelsGroup.addPreference(createSummaryPref(R.string.pref_pc_summary_lock_channels));
    	_vodGroup 				= (PreferenceGroup) findPreference("pref_pc_category_vod");
    	_lockByRatingGroup 		= (PreferenceGroup) findPreference("pref_pc_category_lock_by_rating");
    	_lockByRatingGroup.addPreference(createSummaryPref(R.string.pref_pc_summary_lock_by_rating));
    	_parentalControlsSwitch = (PCStatusSwitchComponent) findPreference("parental_controls_status");
    	_parentalControlsSwitch.setOnPreferenceClickListener(this);

        PreferenceScreen 
        screen 					= getPreferenceScreen();
        Boolean 
        mustShowVODoption 		= MoxiSharedPreferences.getInstance().getBoolean("mobile_vod_supported_dev", false);

        if(!mustShowVODoption){
        	MoxiSwitchPreference vodPref = (MoxiSwitchPreference) findPreference("parental_controls_vod");
            if( vodPref != null)
            	_lockChannelsGroup.removePreference(vodPref);

			screen.removePreference(_vodGroup);
        }

        Boolean
        mustShowPPVoption		= MoxiSharedPreferences.getInstance().getBoolean("mobile_setting_showpc_ppv",true);
        if(!mustShowPPVoption){
			MoxiSwitchPreference ppvPref = (MoxiSwitchPreference) findPreference("parental_controls_ppv");
			if(ppvPref != null)
				_lockChannelsGroup.removePreference(ppvPref);
        }

        // Re-keying runs after the removals, so only preferences still on the screen get
        // per-account keys. The screen is then detached and reattached so its list is bound again
        // with the new keys and values.
        setCustomPreferenceKeys(screen);
        
        // Step 1:  Setting the screen to null.
        setPreferenceScreen(null);
        // Step 2:  Setting the screen back.
        setPreferenceScreen(screen);
    }

    private void startLogin() 
	{
		startActivity(new Intent(getActivity(), LoginActivity.class));
		// Finishing the host activity keeps this screen from remaining behind the login screen.
		getActivity().finish();
	}

	private void checkActiveAccount()
	{
		// With no active account, the Development and ParentalControls singletons are shut down
		// before login is started.
		if ( MoxiAccount.activeAccount() == null )
		{
			Development.getInstance().shutdown();
			ParentalControls.getInstance().shutdown();
			
			startLogin();
		}
	}

    /**
     * Walks the tree recursively: groups, including screens, are descended and each leaf with a
     * key is moved to its per-account key. Leaves without a key are left as they are.
     */
    private void setCustomPreferenceKeys(Preference pref)
    {
    	// Cast to PreferenceGroup since also applies to PreferenceScreen.
    	if (pref instanceof PreferenceGroup || pref instanceof PreferenceScreen)
    	{
    		PreferenceGroup preferenceGroup = ((PreferenceGroup)pref);
    		
    		int preferenceCount = preferenceGroup.getPreferenceCount();
            
            for(int i = 0; i < preferenceCount; i++){
            	setCustomPreferenceKeys(preferenceGroup.getPreference(i));
            }
    	}
    	else
    	{
        	String 						existingKey;
        	MoxiSharedPreferences 		prefs 	= MoxiSharedPreferences.getInstance();
        	
            if ((existingKey = pref.getKey()) != null){
            	
            	// keyForKey expands the account prefix token, so each account keeps its own copy
            	// of every setting.
            	String newKey = prefs.keyForKey("%%prefix:account%%" + existingKey);
            	pref.setKey(newKey);
            	
            	// Initialize values
            	if(pref instanceof ListPreference)
            	{
	    			// Example: a list saved as "3" under the old key and with nothing under the
	    			// new key gets destValue "3". That value is written to the new key so later
	    			// reads find it. When neither key exists, null is stored.
	    			String sourceValue = prefs.getString(existingKey, null);
	    			String destValue = prefs.getString(newKey, sourceValue);
	    			
	    			prefs.putString(newKey, destValue);
	    			
	    			((ListPreference)pref).setValue(destValue);
	    			
	    			pref.setOnPreferenceChangeListener(this);
            	}
            	else if(pref instanceof MoxiSwitchPreference)
            	{
	    			// Switch values fall back to the old key's value or false, but unlike list
	    			// values they are only shown, not written back.
	    			boolean sourceValue = prefs.getBoolean(existingKey, false);
	    			boolean destValue = prefs.getBoolean(newKey, sourceValue);
	    			((MoxiSwitchPreference)pref).setChecked(destValue);
					((MoxiSwitchPreference)pref).setOnSwitchPreferenceChangeListener(this);

            	}
                else if(pref instanceof PCStatusSwitchComponent)
                {
                    // The status switch gets no change listener here; its clicks are handled in
                    // onPreferenceClick.
                    boolean sourceValue = prefs.getBoolean(existingKey, false);
                    boolean destValue = prefs.getBoolean(newKey, sourceValue);
                    ((PCStatusSwitchComponent)pref).setChecked(destValue);
                }
            }
    	}
    }
    
    private Preference createSummaryPref(int stringId)
    {
    	// Hint rows use their own layout, are not persisted and cannot be selected, so they only
    	// display text.
    	Preference 			summaryPref = new Preference(getActivity());
    	
    	summaryPref.setLayoutResource(R.layout.settings_hint_preference);
        summaryPref.setTitle(getString(stringId));
        summaryPref.setPersistent(false);
        summaryPref.setSelectable(false);
        
        return(summaryPref);
    }

	/*
	 * Here we manage the "clicks" on the parental controls off/on toggle button.
	 */
	@Override
	 public boolean onPreferenceClick(Preference pref)
    {
		// A checked switch moves to SUSPENDED and shows unchecked. Otherwise the status moves to
		// ON and any countdown is cancelled. Either way the screen is then refreshed. Returning
		// false leaves the preference's own click handling in place.
		if (pref == _parentalControlsSwitch)
		{
			if ( _parentalControlsSwitch.isChecked() )//suspend()
			{
                _parentalControlsSwitch.setChecked(false);
                ParentalControls.getInstance().setStatus(ParentalControls.EPCStatus.PCSTATUS_SUSPENDED);
			}
			else
			{
                _parentalControlsSwitch.setChecked(true);
                if (_suspendCountdownTimer != null)
                    _suspendCountdownTimer.cancel();
				ParentalControls.getInstance().setStatus(ParentalControls.EPCStatus.PCSTATUS_ON);
			}
            heedParentalControlsStatusChanged();
		}
        return false;
	}
	
    @Override
    public void onDestroy()
    {
    	super.onDestroy();

        // The null checks and resets let onDestroy run safely even if the timer was never started
        // or the receiver was already released.
        if (_suspendCountdownTimer != null)
        {
            _suspendCountdownTimer.cancel();
            _suspendCountdownTimer = null;
        }
        
        if ( _receiver != null)
        {
            BaseApplication.unregisterNotificationReceiver(_receiver);
            _receiver = null;
        }
    }

    /*
     * Here we manage the off/on part of parental controls ( i.e., it's on or off)
     */
    private void heedParentalControlsStatusChanged() {
    	
		// PARENTAL CONTROLS: first deal with parental controls being OFF, SUSPENDED, or ON.
		ParentalControls 					parentalControls = ParentalControls.getInstance();
		ParentalControls.EPCStatus 			lockStatus = parentalControls.getStatus();
		// Only ON counts as locked; OFF and SUSPENDED both leave the settings editable.
		boolean 							pcLocked = (lockStatus == ParentalControls.EPCStatus.PCSTATUS_ON);
		
        PreferenceScreen 	screen = getPreferenceScreen();
        
        // lock PC settings if pcStatus is ON
        if (pcLocked)
        {
        	// While locked, the relock timer, PIN change and relock hint rows are hidden along
        	// with the three setting groups.
        	_pcStatusGroup.removePreference(_relockTimerPref);
        	_pcStatusGroup.removePreference(_changePinDialog);
        	_pcStatusGroup.removePreference(_relockTimerSummaryPref);
            screen.removePreference(_lockChannelsGroup);
            screen.removePreference(_vodGroup);
            screen.removePreference(_lockByRatingGroup);
            if (_suspendCountdownTimer != null)
                _suspendCountdownTimer.cancel();
        }
        else
		{
			// Removed groups are brought back by emptying the screen and running setupScreen again
			// rather than re-adding them one by one. The screen is then detached and reattached.
			screen.removeAll();
			setupScreen();
            setPreferenceScreen(null);
            setPreferenceScreen(screen);
		}
		
        // Set enabled/disabled
        _parentalControlsSwitch.setChecked(pcLocked);
        // Resets the title to the plain label, replacing any countdown text left by an earlier
        // timer.
        _parentalControlsSwitch.setTitle(getString(R.string.pref_pc_label_parental_controls), false);
        
        // If it's suspended, add a countdown timer
        if ( lockStatus == ParentalControls.EPCStatus.PCSTATUS_SUSPENDED )
        {
        	// Remaining time is the suspension end minus now in milliseconds. A zero or negative
        	// result means the end has passed, and no timer is started.
        	long timeUntilSuspensionEnds = parentalControls.getSuspendedUntil().getTimeInMillis()
        			- (new GregorianCalendar()).getTimeInMillis();

            startRelocContDown(timeUntilSuspensionEnds);
        }
    }

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue)
	{
		if ( pref == _changePinDialog )//A new pin was set
		{
			heedParentalControlsStatusChanged();
		}
		else if (pref == _relockTimerPref)
		{
			// The list value is a string holding seconds; it is parsed here and multiplied by 1000
			// in restartRelocTimer.
			restartRelocTimer(Integer.valueOf((String)newValue));
            sendNotification("parental_controls_settings_changed");
		}
		else
		{
			sendNotification("parental_controls_settings_changed");
		}
		return (true);
	}

	private void restartRelocTimer(Integer newValue)
	{
		ParentalControls parentalControls = ParentalControls.getInstance();

		/*
		 * Only restart the timer when a PIN is set
		 */
	    if (parentalControls.getPIN() != null && parentalControls.getPIN().length() > 0)
        {
	    	parentalControls.resetRelockTimer(newValue);
    	    // Seconds to milliseconds, e.g. 300 becomes 300000.
    	    startRelocContDown(newValue * 1000);
        }
	}

    private void startRelocContDown(long timeUntilSuspensionEnds)
    {
        if (_suspendCountdownTimer != null)
            _suspendCountdownTimer.cancel();

        // A duration of zero or less only cancels the old timer and starts no new one.
        if (timeUntilSuspensionEnds > 0) {
            _suspendCountdownTimer = new CountDownTimer(timeUntilSuspensionEnds, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Example: 3725000 ms is 3725 s, so hours 1, minute 2, second 5 gives
                    // "01:02:05", while 125000 ms gives "02:05". Hours wrap at 24, so whole days
                    // are not shown.
                    long second = (millisUntilFinished / 1000) % 60;
                    long minute = (millisUntilFinished / (1000 * 60)) % 60;
                    long hours = (millisUntilFinished / (1000 * 60 * 60)) % 24;
                    String time;

                    if (hours > 0)
                        time = String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minute, second);
                    else
                        time = String.format(Locale.ROOT, "%02d:%02d", minute, second);
                    // Ticks once per second; the title shows the remaining time until the timer
                    // finishes or is cancelled.
                    _parentalControlsSwitch.setTitle("Relocking in: " +
                            time, true);
                }

                @Override
                public void onFinish() {
                }
            }.start();
        }
    }

    @Override
    public boolean onSwitchPreferenceChange(Preference preference, Object newValue) {
        // Every switch other than the status switch only sends the settings-changed notification;
        // returning true lets the change be kept.
        sendNotification("parental_controls_settings_changed");
        return true;
    }
}
