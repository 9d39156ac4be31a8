/*
 * Login entry screen: it picks the first content fragment from stored preferences and app flags,
 * shows an invalid-account alert when started with the failure extra, and finishes at once when
 * brought to the front by an existing task. A hidden triple tap, accepted in development mode or
 * when no default_mso is stored, flips between the plain and paired login fragments and saves the
 * matching sign-on preferences.
 */
package com.brivivik.whs.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.Provider;
import com.brivivik.whs.views.LoginFragment;
import com.brivivik.whs.views.LoginPairedFragment;
import com.brivivik.whs.views.LoginWebFragment;
import com.brivivik.whs.views.ProviderScreen;
import com.brivivik.whs.views.TermsOfUseFragment;

public class LoginActivity extends BaseActivity {

	private static final String BUNDLE_LOGIN_FAILURE = "login_failure";

	private static final String TAG = LoginActivity.class.getSimpleName();

	/**
	 * Window within which the second and third taps must follow the first.
	 */
	private static final int TRIPLE_TAP_MIN_TIME_MS = 1000;

	private int _pressCount = 0;
	/**
	 * Times of up to three ACTION_DOWN presses, indexed by _pressCount.
	 */
	private long[] _pressTimeMs = new long[] { 0, 0, 0 };

	/**
	 * Marks an intent so onCreate shows the alert_invalid_account message after setting the
	 * layout.
	 */
	public static void addLoginFailureIntent(Intent intent) {
		intent.putExtra(LoginActivity.BUNDLE_LOGIN_FAILURE, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		if ( MoxiDefaults.defaults().isPhone())
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		boolean loginWasFailure = false;
		Bundle loginBundle = getIntent().getExtras();
		if( loginBundle != null && loginBundle.containsKey(BUNDLE_LOGIN_FAILURE))
			loginWasFailure = loginBundle.getBoolean(BUNDLE_LOGIN_FAILURE);
		
		// An intent flagged FLAG_ACTIVITY_BROUGHT_TO_FRONT closes this instance instead of
		// building another login screen.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
			setContentView(R.layout.activity_login);
			// Skipped when the container already holds a fragment, such as one restored with the
			// activity, so that fragment is kept.
			if (getContentFragment() == null) {
				Fragment entryFragment = getEntryContentFragment();
				replaceContentFragment(entryFragment);
			}
			if (loginWasFailure)
				MoxiSharedPreferences.displayAlert("alert_invalid_account", null);
		} else
		{
			finish();
		}
	}

	/**
	 * Until the terms preference is accepted the terms screen comes first; after that,
	 * mobile-custom builds prefer paired login, then web login, then the plain form, and other
	 * builds show ProviderScreen.
	 */
	private Fragment getEntryContentFragment() {
		Fragment fragment;
		if (MoxiSharedPreferences.getInstance().getBoolean("eual_confirm_accept_03072014", false)) {
			if(BaseApplication.isMobileCustom()) {
				if (BaseApplication.pairingSupported()) {
					fragment = new LoginPairedFragment();
				} else if (BaseApplication.webLoginSupported()) {
					fragment = new LoginWebFragment();
				} else {
					fragment = new LoginFragment();
				}
			} else {
				fragment = new ProviderScreen();
			}
		}
		else
			fragment = new TermsOfUseFragment();
		return fragment;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The guard keeps the index inside the three-slot array; both branches below reset the
			// count once it reaches 3.
			if (_pressCount < 3)
				_pressTimeMs[_pressCount++] = SystemClock.elapsedRealtime();

			// Example: taps at 0, 400 and 900 ms all fall within 1000 ms of the first, so the
			// third reaches the switch check; taps at 0 and 1200 ms reset the count, discarding
			// the second tap too.
			if (pressResetCheck()) {
				_pressCount = 0;
			} else if (_pressCount == 3) {
				_pressCount = 0;
				boolean doSwitch = MoxiSharedPreferences.getInstance().isDevelopment();
				if (!doSwitch) {
					String mso = MoxiSharedPreferences.getInstance().getString("default_mso", null);
					if (mso == null || mso.length() == 0)
						doSwitch = true;
				}
				if (doSwitch)
					switchFragment();
			}
		}
		// Returns false so the touch is never reported as consumed.
		return false;
	}

	private boolean pressResetCheck() {
		boolean resetRequired = false;
		if (_pressCount >= 2) {
			long timeDiff = _pressTimeMs[1] - _pressTimeMs[0];
			if (timeDiff > TRIPLE_TAP_MIN_TIME_MS)
				resetRequired = true;
		}

		if (!resetRequired && _pressCount == 3) {
			long timeDiff = _pressTimeMs[2] - _pressTimeMs[0];
			if (timeDiff > TRIPLE_TAP_MIN_TIME_MS)
				resetRequired = true;
		}
		return resetRequired;
	}

	private void switchFragment() {
		FragmentManager fm = getFragmentManager();
		// Switches only when the back stack is empty, and only between LoginFragment and
		// LoginPairedFragment; any other screen is left as it is.
		if (fm.getBackStackEntryCount() == 0) {
			Fragment curFragment = getContentFragment();
			if (curFragment instanceof LoginFragment) {
				Fragment newFragment = new LoginPairedFragment();
				replaceContentFragment(newFragment);

				SharedPreferences.Editor e = MoxiSharedPreferences.getInstance().edit();
				e.putBoolean("auth_supports_pairing", true);
				e.putString("signon_type", Provider.SignonType.Pairing.toString());
				e.apply();
			} else if (curFragment instanceof LoginPairedFragment) {
				Fragment newFragment = new LoginFragment();
				replaceContentFragment(newFragment);

				SharedPreferences.Editor e = MoxiSharedPreferences.getInstance().edit();
				e.putBoolean("auth_supports_pairing", false);
				e.putString("signon_type", Provider.SignonType.SSO.toString());
				e.apply();
			}

		}
	}
}
