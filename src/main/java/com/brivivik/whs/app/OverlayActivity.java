/*
 * Hosts a stack of overlay fragments in its own activity. It is started either with a fragment
 * class name, arguments and four animation ids packed by overlayInstance, or by dialogInstance as
 * a bare host for a conflict dialog. onCreate rebuilds the first fragment from those extras only
 * when no overlay fragment exists yet. The back-stack listener finishes the activity once the
 * stack is empty, returning with RESULT_OK any extras that the overlays' listener callbacks
 * collected in _overlayIntent. A fast rightward fling, or a touch-up outside the current
 * fragment's view, pops the stack, and conflict, deauthorization and close-all broadcasts are
 * routed through BaseApplication's receiver registry.
 */
package com.brivivik.whs.app;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.player.Language;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.conflicts.ConflictResolutionFragment;
import com.brivivik.whs.views.conflicts.ConflictResolverService;
import com.brivivik.whs.views.overlays.BaseOverlay;
import com.brivivik.whs.views.overlays.FilterOptionsOverlay;
import com.brivivik.whs.views.overlays.GuideOptionsOverlay;
import com.brivivik.whs.views.overlays.RecordingOptionsOverlay;
import com.brivivik.whs.views.overlays.SeriesRecordingOverlay;
import com.brivivik.whs.views.overlays.ShowingDetailsOverlay;
import com.brivivik.whs.views.parentalcontrols.PINEntryDialog;
import com.brivivik.whs.views.player.PlayerOptionsOverlay;

public class OverlayActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener,
		ConflictResolutionFragment.ConflictDialogActivity,
		RecordingOptionsOverlay.OnRecordingOptionsChangeListener,
		ParentalControls.ParentalControlsPINEntryDialogHandler,
		FilterOptionsOverlay.FilterOptionsListener, FilterOptionsOverlay.SortOptionsListener,FilterOptionsOverlay.StationOptionsListener,
		GuideOptionsOverlay.EditLineupListener, PlayerOptionsOverlay.PlayerOptionsSelectionListener {

	private static final String TAG = OverlayActivity.class.getSimpleName();

	public static final String BUNDLE_FRAGMENT_CLASS_NAME = "FragmentClassNameKey";
	public static final String BUNDLE_FRAGMENT_BUNDLE = "FragmentBundleKey";
	public static final String BUNDLE_FRAGMENT_ANIM_ENTER = "FragmentAnimEnter";
	public static final String BUNDLE_FRAGMENT_ANIM_EXIT = "FragmentAnimExit";
	public static final String BUNDLE_FRAGMENT_ANIM_POP_ENTER = "FragmentAnimPopEnter";
	public static final String BUNDLE_FRAGMENT_ANIM_POP_EXIT = "FragmentAnimPopExit";
	public static final String BUNDLE_CONFLICT_DIALOG_ONLY = "ConfligDialogKey";
	/**
	 * Saved in onSaveInstanceState and read back in onCreate, so shrink detection in
	 * onBackStackChanged keeps working after the activity is recreated.
	 */
	public static final String KEY_PREV_BACK_STACK_COUNT = "PrevBackStackCount";
	
	private ConflictResolverService _conflictReceiver;
	private GestureDetector _gestureDetector;
	/**
	 * Result intent filled by the listener callbacks. It has no extras until one of them runs, so
	 * onBackStackChanged sets a result only after at least one choice was made.
	 */
	private Intent _overlayIntent = new Intent();
	/**
	 * Set from the dialogInstance extra; when true no overlay fragment is added, and
	 * conflictDismissed finishes the activity.
	 */
	private boolean _dialogOnlyInstance = false;
	/**
	 * Back-stack depth at the last onBackStackChanged call; a current count below it means an
	 * entry was popped rather than pushed.
	 */
	private int _previousBackStackCount = 0;
	private BroadcastReceiver _deauthorizationReceiver;
	private BroadcastReceiver _forceClosePlayerReceiver;
	
	
	/*
	 * @param context Context used to build the intent
	 * @param aFragment Fragment whose class and arguments are placed in the intent
	 * @param aLeftEnter Enter animation
	 * @param aRightEnter Exit animation
	 * @param aLeftEnterPop Enter animation for back stack
	 * @param aRightEnterPop Exit animation for back stack
	 * @return Intent for activity to house the specified fragment
	 */
	public static Intent overlayInstance(Context context, Fragment aFragment, int aLeftEnter, int aRightEnter,
                                         int aLeftEnterPop, int aRightEnterPop) {
		// Only the fragment's class name and arguments travel in the intent, so onCreate must
		// rebuild it with Fragment.instantiate, which needs a public no-argument constructor on
		// that class.
		Intent intent = new Intent(context, OverlayActivity.class);
		intent.putExtra(BUNDLE_FRAGMENT_CLASS_NAME, aFragment.getClass().getName());
		intent.putExtra(BUNDLE_FRAGMENT_BUNDLE, aFragment.getArguments());
		intent.putExtra(BUNDLE_FRAGMENT_ANIM_ENTER, aLeftEnter);
		intent.putExtra(BUNDLE_FRAGMENT_ANIM_EXIT, aRightEnter);
		intent.putExtra(BUNDLE_FRAGMENT_ANIM_POP_ENTER, aLeftEnterPop);
		intent.putExtra(BUNDLE_FRAGMENT_ANIM_POP_EXIT, aRightEnterPop);
		return intent;
	}

	/*
	 * @return Intent for displaying only a conflict dialog
	 */
	public static Intent dialogInstance(Context context) {
		Intent intent = new Intent(context, OverlayActivity.class);
		intent.putExtra(BUNDLE_CONFLICT_DIALOG_ONLY, true);
		return intent;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Log.i(TAG, "onCreate");

		// With no active account the activity only calls startLogin, so none of the receivers, the
		// gesture detector or the touch listener below are created.
		MoxiAccount account = (MoxiAccount) MoxiAccount.activeAccount();
		if (account == null) {
			startLogin();
		} else {
			setContentView(R.layout.activity_overlay);
			if (bundle != null) {
				_previousBackStackCount = bundle.getInt(KEY_PREV_BACK_STACK_COUNT);
			}

			// handle dvr conflicts
			_conflictReceiver = new ConflictResolverService(this);


			// Registered before the initial overlay is added below, so later stack changes,
			// including the final pop to zero that finishes the activity, reach
			// onBackStackChanged.
			getFragmentManager().addOnBackStackChangedListener(this);

			_deauthorizationReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.i(TAG, "onReceive: " + intent.getAction());
					// onDestroy nulls this field after unregistering, so a broadcast delivered
					// after that point does nothing.
					if (OverlayActivity.this._deauthorizationReceiver != null ) {
						Intent intent1=new Intent(OverlayActivity.this, LoginActivity.class);
						// The broadcast's extras are copied onto the login intent so LoginActivity
						// receives whatever the deauthorization sender attached.
						intent1.putExtras(intent);
						startActivity(intent1);
						finish();
					}
				}
			};
			
			_forceClosePlayerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.i(TAG, "onReceive: " + intent.getAction());
					// The same null check as the deauthorization receiver; a failure from finish
					// is logged rather than thrown out of onReceive.
					if (OverlayActivity.this._forceClosePlayerReceiver != null ) {
						try{
							finish();
						}catch(Exception ex){
							Log.e(TAG, "onReceive: " + intent.getAction() + "error when we try finish the activity--> " + ex.getMessage());
						}
					}
				}
			};

			// Both receivers stay registered from here until onDestroy, so they act even while the
			// activity is paused.
			IntentFilter filter = new IntentFilter("account.deauthorized");
			BaseApplication.registerNotificationReceiver(_deauthorizationReceiver,filter);
			BaseApplication.registerNotificationReceiver( _forceClosePlayerReceiver,new IntentFilter("notification_to_close_all_overlays"));

			/*
			 * If getOverlayFragment() returns null then setup the initial
			 * overlay.
			 */
			if (getOverlayFragment() == null) {
				// Intents from both factory methods always carry at least one extra, so b is
				// non-null for them; the check below tells the two kinds apart.
				Bundle b = getIntent().getExtras();

				// check for alternate intent to display only conflict dialog
				if (b.containsKey(BUNDLE_CONFLICT_DIALOG_ONLY)) {
					// Intents built by overlayInstance lack this key, so _dialogOnlyInstance stays
					// false and the fragment branch runs.
					_dialogOnlyInstance = b.getBoolean(BUNDLE_CONFLICT_DIALOG_ONLY);
				}

				if (!_dialogOnlyInstance) {

					String cName = b.getString(BUNDLE_FRAGMENT_CLASS_NAME);
					Bundle fragmentBundle = b.getBundle(BUNDLE_FRAGMENT_BUNDLE);
					// getInt returns 0 for a missing key, which is passed on as the animation id.
					int leftEnter = b.getInt(BUNDLE_FRAGMENT_ANIM_ENTER);
					int leftExit = b.getInt(BUNDLE_FRAGMENT_ANIM_EXIT);
					int leftEnterPop = b.getInt(BUNDLE_FRAGMENT_ANIM_POP_ENTER);
					int leftExitPop = b.getInt(BUNDLE_FRAGMENT_ANIM_POP_EXIT);

					// Start the overlay indicated by the intent fragment class
					// name
					Fragment instantiatedFragment = Fragment.instantiate(this, cName, fragmentBundle);

					addOverlayFragment(instantiatedFragment, true, true, leftEnter, leftExit, leftEnterPop, leftExitPop, false);
				}
			}
			

			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			getActionBar().setBackgroundDrawable(new ColorDrawable(BaseApplication.getAppContext().getResources().getColor(R.color.header_footer_bar)));
			setTitle("");

			// Lets the overlay follow the sensor into any of the four orientations.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

			// fling gesture support
			_gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {

				// Display density, looked up on the first fling and cached for the life of this
				// listener.
				private Float _density;

				@Override
				public boolean onDown(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					boolean handled = false;
					// determine screen density in order to "normalize" the velocity
					if (_density == null) {
						Display display = getWindowManager().getDefaultDisplay();
						DisplayMetrics outMetrics = new DisplayMetrics();
						display.getMetrics(outMetrics);
						_density = outMetrics.density;
					}
					// Dividing by density turns pixels per second into density-independent units:
					// at density 2.0 a fling of 2400 px/s gives 1200 and pops one entry. Negative
					// X velocity (a leftward fling) never reaches the threshold.
					if ((velocityX / _density) >= 1000) {
						popBackStack(false);
						handled = true;
					}
					return handled;
				}

				@Override
				public void onLongPress(MotionEvent e) {
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					return false;
				}

				@Override
				public void onShowPress(MotionEvent e) {
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return false;
				}

			});

			// OnTouchListener of the fragment
			View.OnTouchListener ot = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean handled = false;
					Fragment currentFragment = OverlayActivity.this.getOverlayFragment();
					// The gesture detector sees every event first; when it consumes one (a
					// qualifying fling) the outside-tap check is skipped.
					boolean gdHandled = _gestureDetector.onTouchEvent(event);
					if (!gdHandled && currentFragment != null) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							Rect hitRect = new Rect(0, 0, 0, 0);
							View currentFragmentView = currentFragment.getView();
							if (currentFragmentView != null) {
								// getHitRect gives the fragment view's bounds in its parent's
								// coordinates, while event.getX and getY are relative to the
								// overlay container this listener is set on.
								currentFragmentView.getHitRect(hitRect);
								boolean isTouched = hitRect.contains((int) event.getX(), (int) event.getY());
								if (!isTouched) {
									// apparently the user clicked outside of the fragment
									OverlayActivity.this.popAllBackStack();
									// Returning true consumes the touch-up that closed the
									// overlays; any other event returns false.
									handled = true;
								}
							}
						}
					}
					return handled;
				}

			};
			findViewById(R.id.overlay_fragment).setOnTouchListener(ot);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// register this activity with ParentalControls, to show parental controls pin dialog if needed
		ParentalControls.getInstance().setDialogHandler(this);
		
	}

	@Override
	public void onPostResume() {
		super.onPostResume();

		// start listening for dvr conflict resolution updates
		BaseApplication.registerNotificationReceiver( _conflictReceiver,new IntentFilter("dvr_conflict"));

		// check if we missed a conflict
		_conflictReceiver.handleMissedConflicts();

		// check if we received a partial conflict Extra
		if (getIntent().getExtras().containsKey("conflict_showing_id")) {
			_conflictReceiver.handleTuneConflict(getIntent().getExtras().getString("conflict_showing_id"));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// unregister
		ParentalControls.getInstance().setDialogHandler(null);
		
		// Reports a view named by the stored active_tab preference, or null when none is stored.
		UsageTracker.getSharedTracker().sendView(MoxiSharedPreferences.getInstance().getString("active_tab", null));
		
		if (_conflictReceiver != null) {
			BaseApplication.unregisterNotificationReceiver(_conflictReceiver);
		}
	}

	@Override
	public void 	onDestroy(){
		super.onDestroy();

		if (_deauthorizationReceiver != null) {
			BaseApplication.unregisterNotificationReceiver(_deauthorizationReceiver);
			_deauthorizationReceiver = null;
		}
		
		if (_forceClosePlayerReceiver != null ) {
			BaseApplication.unregisterNotificationReceiver(_forceClosePlayerReceiver);
			_forceClosePlayerReceiver = null;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);

		outBundle.putInt(KEY_PREV_BACK_STACK_COUNT, _previousBackStackCount);

	}

	/*
	 * Listen for the backstack to change and determine if we should finish the OverlayActivity.
	 */
	@Override
	public void onBackStackChanged() {
		// pop's to null entry. Finish the overlay activity.
		FragmentManager fm = getFragmentManager();
		int backStackCount = fm.getBackStackEntryCount();

		// Example: going from 2 entries to 1 makes the previous count exceed the current one, so
		// the overlay now on top is refreshed; a push from 1 to 2 skips this block.
		if(_previousBackStackCount > backStackCount) {

			Fragment frag = getOverlayFragment();
			if(null != frag && frag instanceof BaseOverlay) {

				if(MoxiDefaults.defaults().isPhone()) {
					// we handle the restoring of the overlay title in the overlay activity on phones
					BaseOverlay overlay = (BaseOverlay)frag;
					overlay.setTitle(overlay.getTitle());
				}

				if (frag instanceof ShowingDetailsOverlay) {
					frag.onResume();
				}
			}
		}
		// Updated before the zero check so the next call compares against the depth seen now.
		_previousBackStackCount = backStackCount;
		

		// With no entries left the last overlay is gone, so the activity ends; otherwise the top
		// entry's name is reported as the current view.
		if (backStackCount == 0) {
			
			if (_overlayIntent.getExtras() != null) {
				setResult(RESULT_OK, _overlayIntent);
			}

			finish();
		} else {
			// The top entry is at index count minus one, e.g. index 1 when 2 entries remain.
			UsageTracker.getSharedTracker().sendView(fm.getBackStackEntryAt(backStackCount - 1).getName());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actions, menu);
		
		MenuItem help = menu.findItem(R.id.help);
		
		if (help != null) {
			// The help item is shown only when the help URL is non-null and non-empty.
			help.setVisible(AlertHandler.getHelpUrl() != null && !AlertHandler.getHelpUrl().isEmpty());
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			// Up pops one entry; both this and the help branch still fall through to the
			// superclass handler.
			popBackStack(true);
		} else if (item.getItemId() == R.id.help) {
			AlertHandler.handleHelp(this);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void conflictDismissed(boolean tune) {
		// close dialog-only instances
		if (_dialogOnlyInstance) {
			// The tune flag is ignored here; only a dialog-only instance closes, while an overlay
			// host stays open.
			finish();
		}
	}

	@Override
	public void onRecordingOptionsUpdated(IDVRRecordingOptions newOptions, IDVRRecordingOptions oldOptions) {
		FragmentManager fm = getFragmentManager();
		int backStackCount = fm.getBackStackEntryCount();
        // Options are forwarded only when the top overlay is a showing-details or series-recording
        // overlay; otherwise the update is dropped.
        if (backStackCount > 0) {
            Fragment frag = getOverlayFragment();
            if (frag instanceof ShowingDetailsOverlay) {
                ((ShowingDetailsOverlay) frag).saveOptions(newOptions, oldOptions);
            } else if (frag instanceof SeriesRecordingOverlay) {
            	( (SeriesRecordingOverlay) frag).saveOption(newOptions, oldOptions);
            }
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

	
	@Override
	public void onSort(boolean isTitleSelected, boolean isAscending) {
		// Each call overwrites the same keys, so the result carries only the latest selection.
		_overlayIntent.putExtra("SortByTitleIntentKey", isTitleSelected);
		_overlayIntent.putExtra("SortAscIntentKey", isAscending);
	}
	
	@Override
	public void onFilter(ShowingFilter filter) {
		
		 _overlayIntent.putExtra("FilterChangedIntentKey", filter);

	}
	
	@Override
	public void onShowOptionsFilter(FilterOptionsOverlay.ShowOptionsFilter optionsFilter) {
		
		_overlayIntent.putExtra("ShowFilterChangedIntentKey", optionsFilter);	

	}

	@Override
	public void onStationFilter(boolean filterHD, boolean filterFav) {
		_overlayIntent.putExtra("StationHDIntent", filterHD);	
		_overlayIntent.putExtra("StationFavIntent", filterFav);	
	}
	
	@Override
	public void onEditLineup(boolean enabled) {
		_overlayIntent.putExtra("EditLineupIntentKey", enabled);	
	}

	@Override
	public void onPlayerOptionsFragmentAttached(PlayerOptionsOverlay instance) {
		// nothing to do
	}

	@Override
	public void onCloseCaptionOrSubtitleSelected(int titleId, String lang) {
	}

	@Override
	public void onLanguageSelected(Language language) {
		// This key and the close and EAS keys below match constants read by PlayerActivity:
		// SELECTED_LANGUAGE_INTENT, FLAG_CLOSE_INTENT and FLAG_DATA_EAS.
		_overlayIntent.putExtra("OverlayActivitySelectedLenguage", language);
	}

	@Override
	public void onCloseDialog() {
		_overlayIntent.putExtra("OverlayActivityClose", true);
	}

	@Override
	public void onEASeventHappened(int status, Bundle data) {
		_overlayIntent.putExtra("EASeventData", data);
		_overlayIntent.putExtra("EASeventData", data);
	}

}
