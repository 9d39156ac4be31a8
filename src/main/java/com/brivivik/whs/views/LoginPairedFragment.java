/*
 * Drives the pairing sign-in as a chain of callbacks. onCreateView posts an app-valid check, whose
 * answer leads to invalidVersion or doLoginLastAccount. PairingWebClient catches the redirect and
 * calls pair, which creates the account on a single-thread executor. Broadcasts then lead to
 * heedAccountActivate or heedAccountFailure. _account, _pairing and _pairingId are shared between
 * the UI thread and the executor under this fragment's monitor.
 */
package com.brivivik.whs.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.AccountFactory;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.IPortalEnvironment;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.account.PortalEnvironment;
import com.brivivik.whs.model.account.commands.AppValidCommand;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.usage.UsageTracker;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Sign-in by pairing this device. A paired account already stored signs in again at once.
 * Otherwise the provider's login page ("web_login_url", a format taking the device id and the
 * encoded redirect URL) pairs the device and ends on the redirect URL, which carries the device
 * token and optionally the MSO. The account is then created as a paired one: the device id is its
 * user name and the token, a base64 key, its password. account.activate opens MainActivity;
 * account.failure shows the page again. Uses the web login layout.
 */
public class LoginPairedFragment extends LoginBaseFragment {
    private static final String TAG = LoginPairedFragment.class.getSimpleName();
    /**
     * Query parameter names in the redirect, matched without regard to case.
     */
    private static final String MSO_KEY = "MSO";
    private static final String DEVICE_TOKEN_KEY = "deviceToken";

    /** Account creation runs off the UI thread, one at a time. */
    private static ExecutorService s_executorLogin = Executors.newSingleThreadExecutor();

    /**
     * Read in onCreate; when it is null, loadPairingPage logs and loads nothing.
     */
    private String _redirectUrl;
    private WebView _webView;
    private View _mainView;
    private View _progressView;
    private TextView _statusTextView;
    private View _retryButton;
    private BroadcastReceiver _receiver;
    /**
     * Volatile because the executor thread writes it and onPageFinished reads it without the lock.
     */
    private volatile IMoxiAccount _account;
    /**
     * Set by onReceivedError and cleared before each page load, so that onPageFinished does not
     * hide the failure message.
     */
    private boolean _hasError;
    /** Guarded by this fragment: a pairing is running, and the id of the latest one. */
    private boolean _pairing;
    /**
     * Incremented by each pair and by each failure. Example: pair takes id 1, a failure raises it
     * to 2, and when creation 1 finishes, 1 != 2, so its account is dropped.
     */
    private int _pairingId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        _redirectUrl = MoxiSharedPreferences.getInstance().getString("login_web_intercept_url", null);

        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("account.activate")) {
                    heedAccountActivate();
                } else if (intent.getAction().equals("account.failure")) {
                    heedAccountFailure();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("account.activate");
        filter.addAction("account.failure");
        // Registered in onCreate and removed in onDestroy, so it stays registered when the view is
        // rebuilt.
        BaseApplication.registerNotificationReceiver(_receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        final View curView = inflater.inflate(R.layout.fragment_login_web, container, false);

        _webView = (WebView) curView.findViewById(R.id.wv_login_web_view);
        // JavaScript is turned on for the provider's pairing page.
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.setWebViewClient(new PairingWebClient());
        _mainView = curView.findViewById(R.id.ll_login_main);
        _progressView = curView.findViewById(R.id.pb_login_web_progress);
        _statusTextView = (TextView) curView.findViewById(R.id.tv_login_web_status);
        _retryButton = curView.findViewById(R.id.btn_login_web_retry);
        _retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry runs the whole app-valid check again, not just the page load.
                checkAppValid(curView);
            }
        });

        // Parts of the web login layout this screen does not use.
        for (int id : new int[] { R.id.btn_login_web_home, R.id.spinner_environ, R.id.pb_login_web_panel_transitioning_pages }) {
            curView.findViewById(id).setVisibility(View.GONE);
        }

        View changeProvider = curView.findViewById(R.id.change_provider_link);
        // The provider link is hidden in mobile custom builds.
        changeProvider.setVisibility(BaseApplication.isMobileCustom() ? View.GONE : View.VISIBLE);
        changeProvider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProviderScreen.clearProviderScreenShown();
                ((BaseActivity) getActivity()).replaceContentFragment(new ProviderScreen());
            }
        });

        // Shown before the check, so the empty web view stays hidden while it runs.
        showProgress(R.string.login_web_loading);
        // Posted so the check answers once the view is in place.
        curView.post(new Runnable() {
            @Override
            public void run() {
                checkAppValid(curView);
            }
        });
        return curView;
    }

    @Override
    public void onResume() {
        // The WebView resumes before super.onResume and pauses after super.onPause.
        _webView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        _webView.onPause();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        BaseApplication.unregisterNotificationReceiver(_receiver);
        if (_webView != null) {
            // Nulled after destroy so that no later call reaches the destroyed view.
            _webView.destroy();
            _webView = null;
        }
    }

    private class PairingWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Catches the redirect URL, or any URL whose first query parameter is deviceToken;
            // returning false lets every other URL load normally.
            if (url == null || !(url.contains(_redirectUrl) || url.contains("?" + DEVICE_TOKEN_KEY + "="))) {
                return false;
            }
            String deviceToken = null;
            // The stored default MSO is kept unless the redirect carries an MSO parameter.
            String mso = MoxiSharedPreferences.getInstance().getString("default_mso", null);
            try {
                // Parameters are decoded as UTF-8, and if a name repeats, the last value wins.
                for (NameValuePair param : URLEncodedUtils.parse(new URI(url), "UTF-8")) {
                    if (param.getName().equalsIgnoreCase(DEVICE_TOKEN_KEY)) {
                        deviceToken = param.getValue();
                    } else if (param.getName().equalsIgnoreCase(MSO_KEY)) {
                        mso = param.getValue();
                    }
                }
            } catch (URISyntaxException e) {
                // On a malformed URL the token stays null, so no pairing starts, yet the load is
                // still swallowed.
                Log.w(TAG, "Malformed pairing redirect", e);
            }
            // A repeated redirect does not start a second pairing.
            synchronized (LoginPairedFragment.this) {
                if (_account == null && !_pairing && deviceToken != null) {
                    // pair locks this same monitor again, which works because Java locks are
                    // reentrant.
                    pair(getDeviceId(), deviceToken, mso);
                }
            }
            // True keeps the WebView from navigating to the redirect target.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The page is revealed only when it loaded without error and no account is waiting, so
            // a running sign-in keeps its progress view.
            if (!_hasError && _account == null) {
                _mainView.setVisibility(View.GONE);
                _webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e(TAG, "Failed to load the pairing page: " + description);
            _hasError = true;
            // showProgress hides the retry button, so the spinner and retry changes must come
            // after it.
            showProgress(R.string.login_web_failure);
            _progressView.setVisibility(View.GONE);
            _retryButton.setVisibility(View.VISIBLE);
        }
    }

    private void checkAppValid(final View curView) {
        showProgress(R.string.login_web_loading);
        // The answer is posted to the view, so invalidVersion or doLoginLastAccount runs on the UI
        // thread.
        new AppValidCommand(new AppValidCommand.AppValidResponseDelegate() {
            @Override
            public void handleResponse(final IURLRequestDelegate response) {
                super.handleResponse(response);
                curView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The delegate receives the command itself, which holds the validity
                        // result.
                        if (!((AppValidCommand) response).isValid()) {
                            invalidVersion();
                        } else {
                            doLoginLastAccount();
                        }
                    }
                });
            }
        }).update();
    }

    /**
     * Signs in the stored paired account, if any; otherwise shows the pairing page.
     */
    private void doLoginLastAccount() {
        // If an account is already active, _account keeps its current value; when that is null,
        // the pairing page is shown.
        if (MoxiAccount.activeAccount() == null) {
            _account = AccountFactory.loadLastMoxiAccount(true);
        }
        if (_account != null) {
            // The screen then waits for the account.activate or account.failure broadcast.
            showProgress(R.string.login_web_in_progress);
        } else {
            loadPairingPage();
        }
    }

    private void loadPairingPage() {
        // A web_login_url preference overrides the environment's own URL.
        String url = MoxiSharedPreferences.getInstance().getString("web_login_url", getEnvironment().getWebLoginURL());
        if (url == null || _redirectUrl == null) {
            Log.w(TAG, "No pairing page or redirect URL configured");
            return;
        }
        try {
            _hasError = false;
            // The format takes the device id first, then the URL-encoded redirect URL.
            _webView.loadUrl(String.format(url, getDeviceId(), URLEncoder.encode(_redirectUrl, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Could not build the pairing URL", e);
        }
    }

    private void pair(final String username, final String deviceToken, final String mso) {
        // The environment is read on the calling thread before the work goes to the executor.
        final IPortalEnvironment environment = getEnvironment();
        final int pairingId;
        synchronized (this) {
            // Pre-increment gives each pairing a new id, which later marks older results as stale.
            pairingId = ++_pairingId;
            _pairing = true;
        }
        s_executorLogin.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor, so a slow account creation does not block the UI.
                IMoxiAccount account = AccountFactory.createMoxiAccount(null, username, deviceToken, mso, environment, null, true, null);
                synchronized (LoginPairedFragment.this) {
                    // Only the latest pairing may publish its account; after a failure or a newer
                    // pairing, the result is discarded.
                    if (pairingId == _pairingId) {
                        _account = account;
                        _pairing = false;
                    }
                }
            }
        });
        // Runs on the calling thread at once, without waiting for the executor.
        showProgress(R.string.login_web_in_progress);
    }

    /**
     * The environment picked in development builds, else the default one.
     */
    private IPortalEnvironment getEnvironment() {
        IPortalEnvironment environment = null;
        if (MoxiSharedPreferences.getInstance().showDevelopmentFeatures()) {
            environment = PortalEnvironment.environmentForName(MoxiSharedPreferences.getInstance().getString("account_environment", null));
        }
        // Falls back to the default when development features are off or the stored name matches
        // no environment.
        return environment != null ? environment : PortalEnvironment.defaultEnvironment();
    }

    private static String getDeviceId() {
        // Strips hyphens from the UUID, e.g. "ab-12-cd" gives "ab12cd".
        return MoxiDefaults.defaults().UUID().replace("-", "");
    }

    /**
     * Hides the web view and retry button, and shows the main panel with the spinner and the given
     * status text.
     */
    private void showProgress(int statusStringId) {
        _webView.setVisibility(View.GONE);
        _mainView.setVisibility(View.VISIBLE);
        _progressView.setVisibility(View.VISIBLE);
        _retryButton.setVisibility(View.GONE);
        _statusTextView.setText(statusStringId);
        _statusTextView.setVisibility(View.VISIBLE);
    }

    private void heedAccountActivate() {
        // Moves to the UI thread before touching the account or starting the activity.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing if no account is active when this runs.
                if (MoxiAccount.activeAccount() != null) {
                    UsageTracker.getSharedTracker().updateMSO(MoxiAccount.activeAccount().getMso());
                    UsageTracker.getSharedTracker().sendEventWithCategory("setup", "pairing.login", "succeeded", null);
                    // Finishing this activity keeps Back from returning to sign-in.
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    getActivity().finish();
                }
            }
        });
    }

    private void heedAccountFailure() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UsageTracker.getSharedTracker().sendEventWithCategory("setup", "pairing.login", "failed", null);
                // The alert comes from the failed account, so it is shown before the account is
                // dropped.
                if (_account != null) {
                    _account.displayStatusAlert();
                }
                synchronized (LoginPairedFragment.this) {
                    // Raising the id drops the result of any creation still running, and clearing
                    // _account lets a new redirect pair again.
                    _pairingId++;
                    _pairing = false;
                    _account = null;
                }
                // Loads the pairing page again for a new attempt.
                loadPairingPage();
            }
        });
    }
}
