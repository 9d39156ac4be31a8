/*
 * Runs the sign-in screen: it checks that the app version is still accepted, then reuses an
 * existing or saved account, or shows a form for username, password, provider id and environment.
 * onCreateView builds the views and onActivityCreated starts the version check, whose reply goes
 * to appValidation and then doLoginLastAccount. A manual sign-in builds the account on a shared
 * background thread, and LoginReceiver reacts to the "account.activate" and "account.failure"
 * broadcasts registered in onCreate. showProgress and hideProgress swap the spinner for the form,
 * and hideProgress also runs the provider logo animation that fades the form in.
 */
package com.brivivik.whs.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.TermsOfUseActivity;
import com.brivivik.whs.model.account.AccountFactory;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.IPortalEnvironment;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.account.PortalEnvironment;
import com.brivivik.whs.model.account.commands.AppValidCommand;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.widgets.ProviderView;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class LoginFragment extends LoginBaseFragment  {

	private static final String TAG = LoginFragment.class.getSimpleName();
	
	private TextView _forgotLabel;
	private TextView _createUserLink;
	private Spinner _envSpinner;
	private EditText _usernameEditText;
	private EditText _passwordEditText;
	private EditText _msoEditText;
	private ProviderView _providerView;
	private ProviderView _animProviderView;
	private ViewGroup _loginProgressLayout;
	private ViewGroup _signInLayout;
	private ViewGroup _linksLayout;
	private ViewGroup _copyrightLayout;
	private TextView _copyrightLabel;
	private TextView _forgotPassLink;
	private String _forgotPasswordURI;
	private TextView _forgotUsernameLink;
	private String _forgotUsernameURI;
	private String _createUserURI;
	/**
	 * Registered in onCreate and set to null in onDestroy; LoginReceiver checks it, so broadcasts
	 * that arrive after onDestroy are ignored.
	 */
	private BroadcastReceiver _loginReceiver;
	
	private IMoxiSharedPreferences _prefs;
	
	/**
	 * Written on the login thread by doLogin and on the UI thread by doLoginLastAccount;
	 * LoginReceiver reads it to show the failure alert.
	 */
	private IMoxiAccount _account;
	
	/**
	 * Static and single-threaded, so every fragment instance shares one queue and login attempts
	 * run one at a time in the order submitted.
	 */
	private static ScheduledExecutorService _executorLogin = Executors.newSingleThreadScheduledExecutor();



    /**
     * Sign-in modes offered on mobile builds; the mode picks the username hint, the link text,
     * whether the forgot links and label show, and whether an email suffix is added.
     */
    private enum LoginType {
        SHAWID ("ShawID"),
        ACCOUNT ("ShawOCC"),
        EMAIL ("ShawEmail");

        private String _method;

        private LoginType(String method) {
            _method = method;
        }

        public String getMethod() {
            return (_method);
        }
    }

    /**
     * Starts as SHAWID in setupType and only the segment listener changes it; the link and label
     * updaters read it.
     */
    private LoginType _loginType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Preferences must be set here because every setup method called from onCreateView reads
		// them.
		_prefs = MoxiSharedPreferences.getInstance();

		// Register broadcast receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("account.failure");
		filter.addAction("account.activate");
		
		_loginReceiver = new LoginReceiver();
		// Both actions go to one receiver, which tells them apart by the intent action.
		BaseApplication.registerNotificationReceiver(_loginReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
        Log.i(TAG, "onDestroy");
		super.onDestroy();

		// Remove notification observer
		if (_loginReceiver != null) {
			BaseApplication.unregisterNotificationReceiver(_loginReceiver);
			_loginReceiver = null;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);

		View curView = inflater.inflate(R.layout.fragment_login, container, false);

        // Order matters: setupType sets _loginType before setupSignInArea and setupLinksArea use
        // it to decide link visibility. The segment listener also uses _usernameEditText and
        // _createUserLink, which are only set later, but it cannot fire before the user taps a
        // segment.
        setupType(curView);
		setupLogo(curView);
		setupMsoArea(curView);
		setupEnvironmentArea(curView);
		setupSignInArea(curView);
		setupLinksArea(curView);
		setupCopyrightArea(curView);

		return curView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // Posted to the view's queue so the check starts only after the view hierarchy exists,
        // because showProgress and the reply path change these views.
        getView().post(new Runnable() {
			@Override
			public void run() {
                showProgress();

                AppValidCommand appCmd = new AppValidCommand(new AppValidCommand.AppValidResponseDelegate() {
                    @Override
                    public void handleResponse(IURLRequestDelegate response) {
                        super.handleResponse(response);
                        // A valid reply leads to doLoginLastAccount and an invalid one to
                        // invalidVersion.
                        appValidation(response);
                    }
                });
                appCmd.update();
            }
        });
    }

    private void setupType(View curView) {
        // SHAWID is the mode whenever the segment control stays hidden, that is on non-mobile
        // builds or when the preference does not enable login types.
        _loginType = LoginType.SHAWID;
        if (!BaseApplication.isMobileCustom() || !MoxiSharedPreferences.getInstance().getBoolean("mobile_login_type_supported", false))
            return;

        RadioGroup segments = (RadioGroup)curView.findViewById(R.id.login_type_segment);
        // Checked before the listener is attached, so this default selection does not call the
        // listener.
        segments.check(R.id.segShawId);
        segments.setVisibility(View.VISIBLE);
        segments.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.segShawId) {
                    _loginType = LoginType.SHAWID;
                    _usernameEditText.setHint(R.string.login_username_placeholder);
                    _createUserLink.setText(R.string.login_account_link_label);
                } else if (checkedId == R.id.segAccount) {
                    _loginType = LoginType.ACCOUNT;
                    _usernameEditText.setHint(R.string.login_username_placeholder2);
                    _createUserLink.setText(R.string.login_account_link_label2);
                } else if (checkedId == R.id.segEmail) {
                    _loginType = LoginType.EMAIL;
                    _usernameEditText.setHint(R.string.login_username_placeholder3);
                    _createUserLink.setText(R.string.login_account_link_label2);
                }

                // The links are recomputed from the current field text; for example, an empty
                // password field under ACCOUNT hides the forgot-password link, and switching back
                // to SHAWID shows it if its URL is set.
                updateForgotLabel();
                updateUsernameLink(_usernameEditText.getText());
                updatePasswordLink(_passwordEditText.getText());
            }
        });
    }

	private void setupLogo(View curView) {
		// Set mso logo image
		String mso = _prefs.getString("default_mso", null);
		String name = _prefs.getString("mso_contact_name", null);
		_providerView = (ProviderView) curView.findViewById(R.id.provider_view);
		if (_providerView != null) {
			_providerView.setProviderInfo(mso, name);
			// The static logo starts invisible and the animated copy stays visible over the
			// progress screen; animateLogin later moves the animated copy onto the static logo's
			// place.
			_providerView.setVisibility(View.INVISIBLE);
		}
		
		// Get animation view for provider and set the contact name
		_animProviderView = (ProviderView) curView.findViewById(R.id.anim_provider_view);
		if (_animProviderView != null) {
			_animProviderView.setProviderInfo(mso, name);
			_animProviderView.setVisibility(View.VISIBLE);
		}
	}
	
	private void setupMsoArea(View curView) {
		// MSO section
		View msoLayout = curView.findViewById(R.id.ll_login_mso);
		_msoEditText = (EditText)curView.findViewById(R.id.txt_mso);
		_msoEditText.setText(_prefs.getString("default_mso", null));
		
		boolean showMso;
		String mso = _prefs.getString("default_mso", null);
		// The provider id row shows on mobile builds only when development features are on, and on
		// other builds only when no default provider id is stored. For example, a non-mobile build
		// with an empty "default_mso" shows the row so the user can type one.
		if ((BaseApplication.isMobileCustom() && _prefs.showDevelopmentFeatures()) || (!BaseApplication.isMobileCustom() && (mso == null || mso.length() == 0)))
			showMso = true;
		else
			showMso = false;

		// Show or hide depending on mobile or MSO ID not set
		if (showMso) {
			msoLayout.setVisibility(View.VISIBLE);
		} else {
			msoLayout.setVisibility(View.GONE);
		}
	}
	
	private void setupEnvironmentArea(View curView) {
		// environment model
		View envLayout = curView.findViewById(R.id.ll_login_env);
		_envSpinner = (Spinner)curView.findViewById(R.id.spinner_environ);
		if (_prefs.showDevelopmentFeatures() && BaseApplication.isMobileCustom())
			envLayout.setVisibility(View.VISIBLE);
		else
			envLayout.setVisibility(View.GONE);
		
		String[] environmentKeys = _prefs.getStringArray("environments", null);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(curView.getContext(),
			    android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		for (int index = 0; index < environmentKeys.length; index++) {
			// Each entry's "name" becomes a spinner item, with "unknown" when the entry has none;
			// the selected name is later passed to PortalEnvironment.environmentForName.
			adapter.add(_prefs.getArrayString(environmentKeys, index, "name", "unknown"));
		}
		
		_envSpinner.setAdapter(adapter);
		
		_env = _prefs.getString("account_environment", null);
        // On first run the default environment becomes the account environment and is stored, so
        // later launches keep the user's choice.
        if (_env == null) {
            _env = _prefs.getString("default_environment", null);
            _prefs.putString("account_environment", _env);
        }
		// ArrayAdapter.getPosition returns -1 when the stored name is not one of the listed names.
		int envIndex = adapter.getPosition(_env);
	    _envSpinner.setSelection(envIndex);
	    _envSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				final String name = (String)_envSpinner.getSelectedItem();
				// Uses the selected name as the default, so when nothing is stored the names match
				// and nothing happens. The spinner also reports its first selection, but that name
				// equals the stored one, so only a real change triggers a new validation.
				if (!name.equals(_prefs.getString("account_environment", name))) {
					_prefs.putString("account_environment", name);

					showProgress();

					final AppValidCommand appCmd = new AppValidCommand(new AppValidCommand.AppValidResponseDelegate() {
						@Override
						public void handleResponse(IURLRequestDelegate response) {
							super.handleResponse(response);
							// Posted to the spinner so appValidation, which changes views, runs on
							// the UI thread.
							_envSpinner.post(new Runnable() {
			                    public void run() {
                                    appValidation(response);
                                }
                            });
						}
					});
					appCmd.update();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
	    });
	}
	
	private void setupSignInArea(View curView) {
		// Sign in area
		_signInLayout = (ViewGroup)curView.findViewById(R.id.ll_login_sign_in);
		// Kept invisible while the version check runs; animateView brings it back after the logo
		// animation.
		_signInLayout.setVisibility(View.INVISIBLE);

		// Progress layout
		_loginProgressLayout = (ViewGroup) curView.findViewById(R.id.ll_login_progress);

		// Enter username
        _usernameEditText = (EditText)curView.findViewById(R.id.txt_username);
        _usernameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Hides the forgot-username link as soon as the field has text and shows it again
				// when the field is emptied.
				updateUsernameLink(s);
			}
			
			@Override
			public void afterTextChanged(Editable s) { }
        });

        // Forgot username link
        _forgotUsernameLink = (TextView)curView.findViewById(R.id.tv_forgot_username_link);
        _forgotUsernameURI = _prefs.getString("login_username_link_url", null);
        // Called here, after _forgotUsernameURI is read, so the first visibility matches the
        // stored URL and the current mode.
        updateUsernameLink(_usernameEditText.getText());
        _forgotUsernameLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Catches failures such as a missing URL or no app to open the link, so the tap
                // only writes a log entry.
                try	{
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(_forgotUsernameURI));
                    startActivity(i);
                } catch(Exception e) {
                    Log.e(TAG, "cannot launch forget username link", e);
                }
            }
        });

        // enter password
        _passwordEditText = (EditText)curView.findViewById(R.id.txt_password);

        // forgot password
        _forgotPassLink = (TextView)curView.findViewById(R.id.tv_forgot_password_link);
        _forgotPasswordURI = _prefs.getString("login_password_link_url", null);
        updatePasswordLink(_passwordEditText.getText());
        _passwordEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updatePasswordLink(s);
			}
			
			@Override
			public void afterTextChanged(Editable s) { }
        });
        _forgotPassLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try	{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(_forgotPasswordURI));
					startActivity(i);
				} catch(Exception e) {
                    Log.e(TAG, "cannot launch forget password link", e);
				}
			}
		});

        // copyright
        _copyrightLabel = (TextView)curView.findViewById(R.id.tv_copyright);
		_copyrightLabel.setText(getString(R.string.login_copyright, Calendar.getInstance().get(Calendar.YEAR)));

        // Sign in button
		Button button = (Button)curView.findViewById(R.id.btn_sign_in);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
	}

    private void updateUsernameLink(CharSequence text) {
        // Shown only in SHAWID mode, only when a non-empty URL is configured and only while the
        // field is empty; any of the three failing hides it with GONE.
        boolean showForgotUser = (_loginType == LoginType.SHAWID && !(_forgotUsernameURI == null || _forgotUsernameURI.length() <= 0));
        if (showForgotUser && text.length() == 0)
            _forgotUsernameLink.setVisibility(View.VISIBLE);
        else
            _forgotUsernameLink.setVisibility(View.GONE);

    }

    private void updatePasswordLink(CharSequence text) {
        // Same three conditions as the username link, using the password URL and field.
        boolean showForgotPassword = (_loginType == LoginType.SHAWID && !(_forgotPasswordURI == null || _forgotPasswordURI.length() <= 0));
        if (showForgotPassword && text.length() == 0)
            _forgotPassLink.setVisibility(View.VISIBLE);
        else
            _forgotPassLink.setVisibility(View.GONE);
    }

    private void updateForgotLabel() {
        // The label is the opposite of the forgot links: it shows in ACCOUNT and EMAIL modes and
        // hides in SHAWID mode.
        if (_loginType != LoginType.SHAWID)
            _forgotLabel.setVisibility(View.VISIBLE);
        else
            _forgotLabel.setVisibility(View.GONE);
    }

	private void doLogin() {
		// Username, password and provider id are trimmed, so input that is only spaces counts as
		// empty in valid.
		String user = _usernameEditText.getText().toString().trim();
        if (user != null && !user.contains("@") && _loginType == LoginType.EMAIL)
            user += "@provider.example";

		String pass = _passwordEditText.getText().toString().trim();
		String mso = _msoEditText.getText().toString().trim();
		final String env = (String)_envSpinner.getSelectedItem();
        // The account is always created with the login type "ShawAll", whichever mode is selected.
        final String type = "ShawAll";

		// Check for valid login
		String alertKey = valid(user, pass, mso);
		if (alertKey == null)
			doLogin(user, pass, mso, env, type);
		else
			MoxiSharedPreferences.displayAlert(alertKey, null);
	}
	
	/*
	 * If account valid, returns null and sign in commences.
	 * Otherwise returns message key.
	 */
	private String valid(String user, String pass, String mso) {
		// Checks run in order, so missing credentials win: a user "a" with an empty password gives
		// "alert_login_length" even when the provider id is also empty.
		if ((user.length() == 0) || (pass.length() == 0))
			return "alert_login_length";
		else if (mso.length() == 0)
			return "alert_login_mso";
		
		return null;
	}
	
	private void setupLinksArea(View curView) {
		// Links area
		_linksLayout = (ViewGroup)curView.findViewById(R.id.ll_links);
		_linksLayout.setVisibility(View.GONE);

		// Forgot label
		_forgotLabel = (TextView)curView.findViewById(R.id.tv_forgot_label);
        updateForgotLabel();

		// Create user link
		_createUserLink = (TextView)curView.findViewById(R.id.tv_forgot_user_link);
		final String forgotUserURI = _prefs.getString("login_account_link_url", null);
		// The create-user link is hidden when no "login_account_link_url" is configured.
		hideViewIfEmpty(_createUserLink, forgotUserURI);
		_createUserLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try	{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(forgotUserURI));
					startActivity(i);
				} catch(Exception e) {
                    Log.e(TAG, "cannot launch forgot user link", e);
				}
			}
		});
		
		// Change provider link
		final TextView changeProviderLabel = (TextView)curView.findViewById(R.id.change_provider_link);
		changeProviderLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Show the provider screen
				ProviderScreen.clearProviderScreenShown();
				((BaseActivity)getActivity()).replaceContentFragment(new ProviderScreen());
			}
		});
		
		// On mobile, hide the change provider link
		if (BaseApplication.isMobileCustom()) {
			changeProviderLabel.setVisibility(View.GONE);
		}
	}
	
	private void setupCopyrightArea(View curView) {
		// Copyright area
		_copyrightLayout = (ViewGroup)curView.findViewById(R.id.ll_copyright);
		// Hidden until animateLogin fades it in.
		_copyrightLayout.setVisibility(View.GONE);

		// Terms of use
		final TextView tv = (TextView)curView.findViewById(R.id.tv_terms_of_use);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), TermsOfUseActivity.class);
				startActivity(i);
				// Applies a slide-in animation to the Terms of Use screen instead of the default
				// transition.
				getActivity().overridePendingTransition(R.anim.slide_in_left, 0);
			}
		});
		
		// Set the build and version labels
		final TextView tv1 = (TextView)curView.findViewById(R.id.tv_build_ver);
		tv1.setText(_prefs.buildVersionText());
	}
	
	private void doLogin(final String username, final String password, final String mso, final String env, final String loginType) {
		// The progress screen stays up until LoginReceiver handles a login broadcast, either by
		// calling hideProgressRunnable or by opening MainActivity.
		showProgress();
		
		// Hide keyboard
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		// Uses the fragment's window token, so getView() must be non-null, which holds while the
		// form is visible.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		
		// Execute in the background
		_executorLogin.execute(new Runnable() {
			@Override
			public void run() {
				IPortalEnvironment environment = PortalEnvironment.environmentForName(env);
				// Runs on _executorLogin, off the UI thread, so the login call does not block the
				// screen; nothing here waits for it, and _account is set when the call returns.
				_account = AccountFactory.createMoxiAccount("id", username, password, mso, environment, null, false, loginType);
			}
		});
	}
	
	private void showProgress() {
		// Each view is null-checked so this can run before or after the setup methods have found
		// their views.
		if (_providerView != null)
			_providerView.setVisibility(View.INVISIBLE);
		if (_linksLayout != null)
			_linksLayout.setVisibility(View.INVISIBLE);
		if (_signInLayout != null) {
			_signInLayout.setVisibility(View.INVISIBLE);
        }
		if (_animProviderView != null) {
			_animProviderView.setVisibility(View.VISIBLE);
        }
		if (_loginProgressLayout != null) {
            _loginProgressLayout.setVisibility(View.VISIBLE);
        }
	}

	private void hideProgress() {
		if (_loginProgressLayout != null)
            _loginProgressLayout.setVisibility(View.GONE);
		
		// The progress layout is removed before the animation, so the moving logo is not drawn
		// over the spinner.
		animateLogin();
	}

	private void animateLogin() {
		// Run the animation
		_providerView.post(new Runnable() {
			@Override
			public void run() {
				// Set up the animator
				MoveFromCenterAnimator animator = new MoveFromCenterAnimator(_animProviderView, _providerView) {
					@Override
					public void onAnimationEnd(Animation animation) {
						// Call to implementation
						super.onAnimationEnd(animation);

						// Fade in UI
						if (_signInLayout != null)
							animateView(_signInLayout, 1.f);
						if (_linksLayout != null)
							animateView(_linksLayout, 1.f);
						if (_copyrightLayout != null)
							animateView(_copyrightLayout, 1.0f);
					}
				};
				animator.animate();
			}
		});
	}

	private void hideProgressRunnable() {
		// Lets code on any thread hide the progress screen, because the views may only be changed
		// on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgress();
			}
		});
	}

    private void appValidation(IURLRequestDelegate response) {
        // The response is the AppValidCommand that made the request, so the cast gives access to
        // its isValid result.
        AppValidCommand appValidCommand = (AppValidCommand)response;
        if (!appValidCommand.isValid()) {
            invalidVersion();
        }
        else {
            doLoginLastAccount();
        }
    }

	/**
	 * Picks the first case that applies. With an active account the main screen opens and this
	 * activity closes. With a pending account the progress screen stays up. Otherwise the last
	 * saved account is loaded and progress stays up, or, with no saved account, the sign-in form
	 * is shown.
	 */
	private void doLoginLastAccount() {
	    if (MoxiAccount.activeAccount() != null) {
            startActivity(new Intent(getActivity(), MainActivity.class));
            getActivity().finish();
        }
        else if (MoxiAccount.pendingAccount() != null) {
            showProgress();
        }
        else {
            // Stored in _account so that a later failure broadcast can show that account's status
            // alert.
            _account = AccountFactory.loadLastMoxiAccount(false);
            if (_account != null) {
                showProgress();
            }
            else {
                hideProgressRunnable();
            }
        }
	}
	
	/**
	 * Handles the result of any login: for a manual sign-in and for the saved or pending account
	 * kept by doLoginLastAccount.
	 */
	private class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (_loginReceiver != null) {
				if (intent.getAction().equals("account.activate")) {
                    Log.i(TAG, "onReceive: " + intent.getAction());

					// Activation without an active account only brings back the sign-in form, with
					// no tracking event.
					if (MoxiAccount.activeAccount() != null) {
						// The provider id of the account is saved as the default, so the next
						// launch fills the provider field and logo from it.
						_prefs.putString("default_mso", MoxiAccount.activeAccount().getMso());
                        UsageTracker.getSharedTracker().updateMSO(MoxiAccount.activeAccount().getMso());
						UsageTracker.getSharedTracker().sendEventWithCategory("setup", "login", "succeeded", null);
						
						startActivity(new Intent(getActivity(), MainActivity.class));
						getActivity().finish();
					}
					else
                        hideProgressRunnable();
				} else if (intent.getAction().equals("account.failure")) {
                    Log.i(TAG, "onReceive: " + intent.getAction());

					// Hide progress
					hideProgressRunnable();

					// Handle tracking & account status
					UsageTracker.getSharedTracker().sendEventWithCategory("setup", "login", "failed", null);
					// A failure with no account built yet gives only the tracking event and the
					// returned form, with no status alert.
					if (_account != null)
						_account.displayStatusAlert();
				}
			}
		}
	}
}
