/*
 * Lets the user pick a service provider before logging in. Each onResume registers a broadcast
 * receiver and starts a ProviderServiceCommand request; the success or error broadcast carries
 * JSON that parseJson turns into _providersArray, which loadProviderList pushes into the one
 * shared adapter shown by a snapping horizontal list. Tapping continue saves the chosen provider's
 * values, sets a "shown" flag and swaps in a login fragment picked by the stored sign-on type.
 * While that flag is set, onCreate jumps straight to login. When development features are on, an
 * environment spinner changes the account environment and fetches the list again.
 */
package com.brivivik.whs.views;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.TermsOfUseActivity;
import com.brivivik.whs.model.account.PortalEnvironment;
import com.brivivik.whs.model.account.Provider;
import com.brivivik.whs.model.account.commands.ProviderServiceCommand;
import com.brivivik.whs.views.utils.HorizontalListViewSnap;
import com.brivivik.whs.views.utils.IHorizontalListViewSnapListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProviderScreen extends BaseFragment
{
    private static final String TAG = ProviderScreen.class.getSimpleName();
    /**
     * Preference flag set to true once a provider has been chosen; onCreate reads it to skip this
     * screen.
     */
    private static final String PROVIDER_SELECTION_KEY = "provider_selection_key";
    /**
     * Intent extra name under which the success broadcast carries the provider JSON.
     */
    public static final String PROVIDER_SERVICE_COMMAND_RESULT = "provider_service_command_result";
    private IMoxiSharedPreferences _prefs;
    private TextView _copyrightLabel;
    /**
     * Filled by parseJson and copied into the adapter by loadProviderList; it is cleared at the
     * start of each parse and again on any parse failure.
     */
    private List<Provider> _providersArray = new ArrayList<>();
    /**
     * The stored "account_environment" value, or "default_environment" when that is absent; here
     * it positions the spinner and is logged.
     */
    protected String _env = null;
    private ProviderListAdapter _providerAdapter;
    private HorizontalListViewSnap _providerListView;
    private Button _providerContinueButton;
    private ViewGroup _providerActionsLayout;
    private ViewGroup _copyrightLayout;
    private ProviderServiceCommandBroadcastReceiver _broadcastReceiver;

    private ProviderServiceCommand _providerServiceCommand;
    private Spinner _envSpinner;

    /**
     * Resets the flag so that the next onCreate shows the provider list again instead of going
     * straight to login.
     */
    public static void clearProviderScreenShown() {
        MoxiSharedPreferences.getInstance().putBoolean(PROVIDER_SELECTION_KEY, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		_prefs = MoxiSharedPreferences.getInstance();


        // A provider was already chosen, so the login fragment replaces this one before any view
        // is built.
        if(_prefs.getBoolean(PROVIDER_SELECTION_KEY, false) == true) 
		{
			transitionToAuthenticationScreen();
		}
	} 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        Log.i(TAG, "onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		
		View curView = inflater.inflate(R.layout.provider_screen, container, false);

        // Environment setup runs first, so the "account_environment" preference is settled before
        // onResume starts the provider fetch.
        setupEnvironmentArea(curView);
        setupProvidersArea(curView);
        setupCopyrightArea(curView);

		return curView;
	}

    private void setupEnvironmentArea(View curView) {

        _envSpinner = (Spinner) curView.findViewById(R.id.spinner_environ);
        // Each key indexes one environment entry; its "name" field, or "unknown" when missing,
        // becomes a spinner row.
        String keys[] = _prefs.getStringArray("environments", null);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(curView.getContext(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for(int ii = 0; ii < keys.length ; ii++) {
            adapter.add(_prefs.getArrayString(keys, ii, "name", "unknown"));
        }
        _envSpinner.setAdapter(adapter);
        _env = _prefs.getString("account_environment", null);
        if(_env == null) {
            _env = _prefs.getString("default_environment", null);
        }
        // The spinner is positioned on the row whose text equals the stored environment name.
        int idx = adapter.getPosition(_env);
        _envSpinner.setSelection(idx);
        _envSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String name = (String) _envSpinner.getSelectedItem();
                // The chosen name is stored before fetchProviders, so the new request runs against
                // that environment.
                _prefs.putString("account_environment", name);
                if(_prefs.showDevelopmentFeatures()) {
                    animateView(_envSpinner, View.INVISIBLE);
                }
                fetchProviders();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Without development features the spinner is hidden and the environment is pinned to the
        // default, overwriting any earlier choice.
        if(!_prefs.showDevelopmentFeatures()) {
            _envSpinner.setVisibility(View.GONE);
            _prefs.putString("account_environment", PortalEnvironment.defaultEnvironment().getName());
        } else {
            animateView(_envSpinner, View.VISIBLE);
        }
    }

    private void setupProvidersArea(View curView) {
		_providerActionsLayout = (LinearLayout)curView.findViewById(R.id.ll_provider_actions);
		_providerActionsLayout.setVisibility(View.GONE);

        _copyrightLabel = (TextView)curView.findViewById(R.id.tv_copyright);
        _copyrightLabel.setText(getString(R.string.login_copyright, Calendar.getInstance().get(Calendar.YEAR)));

        setupProviderList(curView);
        setupProviderContinueButton(curView);
    }

    @Override
    public void onResume()
    {
        Log.i(TAG, "onResume");
        super.onResume();
        // A new receiver per resume; onPause unregisters and drops it, so broadcasts are handled
        // only while the screen is in the foreground.
        _broadcastReceiver = new ProviderServiceCommandBroadcastReceiver();
        BaseApplication.registerNotificationReceiver(_broadcastReceiver, _broadcastReceiver.getFilter());
        fetchProviders();

    }

    @Override
    public void onPause()
    {
        Log.i(TAG, "onPause");
        super.onPause();
        if(_broadcastReceiver != null)
        {
            BaseApplication.unregisterNotificationReceiver(_broadcastReceiver);
            _broadcastReceiver = null;
        }
        // Stops an in-flight request so that no late response arrives after the receiver is gone.
        cancelFetchProviders();
    }

    private void setupProviderList(View curView)
    {
        _providerListView = (HorizontalListViewSnap) curView.findViewById(R.id.providerList);
        _providerListView.setSnappingToCenter(true);
        _providerListView.setSnapListener(new HorizontalListViewSnapListener());
        _providerListView.setAdapter(getProviderListAdapter());
    }

    private class HorizontalListViewSnapListener implements IHorizontalListViewSnapListener
    {
        @Override
        public void onItemSelected()
        {
            // Continue appears only when the snapped item is strictly between the first and last
            // positions; with a count of 5, positions 1 to 3 show it, while 0 and 4 do not.
            if(_providerListView.getSelectedItemPosition() < getProviderListAdapter().getCount() - 1 && _providerListView.getSelectedItemPosition() > 0)
                _providerContinueButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onItemUnSelected()
        {
            _providerContinueButton.setVisibility(View.GONE);
        }
    }

    private void setupProviderContinueButton(View curView)
    {
        _providerContinueButton = (Button)curView.findViewById(R.id.providerContinueButton);
        _providerContinueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The adapter position of the snapped item is used directly as the provider index,
                // matching the check in onItemSelected.
                int position = _providerListView.getSelectedItemPosition();
                Provider provider = (Provider) getProviderListAdapter().getItem(position);
                // The provider's values are saved before the transition, which chooses the login
                // fragment from the "signon_type" preference.
                provider.saveValuesOnPreferences();
                transitionToAuthenticationScreen();
                MoxiSharedPreferences.getInstance().putBoolean(PROVIDER_SELECTION_KEY, true);
            }
        });
    }

    private void setupCopyrightArea(View curView) {
        _copyrightLayout = (LinearLayout)curView.findViewById(R.id.ll_copyright);
        _copyrightLayout.setVisibility(View.GONE);

        TextView tv = (TextView) curView.findViewById(R.id.tv_terms_of_use);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProviderScreen.this.getActivity(), TermsOfUseActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_in_left, 0);
            }
        });

        TextView tv1 = (TextView) curView.findViewById(R.id.tv_build_ver);
        tv1.setText(MoxiSharedPreferences.getInstance().buildVersionText());
        animateView(_copyrightLayout, View.VISIBLE);
    }

    /**
     * Routes the provider request's result broadcasts into the parse and list-loading steps;
     * onResume registers it using the filter built here.
     */
    public class ProviderServiceCommandBroadcastReceiver extends BroadcastReceiver 
    {
        public IntentFilter getFilter()
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("provider_info_response_success");
            filter.addAction("provider_info_response_error");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(TAG, "onReceive: " + intent.getAction());
            String jsonResponse = null;
            if(intent.getAction().equals("provider_info_response_success"))
            {
                jsonResponse = intent.getStringExtra(PROVIDER_SERVICE_COMMAND_RESULT);
                loadProviderInfo(jsonResponse, true);
            }
            else if(intent.getAction().equals("provider_info_response_error"))
            {
                showErrorMessage();
                // The response stays null on error, so parseJson empties the list and
                // loadProviderList marks the load as failed.
                loadProviderInfo(jsonResponse, false);
            }
            // With development features on and no providers loaded, a list stored under
            // "qa_provider_list" is used instead, falling back to the received response, and it is
            // loaded as a success.
            if(_prefs.showDevelopmentFeatures()) {
                if(_providersArray.size() == 0) {
                    jsonResponse = _prefs.getString("qa_provider_list", jsonResponse);
                    loadProviderInfo(jsonResponse, true);
                }
            }
            if(_prefs.showDevelopmentFeatures()) {
                animateView(_envSpinner, View.VISIBLE);
            }
        }
    }

    private void loadProviderInfo(String jsonResponse, boolean isSuccess)
    {
        parseJson(jsonResponse);
        loadProviderList(isSuccess);
    }

    /**
     * Fades a view in from fully transparent to opaque over 2000 ms after applying the visibility;
     * a null view is ignored, and setListener(null) clears any listener left on the view's
     * animator.
     */
    private void animateView(View acctView, int visibility) {
        if(acctView != null) {
            acctView.setAlpha(0f);
            acctView.setVisibility(visibility);
            acctView.animate()
                    .setDuration(2000)
                    .alpha(1f)
                    .setListener(null);
        }

    }

    /**
     * The order matters: any earlier request is cancelled, the adapter is emptied and put into its
     * loading state, and only then is a new command started; its result comes back through the
     * broadcast receiver.
     */
    private void fetchProviders() {
        cancelFetchProviders();
        getProviderListAdapter().removeAll();
        setLoadInProgress();
        _providerServiceCommand = new ProviderServiceCommand();
        _providerServiceCommand.getProviders();
    }

    private void cancelFetchProviders() {
        if(_providerServiceCommand != null && _providerServiceCommand.getRequest() != null) {
            _providerServiceCommand.getRequest().cancel();
        }
    }
    /**
     * Loading is marked complete before the providers are added, and an empty result raises the
     * error alert even after a successful response.
     */
    private void loadProviderList(final boolean isSuccess)
    {
        Log.d(TAG, "loadProviderList() _env=" + _env);
        setLoadComplete(isSuccess);
        ProviderListAdapter adapter = getProviderListAdapter();
        adapter.addAll(_providersArray);

        if(_providersArray.size() == 0) {
            showErrorMessage();
        }

        // Each load moves the list back to the first item.
        _providerListView.setSelection(0);
    }

    public void parseJson(String jsonResponseOrig)
    {
        try
        {
            // Cleared first, so a null or empty response leaves no providers.
            _providersArray.clear();
            if(null != jsonResponseOrig && jsonResponseOrig.length() > 0)
            {
                // The response may be wrapped in curly braces; strip the first and last character in that case
                String jsonResponse;
                if("{".equals(jsonResponseOrig.substring(0, 1)))
                {
                    jsonResponse = jsonResponseOrig.substring(1, jsonResponseOrig.length() - 1);
                }
                else
                {
                    jsonResponse = jsonResponseOrig;
                }
                // After any brace stripping, the text must be a JSON array; for example
                // "{[{...}]}" becomes "[{...}]".
                JSONArray arrayProviders = new JSONArray(jsonResponse);
                Log.i(TAG, "parseJson");
                Log.d(TAG, "jsonResponse: " + arrayProviders.toString());
                for(int i = 0; i < arrayProviders.length(); i++)
                {
                    JSONObject object = arrayProviders.getJSONObject(i);
                    // Every field is optional; absent keys stay null and are passed on that way to
                    // the Provider constructor.
                    String id = null, mso = null, sigonType = null, webLoginUrl = null, forgotPasswordUrl= null, createUserUrl= null, mobilePlatforms= null;

                    if(object.has(Provider.TAG_ID))
                        id = object.getString(Provider.TAG_ID);

                    if(object.has(Provider.TAG_MSO))
                        mso = object.getString(Provider.TAG_MSO);

                    if(object.has(Provider.TAG_SIGON_TYPE))
                        sigonType= object.getString(Provider.TAG_SIGON_TYPE);

                    if(object.has(Provider.TAG_WEB_LOGIN_URL))
                        webLoginUrl = object.getString(Provider.TAG_WEB_LOGIN_URL);

                    if(object.has(Provider.TAG_FORGOT_PASSWORD))
                        forgotPasswordUrl = object.getString(Provider.TAG_FORGOT_PASSWORD);

                    if(object.has(Provider.TAG_CREATE_USER))
                        createUserUrl= object.getString(Provider.TAG_CREATE_USER);


                    if(object.has(Provider.TAG_PLATFORMS))
                        mobilePlatforms= object.getString(Provider.TAG_PLATFORMS);

                    Provider provider = new Provider(id, mso, sigonType, webLoginUrl, forgotPasswordUrl, createUserUrl, mobilePlatforms);
                    // Only providers that pass isValid are kept; others are dropped silently.
                    if (provider.isValid()) {
                        _providersArray.add(provider);
                    }
                }
            }
        }
        catch (Exception e) 
        {
            // Any failure, including a bad entry partway through, clears the whole list, so a
            // partial parse is never shown.
            _providersArray.clear();
            Log.e(TAG, "failed to parse json response", e);
        }
    }


    private void showErrorMessage()
    {
        MoxiSharedPreferences.displayAlertDiscardingOldOnes("alert_provider_response_error", null);
    }

    private void transitionToAuthenticationScreen()
    {
        Fragment loginFragment = null;

        // The match ignores case; an empty or unknown type leaves loginFragment null, so no
        // transition happens and the current screen stays.
        String sigonType = MoxiSharedPreferences.getInstance().getString("signon_type", "");
        if (Provider.SignonType.Web.toString().equalsIgnoreCase(sigonType))
        {
            loginFragment = new LoginWebFragment();
        }
        else if (Provider.SignonType.Pairing.toString().equalsIgnoreCase(sigonType))
        {
            loginFragment = new LoginPairedFragment();
        }
        else if (Provider.SignonType.SSO.toString().equalsIgnoreCase(sigonType))
        {
            loginFragment = new LoginFragment();
        }

        if (loginFragment != null)
        {
            ((BaseActivity)getActivity()).replaceContentFragment(loginFragment);
        }
    }

    /**
     * Created lazily and then reused, so the list, the continue handler and the load methods all
     * work with the same adapter.
     */
    private ProviderListAdapter getProviderListAdapter()
    {
        if(_providerAdapter == null) {
            _providerAdapter = new ProviderListAdapter(getActivity());
        }
        return _providerAdapter;
    }

    /**
     * Hides the action area, puts the adapter into its loading state and resets the selection;
     * exceptions are only logged, so a fetch still starts if views are not ready.
     */
    private void setLoadInProgress() {
        Log.i(TAG, "setLoadInProgress");
        try {
            _providerActionsLayout.setVisibility(View.GONE);
            getProviderListAdapter().setLoadInProgress();
            _providerListView.setSelection(0);
        } catch(Exception ex) {
            Log.w(TAG, "could not set load in progress", ex);
        }
    }
    /**
     * The actions area is shown only after a successful load; the adapter gets the same outcome,
     * and failures are logged.
     */
    private void setLoadComplete(boolean isSuccess) {
        Log.i(TAG, "setLoadComplete " + isSuccess);
        try {
            if(isSuccess) {
                _providerActionsLayout.setVisibility(View.VISIBLE);
            } else {
                _providerActionsLayout.setVisibility(View.GONE);
            }
            getProviderListAdapter().setLoadComplete(isSuccess);
            _providerListView.setSelection(0);
        } catch(Exception ex) {
            Log.w(TAG, "could not set load success " + isSuccess, ex);
        }
    }
}
