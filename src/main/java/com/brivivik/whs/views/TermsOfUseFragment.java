/*
 * Shows the end-user license agreement in a WebView and records acceptance in a preference flag.
 * On accept, it replaces itself with the provider list, or on mobile custom builds with a login
 * fragment picked by supported sign-in mode: pairing first, then web, then SSO. The WebView
 * follows the fragment's pause, resume and destroy.
 */
package com.brivivik.whs.views;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;

public class TermsOfUseFragment extends LoginBaseFragment
{
	private static final String TAG = TermsOfUseFragment.class.getSimpleName();
	/**
	 * Preference key for the accepted flag; clearTermOfUseScreenShown sets it back to false.
	 */
	public static final String TERMS_OF_USE_KEY = "eual_confirm_accept_03072014";
	private WebView _webView;
	private Button _acceptButton;
	private View _curView;

    public static void clearTermOfUseScreenShown() {
        MoxiSharedPreferences.getInstance().putBoolean(TERMS_OF_USE_KEY, false);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
        Log.i(TAG, "onCreateView");

		super.onCreateView(inflater, container, savedInstanceState);

		_curView = inflater.inflate(R.layout.fragment_terms_of_use, container, false);

		_webView = (WebView) _curView.findViewById(R.id.terms_of_use);
		try {
			// The HTML comes from the app's raw resources; a load exception is only logged and the
			// accept button is still set up.
			_webView.loadUrl("file:///android_res/raw/eula.html");
		} catch(Exception ex) {
			Log.e(TAG, "failed to load terms of use", ex);
		}
		_acceptButton = (Button) _curView.findViewById(R.id.terms_accept);
		_acceptButton.setTextColor(BaseApplication.getBrandColor());
		_acceptButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				acceptTermsOfUse();
			}
		});

        TextView title = (TextView) _curView.findViewById(R.id.tv_terms_of_use_title);
        title.setTextColor(BaseApplication.getBrandColor());

		return _curView;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if(_webView != null)
		{
			_webView.onPause();
		}
	}

	@Override
	public void onResume()
	{
		// The WebView resumes before super.onResume, and onPause pauses it after super.onPause.
		if(_webView != null)
		{
			_webView.onResume();
		}
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
        Log.i(TAG, "onDestroy");
		super.onDestroy();
		if(_webView != null)
		{
			// The WebView is destroyed and nulled so the pause and resume hooks skip it
			// afterwards.
			_webView.destroy();
			_webView = null;
		}
	}

	private void acceptTermsOfUse() 
	{
		// Acceptance is stored before the fragment switch.
		MoxiSharedPreferences.getInstance().putBoolean(TERMS_OF_USE_KEY, true);
		
		// The default next screen is the provider list; the branch below applies only on mobile
		// custom builds.
		Fragment newFragment = new ProviderScreen();

		if(BaseApplication.isMobileCustom())
		{
			if(BaseApplication.pairingSupported())
			{
				newFragment = new LoginPairedFragment();
			}
			else if(BaseApplication.webLoginSupported())
			{
				newFragment = new LoginWebFragment();
			}
			else // sso
			{
				newFragment =  new LoginFragment();
			}
		}
		
		((BaseActivity)getActivity()).replaceContentFragment(newFragment);
	}
}
