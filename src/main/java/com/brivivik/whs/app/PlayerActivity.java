/*
 * Plays content through a single PlayerFragment and switches the window between a mini layout in
 * portrait and a fullscreen layout in landscape by toggling window fullscreen flags. The display
 * type lives in a static field shared by all instances; it is set from the orientation in onCreate
 * and on each configuration change, and reapplied by HandleVideoSizeChangedEvent. A tune-conflict
 * receiver, registered in onResume, feeds conflictDismissed, which either finishes the activity or
 * tells the player to retune. While resumed, the activity shows parental-control PIN dialogs.
 */
package com.brivivik.whs.app;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.conflicts.ConflictResolutionFragment;
import com.brivivik.whs.views.parentalcontrols.PINEntryDialog;
import com.brivivik.whs.views.player.PlayerFragment;

/*
 * Activity which handles all events in both minimal and full screen modes
 * for the player control.
 */
public class PlayerActivity extends BaseActivity implements ConflictResolutionFragment.ConflictDialogActivity,
ParentalControls.ParentalControlsPINEntryDialogHandler {

	public enum eDisplayType {MINI, FULLSCREEN}
	public static final String ACTION_VIEW_RECORDING = "action_view_recording";
	public static final String ACTION_VIEW_SHOWING = "action_view_showing";
	public static final String ACTION_VIEW_VOD = "action_view_vod";
	
	/**
	 * These extra keys are the same strings OverlayActivity writes into its result intent.
	 */
	public static final String FLAG_TYPE_EAS = "EASeventType";
	public static final String FLAG_DATA_EAS = "EASeventData";
	public static final String SELECTED_LANGUAGE_INTENT = "OverlayActivitySelectedLenguage";
	public static final String FLAG_CLOSE_INTENT = "OverlayActivityClose";
	public static final String SHOW_BOTTOM_BAR = "show_player_bottom_bar";

	private static final String TAG = BaseActivity.class.getSimpleName();

	MoxiSharedPreferences _prefs;

	private boolean _isFullScreen = false;
	/**
	 * Static, so the last chosen type outlives any single instance; onCreate overwrites it from
	 * the current orientation.
	 */
	private static eDisplayType mDisplayType = eDisplayType.MINI;
	private BroadcastReceiver _tuneUpdateReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		MoxiAccount account = (MoxiAccount) MoxiAccount.activeAccount();
		// Without an active account only startLogin runs, so _prefs and _tuneUpdateReceiver stay
		// null.
		if (account == null) {
			startLogin();
		} else {
			_prefs = MoxiSharedPreferences.getInstance();
			setContentView(R.layout.player_layout);

			PlayerFragment player = new PlayerFragment();
			addContentFragment(player, false);
			
			getActionBar().hide();

			//Get the display type from configuration orientation
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mDisplayType = eDisplayType.FULLSCREEN;
			} else {
				mDisplayType = eDisplayType.MINI;
			}

			setViews(mDisplayType);

			// listener for tune conflict notifications
			_tuneUpdateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals("tune_conflict_update")) {
						// retune_channel false closes the player, true asks it to retune; see
						// conflictDismissed.
						conflictDismissed(intent.getExtras().getBoolean("retune_channel"));
					}
				};
			};

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Runs only when the activity handles orientation changes itself; otherwise the activity
		// is recreated and onCreate picks the type.
		Log.v(TAG, "onConfigurationChanged=" + newConfig.orientation);

		// Orientations other than landscape and portrait leave the window and mDisplayType
		// unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setViews(eDisplayType.FULLSCREEN);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setViews(eDisplayType.MINI);
		}

		super.onConfigurationChanged(newConfig);

	}

	public void HandleVideoSizeChangedEvent() {
		Log.i(TAG, "HandleVideoSizeChangedEvent mbFullScreen=" + _isFullScreen + " mDisplayType=" + mDisplayType);
		setViews(mDisplayType);
	}

	private boolean setViews(eDisplayType displayType) {
		Window W = this.getWindow();
		// Every call requests full-sensor rotation again, so orientation changes keep arriving.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		switch (displayType) {
		case MINI:
			// Each branch sets one flag and clears the other, so the two fullscreen flags are
			// never left set together by this method.
			W.addFlags(android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			W.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
			_isFullScreen = false;
			break;
		case FULLSCREEN:
			W.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
			W.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			_isFullScreen = true;
			break;
		default:
			Log.e(TAG, "Unknown option=" + displayType);
			break;
		}
		// The chosen type is stored even for the default branch, and the method always returns
		// true.
		mDisplayType = displayType;
		return true;
	}

	@Override
	public void conflictDismissed(boolean reTune) {
		// Acts only when the content fragment is the PlayerFragment; otherwise the dismissal is
		// ignored.
		Fragment getFrag = getContentFragment();
		if (getFrag != null && getFrag instanceof PlayerFragment) {
			if (!reTune) {
				finish();
			} else {
				((PlayerFragment) getFrag).setReTune(true);
			}
		}
	}

	@Override
	public void onResume(){
		super.onResume();		
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tune_conflict_update");
        // Registered on each resume; it is unregistered only in onDestroy.
        BaseApplication.registerNotificationReceiver(_tuneUpdateReceiver,intentFilter);
		
		// register this activity with ParentalControls, to show parental controls pin dialog if needed
		ParentalControls.getInstance().setDialogHandler(this);															
		
	}

	@Override
	public void onPause(){
		super.onPause();	
		
		// unregister
		ParentalControls.getInstance().setDialogHandler(null);
	}

	@Override
	public void 	onDestroy(){
		super.onDestroy();
		if (_tuneUpdateReceiver != null) {
			BaseApplication.unregisterNotificationReceiver(_tuneUpdateReceiver);
			_tuneUpdateReceiver = null;
		}
	}
	
	@Override
	public void onShowPinEntryDialog() {
		// this is meant to be used for showing the pin dialog that unlocks parental locks
		PINEntryDialog dialog = PINEntryDialog.newInstance();
		dialog.show(getFragmentManager(), "pin_entry_dialog");
	}

	@Override
	public void onShowPinEntryDialog(int dialogTextResourceId) {
		PINEntryDialog dialog = PINEntryDialog.newInstance(dialogTextResourceId);
		dialog.show(getFragmentManager(), "pin_entry_dialog");	
		
	}

}
