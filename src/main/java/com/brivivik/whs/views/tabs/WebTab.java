package com.brivivik.whs.views.tabs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivivik.whs.app.BaseFragment;

/**
 * Main-screen tab showing a web page, one per entry of the "mobile_webtabs" setting. MainActivity
 * hands over the entry's path through setUrlToShow; links followed on the page stay in the tab.
 */
public class WebTab extends BaseFragment {
	private static final String TAG = WebTab.class.getSimpleName();

	private static final String BUNDLE_KEY_URL = "key_url";

	private WebView _webView;
	private String _url;

	/**
	 * Loads the page now when the view exists, else when it is created.
	 */
	public void setUrlToShow(String url) {
		_url = url;
		if (_webView != null && _url != null) {
			_webView.loadUrl(_url);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && _url == null) {
			_url = savedInstanceState.getString(BUNDLE_KEY_URL);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView " + _url);
		_webView = new WebView(getActivity());
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.setWebViewClient(new WebViewClient());
		if (_url != null) {
			_webView.loadUrl(_url);
		}
		return _webView;
	}

	@Override
	public void onResume() {
		super.onResume();
		_webView.onResume();
	}

	@Override
	public void onPause() {
		_webView.onPause();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(BUNDLE_KEY_URL, _url);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		_webView.destroy();
		_webView = null;
	}
}
