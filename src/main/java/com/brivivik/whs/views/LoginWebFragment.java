/*
 * Runs a web-based sign-in. A WebView loads the portal's login page; when the page redirects to
 * the configured intercept URL, or to any URL whose query starts with deviceToken, the token and
 * an optional MSO are read from the query and an account is created on a background thread. After
 * the views are inflated, an app-validity check runs first: an invalid app goes to invalidVersion,
 * and a valid one either resumes the last saved account or loads the login page. Account results
 * arrive as broadcasts: activation opens MainActivity and finishes the activity, and failure shows
 * the account's status alert and reloads the login page. The login URL comes from the
 * web_login_url preference, or else from the selected environment, and the home button is visible
 * only while the WebView is off the login page.
 */
package com.brivivik.whs.views;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.AccountFactory;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.IPortalEnvironment;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.account.PortalEnvironment;
import com.brivivik.whs.model.account.commands.AppValidCommand;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.usage.UsageTracker;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class LoginWebFragment extends LoginBaseFragment {
    ////////////////////////////////////////////////////////////////////////////
    // Constants
    private static final String TAG = LoginWebFragment.class.getSimpleName();
    /**
     * Query parameter names are matched case-insensitively in the redirect URL; an MSO value found
     * there overrides the stored default_mso.
     */
    private static final String MSO_KEY = "MSO";
    private static final String DEVICE_TOKEN_KEY = "deviceToken";

    ////////////////////////////////////////////////////////////////////////////
    // Statics
    private static ScheduledExecutorService _executorLogin = Executors.newSingleThreadScheduledExecutor();

    ////////////////////////////////////////////////////////////////////////////
    // Members
    private String _redirectUrl;
    private WebView _webView;
    private View _progressView;
    private View _mainView;
    private LinearLayout _panelTransitioningPages;
    private TextView _statusTextView;
    private Button _retryButton;
    private Button _homeButton;
    private Spinner _envSpinner;
    /**
     * Kept as a field so showWebview can clear its error flag before each base-URL load.
     */
    private LoginWebClient _webViewClient;
    /**
     * Registered in onCreate, then unregistered and cleared in onDestroy.
     */
    private LoginWebReceiver _loginWebReceiver;
    /**
     * The account being logged in, either the last saved one or one created from a device token.
     * It is null while the login page is shown, and a non-null value stops further token redirects
     * from starting a login.
     */
    private IMoxiAccount _account;
    private View _curView;
    /**
     * True from the start of an account creation until its account is assigned or a failure is
     * handled. Only read and written on the UI thread.
     */
    private boolean _loginPending = false;

    /**
     * Recomputed by updateStateHomeButton from the WebView's current URL. True hides and disables
     * the home button and lets the back key pass through instead of walking the WebView history.
     */
    private Boolean _onLoginScreen = true;
    ////////////////////////////////////////////////////////////////////////////
    // Inner classes

    public class LoginWebChromeClient extends WebChromeClient {
        /**
         * Replaces the page's JavaScript alert with a native dialog that cannot be cancelled, so
         * the page stays blocked until OK confirms the JsResult. Returning true tells the WebView
         * that the alert is handled here.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult res) {
            final JsResult finalRes = res;
            new AlertDialog.Builder(view.getContext())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finalRes.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();

            return true;
        }
    }

    /**
     * Both handlers switch to the activity's UI thread with runOnUiThread before touching views or
     * the login fields.
     */
    private class LoginWebReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("account.activate")) {
                heedAccountActivate();
            } else if (intent.getAction().equals("account.failure")) {
                heedAccountFailure();
            }
        }

    }


    /**
     * Intercepts the token redirect and drives the transition panel, the error screen and the home
     * button from page events.
     */
    private class LoginWebClient extends WebViewClient {
        /**
         * Set by onReceivedError and cleared only by prepareToLoadUrl. After a failed load,
         * onPageStarted and onPageFinished therefore leave the error screen alone until the next
         * base-URL load.
         */
        boolean hasError = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;

            Log.d(TAG, "shouldOverrideUrlLoading-->new URL:" + url);

            // Returning true keeps the WebView from loading the matched URL, for example a
            // callback whose query is ?deviceToken=abc&MSO=x.
            if (url != null && (url.contains(_redirectUrl) || url.contains("?" + DEVICE_TOKEN_KEY + "="))) {
                handled = true;
                String deviceToken = null;
                // Defaults for values the query lacks: the stored default MSO, and the device UUID
                // with its dashes removed, which serves as the username.
                String mso = MoxiSharedPreferences.getInstance().getString("default_mso", null);
                String username = MoxiDefaults.defaults().UUID().replace("-", "");
                IPortalEnvironment environment = getSelectedEnvironment();

                try {
                    // Query values are decoded as UTF-8, and a repeated parameter keeps its last
                    // value. A malformed URI is only printed, so deviceToken stays null and no
                    // login starts.
                    List<NameValuePair> params = URLEncodedUtils.parse(new URI(url), "UTF-8");
                    for (NameValuePair param : params) {
                        if (param.getName().equalsIgnoreCase(DEVICE_TOKEN_KEY)) {
                            deviceToken = param.getValue();
                        } else if (param.getName().equalsIgnoreCase(MSO_KEY)) {
                            mso = param.getValue();
                        }
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                // Ignoring the token once an account exists or is being created keeps a repeated
                // redirect from starting a second account creation.
                if (_account == null && !_loginPending && deviceToken != null) {
                    if (LogManager.isDebug()) {
                        Log.d(TAG, "Retrieved device token.");
                    }

                    // The success event is sent only when a login is actually started, not for
                    // ignored repeat redirects.
                    UsageTracker.getSharedTracker().sendEventWithCategory("setup", "webauth", "succeeded", null);
                    login(username, deviceToken, mso, environment);
                }
            }

            return handled;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG,"onPageStarted");
            // After an error, page starts leave the error screen showing.
            if (!hasError) {
                _homeButton.setVisibility(View.INVISIBLE);
                // The touch-blocking transition panel appears only when neither the retry button
                // nor the progress spinner is already on screen.
                if (_retryButton.getVisibility() != View.VISIBLE && _progressView.getVisibility() != View.VISIBLE) {
                    _panelTransitioningPages.setVisibility(View.VISIBLE);
                }
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e(TAG,"onReceivedError");
            Log.e(TAG, "Failed to load URL for web login");
            // Hides the spinner but keeps the failure text, and swaps the WebView for the main
            // view, which holds the retry button.
            showDistractor(false, R.string.login_web_failure);
            showWebview(false, false);

            _retryButton.setVisibility(View.VISIBLE);

            _envSpinner.setVisibility(View.GONE);

            updateStateHomeButton();

            // Set after the UI update, so later events from this failed load are ignored until
            // prepareToLoadUrl runs.
            hasError = true;
        }


        @Override
        public void onPageFinished (WebView view, String url) {

            Log.d(TAG,"onPageFinished");

            // hide the transition pages panel
            _panelTransitioningPages.setVisibility(View.GONE);

            // Only a clean load, with no retry pending, reveals the WebView; passing -1 makes
            // showDistractor hide the status text.
            if (!hasError) {
                if (_retryButton.getVisibility() != View.VISIBLE) {
                    showDistractor(false, -1);
                    showWebview(true, false);
                }
                updateStateHomeButton();

            }
        }

        /**
         * Must run before each base-URL load so that load's page events update the UI again.
         */
        private void prepareToLoadUrl () {
            hasError = false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Construction

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        // The intercept URL is used both to detect the token redirect and, URL-encoded, as an
        // argument of the login URL. It is read once per fragment creation.
        _redirectUrl = MoxiSharedPreferences.getInstance().getString("login_web_intercept_url", null);

        IntentFilter filter = new IntentFilter();
        filter.addAction("account.failure");
        filter.addAction("account.activate");
        _loginWebReceiver = new LoginWebReceiver();
        // The receiver lives from onCreate to onDestroy, so broadcasts are heard even while the
        // view is torn down.
        BaseApplication.registerNotificationReceiver(_loginWebReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);

        _curView = inflater.inflate(R.layout.fragment_login_web, container, false);

        // web view controls
        _webView = (WebView)_curView.findViewById(R.id.wv_login_web_view);

        // JavaScript is needed for the page to run scripts at all, including the alerts handled by
        // LoginWebChromeClient.
        _webView.getSettings().setJavaScriptEnabled(true);

        LoginWebChromeClient myWebChromeClient = new LoginWebChromeClient();

        _webView.setWebChromeClient(myWebChromeClient);

        TextView changeProviderLabel = (TextView)_curView.findViewById(R.id.change_provider_link);
        changeProviderLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the provider screen's shown state before this fragment is replaced by a
                // fresh ProviderScreen.
                ProviderScreen.clearProviderScreenShown();
                ((BaseActivity)getActivity()).replaceContentFragment(new ProviderScreen());
            }
        });

        if (BaseApplication.isMobileCustom()) {
            changeProviderLabel.setVisibility(View.GONE);
        }


        this._panelTransitioningPages  = (LinearLayout) _curView.findViewById(R.id.pb_login_web_panel_transitioning_pages);
        // Consuming every touch lets the transition panel block input to the views beneath it
        // while a page is starting.
        this._panelTransitioningPages.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // looks for events in the web client
        _webViewClient = new LoginWebClient();
        _webView.setWebViewClient(_webViewClient);
        // The WebView starts hidden; onPageFinished reveals it after a clean load, and so does a
        // failed login.
        _webView.setVisibility(View.GONE);


        _webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // MotionEvent.ACTION_DOWN and KeyEvent.ACTION_DOWN are both 0, so this reacts only
                // to the key press, not the release.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // Off the login page, back navigates the WebView history. On the login
                            // page, false is returned, so the key goes on to the activity.
                            if (webView.canGoBack() && !_onLoginScreen) {
                                webView.goBack();
                                updateStateHomeButton();
                                return true;
                            }
                            break;
                    }
                }
                return false;
            }
        });

        // go back home button
        _homeButton = (Button) _curView.findViewById(R.id.btn_login_web_home);
        _homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoHome();
            }
        });

        // The button starts disabled; changeStateHomeButton enables it once the WebView leaves the
        // login page.
        _homeButton.setEnabled(false);

        // status text view
        _statusTextView = (TextView)_curView.findViewById(R.id.tv_login_web_status);
        _statusTextView.setVisibility(View.GONE);

        _progressView = _curView.findViewById(R.id.pb_login_web_progress);
        _progressView.setVisibility(View.GONE);

        // main view
        _mainView = _curView.findViewById(R.id.ll_login_main);

        // retry button
        _retryButton = (Button)_curView.findViewById(R.id.btn_login_web_retry);

        _retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });

        _retryButton.setVisibility(View.GONE);

        // enviroment spinner
        _envSpinner = (Spinner)_curView.findViewById(R.id.spinner_environ);

        String[] environmentKeys = MoxiSharedPreferences.getInstance().getStringArray("environments", null);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(_curView.getContext(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Each environment key contributes its "name" entry, or "unknown" when that entry is
        // missing; the adapter position follows the order of the keys.
        for (int index = 0; index < environmentKeys.length; index++) {
            adapter.add(MoxiSharedPreferences.getInstance().getArrayString(environmentKeys, index, "name", "unknown"));
        }

        _envSpinner.setAdapter(adapter);
        _env = MoxiSharedPreferences.getInstance().getString("account_environment", null);

        if (_env == null) {
            _env = MoxiSharedPreferences.getInstance().getString("default_environment", null);
        }

        // Preselects the saved account_environment by name, or default_environment when none is
        // saved.
        int envIndex = adapter.getPosition(_env);
        _envSpinner.setSelection(envIndex);
        _envSpinner.setVisibility(View.GONE);

        // make sure it is locked to the default in the production configuration
        if (!MoxiSharedPreferences.getInstance().showDevelopmentFeatures()) {
            IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

            prefs.putString("account_environment", PortalEnvironment.defaultEnvironment().getName());
        }

        _envSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                  public void onItemSelected(AdapterView<?> parent, View view,
                                                                             int pos, long id) {
                                                      String name = (String) _envSpinner.getSelectedItem();
                                                      IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
                                                      String prefName = prefs.getString("account_environment", null);


                                                      // Reloads only when no environment is stored or the
                                                      // chosen name differs from the stored one;
                                                      // re-picking the stored environment does nothing.
                                                      if (prefName == null || !name.equals(prefName)) {
                                                          // notify of change
                                                          prefs.putString("account_environment", name);
                                                          retry();
                                                      }
                                                  }

                                                  public void onNothingSelected(AdapterView<?> parent) {
                                                  }
                                              }

        );

        // check app valid asynchronously, then log in the last user or show the web login
        final View curView = _curView;

        // Posting delays the check until the view's queue runs. The response is posted back to the
        // same view, so invalidVersion and doLoginLastAccount run on the UI thread.
        curView.post(new Runnable() {
            @Override
            public void run() {
                AppValidCommand appValidCommand = new AppValidCommand(new AppValidCommand.AppValidResponseDelegate() {
                    @Override
                    public void handleResponse(IURLRequestDelegate response) {
                        super.handleResponse(response);

                        curView.post(new Runnable() {
                            @Override
                            public void run() {
                                // The response handed to the delegate is cast back to
                                // AppValidCommand to read its validity.
                                AppValidCommand appValidCommand = (AppValidCommand)response;

                                if (!appValidCommand.isValid()) {
                                    invalidVersion();
                                } else {
                                    doLoginLastAccount();
                                }
                            }
                        });

                    }
                });

                appValidCommand.update();
            }
        });

        return _curView;
    }

    /**
     * Reuses a saved account only when none is active, and shows the logging-in screen for it. If
     * _account is still null afterwards, the loading message appears and the login page loads;
     * with an active account and no saved one, the page loads as well.
     */
    private void doLoginLastAccount() {
        // see if there is an account that needs to be logged in
        if (MoxiAccount.activeAccount() == null) {
            _account = AccountFactory.loadLastMoxiAccount(false);

            if (_account != null) {
                showLoggingIn(true);
            }
        }

        if (_account == null) {
            showDistractor(true, R.string.login_web_loading);
            showWebview(false, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The WebView is paused after the fragment and resumed before it, so it runs only while
        // the fragment is resumed.
        _webView.onPause();
    }

    @Override
    public void onResume() {
        _webView.onResume();

        super.onResume();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();

        // The check and the null assignment together make sure the receiver is unregistered at
        // most once.
        if (_loginWebReceiver != null) {
            BaseApplication.unregisterNotificationReceiver(_loginWebReceiver);

            _loginWebReceiver = null;
        }

        if (_webView != null) {
            // Frees the WebView's native resources as the fragment goes away.
            _webView.destroy();
            _webView = null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Helpers

    private void login(final String username, final String password, final String mso, final IPortalEnvironment environment) {
        // The single shared thread runs account creations one at a time, across all instances.
        // _account is assigned back on the UI thread, and the logging-in screen is shown right away
        // without waiting for it.
        _loginPending = true;
        _executorLogin.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the shared login thread with the token as password and the MSO and
                // environment taken from the redirect or from the defaults.
                final IMoxiAccount account = AccountFactory.createMoxiAccount(null, username, password, mso, environment, null,false, null);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A failure handled before this point has already ended the login.
                        if (_loginPending) {
                            _account = account;
                            _loginPending = false;
                        }
                    }
                });
            }
        });

        // Runs immediately, before creation finishes; an account.failure broadcast later reverses
        // it through heedAccountFailure.
        showLoggingIn(true);
    }

    private IPortalEnvironment getSelectedEnvironment() {
        IPortalEnvironment environment = null;

        // The spinner's choice counts only when development features are on; an unknown name or a
        // missing spinner falls back to the default environment.
        if (_envSpinner != null && MoxiSharedPreferences.getInstance().showDevelopmentFeatures()) {
            environment = PortalEnvironment.environmentForName((String)_envSpinner.getSelectedItem());
        }

        if (environment == null) {
            environment = PortalEnvironment.defaultEnvironment();
        }

        return environment;
    }

    private void showLoggingIn(boolean show) {
        // Logging in hides the WebView, shows the main view with the progress spinner and
        // in-progress text, and keeps the environment spinner hidden.
        this.showWebview(!show, false);
        this.showDistractor(show, R.string.login_web_in_progress);
        this._envSpinner.setVisibility(View.GONE);
    }

    private void showDistractor(boolean show, int statusStringId) {
        // A pending transition panel is hidden whenever the progress state changes.
        this._panelTransitioningPages.setVisibility(View.GONE);
        this._progressView.setVisibility(show ? View.VISIBLE : View.GONE);

        String statusMsg = null;

        // Callers pass -1 to mean "no status text", which hides the text view.
        if (statusStringId != -1) {
            statusMsg = getString(statusStringId);
        }

        if (statusMsg != null) {
            _statusTextView.setText(statusMsg);
            _statusTextView.setVisibility(View.VISIBLE);
        } else {
            _statusTextView.setVisibility(View.GONE);
        }
    }

    private void showWebview(boolean show, boolean loadBaseUrl) {
        // The WebView and the main view are always shown one at a time, never together.
        _webView.setVisibility(show ? View.VISIBLE : View.GONE);

        _mainView.setVisibility(show ? View.GONE : View.VISIBLE);

        _envSpinner.setVisibility(View.GONE);

        if (loadBaseUrl) {
            try {
                IPortalEnvironment environment = getSelectedEnvironment();
                String urlEnvitonmentHardCode = environment.getWebLoginURL();
                // A web_login_url preference overrides the environment's URL. The URL is a format
                // pattern whose first argument is the dashless device UUID and whose second is the
                // URL-encoded intercept URL, so a pattern like login?id=%s&cb=%s gets both filled
                // in.
                String urlInPreferences = MoxiSharedPreferences.getInstance().getString("web_login_url", urlEnvitonmentHardCode);
                String url = urlInPreferences;

                // Nothing is loaded unless both a login URL and an intercept URL are known.
                if (url != null && _redirectUrl != null) {
                    String uuid = MoxiDefaults.defaults().UUID().replace("-", "");

                    Log.i(TAG, "hardware id: " + uuid);

                    url = String.format(url, uuid, URLEncoder.encode(_redirectUrl, "UTF-8"));

                    _webViewClient.prepareToLoadUrl();

                    _webView.loadUrl(url);
                }
            } catch (UnsupportedEncodingException ioEx) {
                Log.e(TAG, "Could not build login URL.", ioEx);
            }
        }
    }

    /**
     * Re-runs the app-validity check and, once it answers, shows the loading message, retries the
     * saved account or the login page, and hides the retry button, without reading the validity
     * result. The handler comes from the spinner, so nothing runs if the view is detached by then.
     */
    private void retry() {

        AppValidCommand appValidCommand = new AppValidCommand(new AppValidCommand.AppValidResponseDelegate() {
                    @Override
                    public void handleResponse(IURLRequestDelegate response) {
                        super.handleResponse(response);
                        Handler handler = _envSpinner.getHandler();
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showDistractor(true, R.string.login_web_loading);
                                    doLoginLastAccount();
                                    _retryButton.setVisibility(View.GONE);
                                }
                            });
                        }

                    }

        });
        appValidCommand.update();

        // Runs immediately, before the validity check answers, using the WebView's current URL.
        updateStateHomeButton();
    }



    private void heedAccountFailure() {
        Log.d(TAG, "Account failure.");

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The alert comes from the failed account before _account is cleared, and then the
                // login page reloads. Clearing _loginPending also makes any creation result still
                // in flight drop its account instead of assigning it.
                showLoggingIn(false);
                UsageTracker.getSharedTracker().sendEventWithCategory("setup", "webauth.login", "failed", null);
                if (_account != null) {
                    _account.displayStatusAlert();
                }

                showWebview(true, true);
                _account = null;
                _loginPending = false;
            }
        });
    }

    private void heedAccountActivate() {
        Log.d(TAG, "Account activation.");

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Leaves for MainActivity only once an account is active; an activation broadcast
                // without one changes nothing.
                if (MoxiAccount.activeAccount() != null) {
                    UsageTracker.getSharedTracker().updateMSO(MoxiAccount.activeAccount().getMso());
                    UsageTracker.getSharedTracker().sendEventWithCategory("setup", "webauth.login", "succeeded", null);
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    // Finishing the hosting activity means back from MainActivity does not return
                    // to this login screen.
                    getActivity().finish();
                }
            }
        });
    }


    private void updateStateHomeButton() {
        Log.d(TAG,"updateStateHomeButton");

        IPortalEnvironment environment = getSelectedEnvironment();
        String urlEnvironment = environment.getWebLoginURL();
        String url = MoxiSharedPreferences.getInstance().getString("web_login_url", urlEnvironment);
        // When either URL is null, the previous _onLoginScreen value is kept.
        String urlWebView = _webView.getUrl();

        Log.d(TAG,"updateStateHomeButton--> url: " + url);
        Log.d(TAG,"updateStateHomeButton--> urlWebView: " + urlWebView);

        if ((url != null) && (urlWebView != null)) {
            // Only the part before the first '=' is compared. For example, login?id=%s gives
            // login?id, and any WebView URL containing that counts as the login screen; a URL
            // without '=' is compared whole.
            String [] array = url.split("\\=");
            String baseURL = array[0];

            if (urlWebView.contains(baseURL)) {
                _onLoginScreen = true;
            } else {
                _onLoginScreen = false;
            }

            Log.d(TAG,"updateStateHomeButton--> we are in login screen: " + _onLoginScreen);

        }

        changeStateHomeButton();
    }

    private void gotoHome() {
        // Going home reloads the login page through retry, then recomputes the button state from
        // the current URL.
        retry();
        updateStateHomeButton();
    }


    /**
     * On the login screen the button is gray, invisible and disabled; elsewhere it is
     * brand-colored, visible and enabled.
     */
    private void changeStateHomeButton () {

        Log.d(TAG,"changeStateHomeButton");

        if (_onLoginScreen) {
            _homeButton.setVisibility(View.INVISIBLE);
            _homeButton.setTextColor(BaseApplication.getAppContext().getResources().getColor(R.color.gray));
            Log.d(TAG,"updateStateHomeButton--> grey color ");
        } else {
            _homeButton.setVisibility(View.VISIBLE);
            _homeButton.setTextColor(BaseApplication.getBrandColor());
            Log.d(TAG,"updateStateHomeButton--> text highlight color color ");
        }

        _homeButton.setEnabled(!_onLoginScreen);

    }
}
