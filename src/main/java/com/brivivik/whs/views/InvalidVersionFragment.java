/*
 * Shows the invalid-version screen with a spinner of configured environments and, when the user
 * picks a different environment, stores it as "account_environment" and switches the activity to a
 * login fragment. The spinner starts on the stored account environment, or else the default one,
 * and is hidden outside development builds. The first selection callback, raised by setting up the
 * spinner, only clears mFirstTime, so login is shown only for later selections. Pause and resume
 * state defers a login request made while paused until onResume.
 */
package com.brivivik.whs.views;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiSharedPreferences;

public class InvalidVersionFragment extends BaseFragment {
    private static final String TAG = InvalidVersionFragment.class.getSimpleName();
    private Spinner _envSpinner;
    /**
     * Set between onPause and onResume; showLogin checks it so fragments are not replaced while
     * paused.
     */
    private boolean mPaused = false;
    private View mCurView = null;
    /**
     * Records that showLogin was asked for while paused, so onResume calls it again.
     */
    private boolean 	mWaitingForLogin = false;
    /**
     * True until the first onItemSelected call after onCreateView, which comes from the initial
     * selection rather than from the user.
     */
    private Boolean mFirstTime = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i(TAG, "onCreateView");

        mCurView = inflater.inflate(R.layout.fragment_app_invalid, container, false);
        final IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        final TextView invalidText = (TextView) mCurView.findViewById(R.id.text_app_invalid);
        invalidText.setText(getString(R.string.app_invalid_version));
        _envSpinner = (Spinner) mCurView.findViewById(R.id.spinner_environ);
        String[] environmentKeys = prefs.getStringArray("environments", null);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mCurView.getContext(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for(int i=0; i<environmentKeys.length; i++){
            // Each spinner entry is the "name" value read for environment index i, with "unknown"
            // as the fallback.
            adapter.add(prefs.getArrayString(environmentKeys, i, "name", "unknown"));
        }
        _envSpinner.setAdapter(adapter);
        String selectedEnv = MoxiSharedPreferences.getInstance().getString("account_environment", null);
        if (selectedEnv == null) {
            selectedEnv = MoxiSharedPreferences.getInstance().getString("default_environment", null);
        }
        // Selection is by display name, so the stored environment value must equal one of the
        // names added above.
        int pos = adapter.getPosition(selectedEnv);
        _envSpinner.setSelection(pos);
        if (!prefs.isDevelopment()) {
            _envSpinner.setVisibility(View.GONE);
        }
        mFirstTime = true;
        _envSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String newEnv = (String)_envSpinner.getSelectedItem();
                IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
                String selectedEnv = prefs.getString("account_environment", null);
                // Reselecting the stored environment changes nothing; a new one, or any choice
                // when none is stored, is saved even on the first callback, but only later
                // callbacks trigger login.
                if (selectedEnv != null && newEnv.equals(selectedEnv)) {
                    if (mFirstTime) {
                        mFirstTime = false;
                    }
                } else {
                    prefs.putString("account_environment", newEnv);
                    if (mFirstTime) {
                        mFirstTime = false;
                    } else {
                        showLogin();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        return mCurView;
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        mPaused = true;
    }
    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        mPaused = false;
        if (mWaitingForLogin){
            showLogin();
        }

    }

    public void showLogin() {
        // While paused, defer showing the login until the fragment resumes.
        if (!mPaused) {
            mCurView = null;
            Fragment fragment;
            // Web login takes precedence over paired login, and the standard login fragment is
            // used when neither preference is set.
            if (MoxiSharedPreferences.getInstance().getBoolean("auth_web_login", false)) {
                fragment = new LoginWebFragment();
            } else if (MoxiSharedPreferences.getInstance().getBoolean("auth_supports_pairing", false)) {
                fragment = new LoginPairedFragment();
            } else {
                fragment = new LoginFragment();
            }
            ((BaseActivity)getActivity()).replaceContentFragment(fragment);
        } else {
            mWaitingForLogin = true;
        }
    }
}
