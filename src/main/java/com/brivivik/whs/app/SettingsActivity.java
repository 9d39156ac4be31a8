/*
 * Shows the settings screen as a list of preference headers, filtered by feature flags held in
 * MoxiSharedPreferences, and returns to the login screen when no account is active. onCreate binds
 * the logger service, listens for account deauthorization and sets up the action bar. onResume and
 * onPause report a view and its duration to the usage tracker. The shared preferences also
 * remember which header was last opened. Header rows are drawn by a custom adapter whose selected
 * and pressed backgrounds take the brand color. A parental-controls PIN dialog survives state
 * saves through a saved flag and a bundle key.
 */
package com.brivivik.whs.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.logging.LoggerService;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.usage.ITrackerCategoryProvider;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.parentalcontrols.PINEntryDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Activity for preference settings.
 *
 */
public class SettingsActivity extends PreferenceActivity implements ITrackerCategoryProvider, ParentalControls.ParentalControlsPINEntryDialogHandler
{
    /**
     * Log tag taken from the class name, so it follows any rename of the class.
     */
    private static final String TAG = SettingsActivity.class.getSimpleName();
    private BroadcastReceiver _deauthorizationReceiver;
    /**
     * Filtered header list from the last onBuildHeaders call; onGetInitialHeader indexes into it,
     * so a stored index is only meaningful against this list.
     */
    private List<Header> _headers;
    /**
     * API level compared against Build.VERSION.SDK_INT to decide whether the closed caption header
     * is listed.
     */
    private static int KITKAT_CODE = 19;

    private AlertHandler _alertHandler;

    private LoggerService _loggerService;
    private ServiceConnection _loggerServiceConnection;

    private long _activationTime = 0;

    /**
     * Built lazily in getResources; volatile so the double-checked locking there sees a fully
     * built instance from any thread.
     */
    private volatile MoxiResources _moxiResources;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // if we are not authenticated then transition to the login activity
        if (MoxiAccount.activeAccount() == null)
        {
            // With no active account the login screen is started and this activity finishes, so
            // nothing below (logger binding, receiver, action bar, alert handler) is set up on
            // that path.
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            finish();
        }
        else
        {
            doBindLoggerService();

            // Drops any resources instance built while super.onCreate ran, so the next
            // getResources call builds a fresh one; the lock matches the one in getResources.
            synchronized (SettingsActivity.this)
            {
                _moxiResources = null;
            }

            /* register a broadcast receiver that will listen for notifications
             * that the account has been deauthorized (and likewise close settings)
             */
            _deauthorizationReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    Log.i(TAG, "onReceive: " + intent.getAction());
                    // The field is nulled in onDestroy, so a broadcast that arrives after
                    // destruction does not call finish.
                    if (_deauthorizationReceiver != null)
                    {
                        finish();
                    }
                }
            };

            IntentFilter filter = new IntentFilter("account.deauthorized");
            BaseApplication.registerNotificationReceiver(_deauthorizationReceiver, filter);

            // set home button
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowHomeEnabled(false);

            String backButtonString = getResources().getString(R.string.showing_overlay_back_button);
            getActionBar().setTitle(backButtonString);

            //Set the action bar color.
            getActionBar().setBackgroundDrawable(new ColorDrawable(
                    BaseApplication.getAppContext().getResources().getColor(R.color.header_footer_bar)));

            setTitle(R.string.tab_settings);

            // After recreation, the key written by onSaveInstanceState reopens the PIN dialog that
            // was dismissed before the state was saved.
            if (savedInstanceState != null && savedInstanceState.getBoolean(BUNDLE_KEY_PC_PIN_DIALOG_SHOWING))
            {
                onShowPinEntryDialog();
            }

            _alertHandler = new AlertHandler(this);
        }
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // Set the background color via code.  Using the styles.xml does not work because older versions of Android
        //do not support styling on the PreferenceActivity.
        View view = this.getWindow().getDecorView();
        view.setBackgroundColor(BaseApplication.getAppContext().getResources().getColor(R.color.setting_bg_color_screen));

        ListView list = getListView();
        if(list != null)
        {
            // The top padding of 50 is in pixels, so its on-screen size varies with screen
            // density.
            list.setPadding(0, 50, 0, 0);
            list.setDivider(getResources().getDrawable(R.color.background_divider_left_panel));
        }
    }

    @TargetApi(11)
    @Override
    public void onBuildHeaders(List<Header> target)
    {
        // Headers are first loaded into a scratch list so that each one can be tested before it
        // reaches the target the framework displays.
        List<Header> targetTemp = new ArrayList<Header>(6);  // temporary copy of list of headers
        loadHeadersFromResource(R.xml.preferences_headers, targetTemp);
        for (Header h : targetTemp)
        {
            // Guide, sync and DVR headers each appear only when their matching mobile support flag
            // is true; the default is false, so a flag that was never stored hides the header.
            if (h.fragment.contentEquals("com.brivivik.whs.views.settings.GuideSettings")) {
                if (MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false))
                    target.add(h);
            }
            else if (h.fragment.contentEquals("com.brivivik.whs.views.settings.SyncSettings")) {
                if (MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false))
                    target.add(h);
            }
            else if (h.fragment.contentEquals("com.brivivik.whs.views.settings.DVRSettings")) {
                if (MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_supported", false))
                    target.add(h);
            }
            else if (h.fragment.contentEquals("com.brivivik.whs.views.settings.LogsSettings")) {
                // Logs are shown when log upload is enabled or the build is a development build;
                // development settings appear only in the latter case.
                if (MoxiSharedPreferences.getInstance().getBoolean("mobile_log_upload", false) || MoxiSharedPreferences.getInstance().isDevelopment())
                    target.add(h);
            }
            else if (h.fragment.contentEquals("com.brivivik.whs.views.settings.DevelopmentSettings")) {
                if (MoxiSharedPreferences.getInstance().isDevelopment())
                    target.add(h);
            }
            else if (h.fragment.contentEquals("com.brivivik.whs.views.settings.ClosedCaptionSetting")) {
                // Closed caption settings are listed only below API 19; on 19 and later the header
                // is dropped.
                if (Build.VERSION.SDK_INT < KITKAT_CODE)
                    target.add(h);
            }
            else
                target.add(h);
        }
        // The framework-supplied list is kept after filtering, so later lookups by position match
        // what is drawn.
        _headers = target;
    }

    @TargetApi(11)
    @Override
    public Header onGetInitialHeader()
    {
        Header initialHeader = null;
        if (_headers != null)
        {
            // A one-shot request to open parental controls: the matching header's index overwrites
            // the remembered screen, and the flag is cleared so later launches fall back to the
            // last screen the user chose.
            if (MoxiSharedPreferences.getInstance().getBoolean("show_pc_view_on_settings", false))
            {
                for (Header h : _headers)
                {
                    if (h.fragment.contentEquals("com.brivivik.whs.views.settings.ParentalControlsSettings"))
                    {
                        MoxiSharedPreferences.getInstance().putInt("settings_active_screen", _headers.indexOf(h));
                    }
                }
                MoxiSharedPreferences.getInstance().putBoolean("show_pc_view_on_settings", false);
            }

            // initially select the header that the user selected last
            int headerPreference = MoxiSharedPreferences.getInstance().getInt("settings_active_screen", 0);
            // A stale index is reset to the first header, for example a stored 7 when only 5
            // headers are now listed because a feature flag was turned off.
            if (headerPreference < 0 || headerPreference >= _headers.size())
            {
                headerPreference = 0;
            }
            initialHeader = _headers.get(headerPreference);
        }
        else
        {
            // Falls back to the framework choice when onBuildHeaders has not yet stored a list.
            initialHeader = super.onGetInitialHeader();
        }
        return initialHeader;
    }

    @TargetApi(11)
    @Override
    public void onHeaderClick(Header header, int position)
    {
        // save the index of the active settings tab
        MoxiSharedPreferences.getInstance().putInt("settings_active_screen", position);
        super.onHeaderClick(header, position);
        // Keeps the clicked row checked so the list highlights the active screen.
        getListView().setItemChecked(position, true);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        BaseApplication.ForegroundCheck();

        // Rebuilds the headers on every start so that feature flags changed elsewhere are
        // reflected in the list.
        invalidateHeaders();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        _alertHandler.enableAlerts();

        // Must run before sendView below, because that call reads the active_tab value written
        // here.
        updateActiveTabCategory();

        ParentalControls.getInstance().setDialogHandler(this);

        // The zero check sends a view once per visible period; onPause resets the time to zero, so
        // the next resume counts as a new view.
        if (_activationTime == 0)
        {
            UsageTracker.getSharedTracker().sendView(
                    MoxiSharedPreferences.getInstance().getString("active_tab", null));
            _activationTime = Calendar.getInstance().getTimeInMillis();
        }

        // hide keyboard if active
        MoxiSharedPreferences.hideKeyboardWithDelay(this.getParent(), 500);

        // Set by onSaveInstanceState when the activity was not recreated, so the same instance
        // reopens the dismissed PIN dialog here.
        if (_showPinEntry)
        {
            onShowPinEntryDialog();
            _showPinEntry = false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        _alertHandler.disableAlerts();

        // Duration is now minus the time recorded in onResume; for example, a resume at 10,000 ms
        // and a pause at 13,500 ms reports 3,500 ms.
        UsageTracker.getSharedTracker().sendTimingWithCategory("tab",
                Calendar.getInstance().getTimeInMillis() - _activationTime, MoxiSharedPreferences.getInstance().getString("active_tab", null), null);
        _activationTime = 0;
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Records that a configuration change is under way, for onStop to use below API 11.
        mConfigurationChange = true;

        return null;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // isChangingConfigurations() is only available from API 11 on
        boolean doFGCheck = mConfigurationChange;
        // From API 11 the framework's own answer replaces the flag set in
        // onRetainNonConfigurationInstance.
        if (Build.VERSION.SDK_INT >= 11)
        {
            doFGCheck = isChangingConfigurations();
        }

        BaseApplication.BackgroundCheck(doFGCheck);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // unregister receiver
        if (_deauthorizationReceiver != null)
        {
            // Nulling the field after unregistering also turns the receiver's own null check into
            // a no-op.
            BaseApplication.unregisterNotificationReceiver(_deauthorizationReceiver);
            _deauthorizationReceiver = null;
        }

        doUnbindLoggerService();
    }

    private static final String BUNDLE_KEY_PC_PIN_DIALOG_SHOWING = "pc_pin_dialog_showing";

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // A showing PIN dialog is dismissed before state is saved. The flag and the bundle key
        // then let onResume, or onCreate after recreation, show it again.
        if(_pcPINEntryDialog != null && _pcPINEntryDialog.isShowing())
        {
            _pcPINEntryDialog.dismiss();
            _pcPINEntryDialog = null;

            _showPinEntry = true;
            outState.putBoolean(BUNDLE_KEY_PC_PIN_DIALOG_SHOWING, true);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onIsMultiPane()
    {
        // determine which layout (portrait or landscape) we want to draw
        boolean isMultiPaneLayout = !MoxiDefaults.defaults().isPhone();
        return isMultiPaneLayout;
    }

    // only want settings menu options displayed on the Settings screen
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.settings, menu);

        // only show the help menu button if there is a help url
        MenuItem helpButton = menu.findItem(R.id.help);
        // The help item shows only when the help URL is neither null nor empty.
        helpButton.setVisible(!(AlertHandler.getHelpUrl() == null) && !(AlertHandler.getHelpUrl().isEmpty()));

        return true;
    }

    /* @see android.app.Activity#showBreadCrumbs(java.lang.CharSequence, java.lang.CharSequence)
     * hides the breadcrumb section on the settings page
     */
    @Override
    public void showBreadCrumbs(CharSequence title, CharSequence shortTitle)
    {
        // look up the framework's breadcrumb view by its resource name
        int idQuery = Resources.getSystem().getIdentifier("breadcrumb_section", "id", "android");
        View breadCrumbView = findViewById(idQuery);

        if (breadCrumbView != null)
        {
            breadCrumbView.setVisibility(View.GONE);
        }
    }

    /* @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     * Upon selecting the help menu item, show the help html page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if ( item.getItemId() == android.R.id.home )
        {
            this.finish();
        }
        else if(item.getItemId() == R.id.help)
        {
            AlertHandler.handleHelp(this);
        }
        else if ( item.getItemId() == R.id.remote) {
        	Intent intent = new Intent(this, RemoteActivity.class);
            startActivity(intent);
        }

        // Returns true for every item, handled or not, so the superclass handler is never
        // consulted.
        return true;
    }

    /**
     * Modify the settings menu, if appropriate.
     * This information can be modified anytime up until when the menu
     * is actually drawn on the display.
     *
     * @param menu the settings menu to be modified prior to its display
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // change the colors of menu items, as needed
        for (int menuItemIndex = 0; menuItemIndex < menu.size(); ++menuItemIndex)
        {
            // Each item is passed to updateMenuItemViews, which tints only the remote and help
            // icons.
            MenuItem menuItem = menu.getItem(menuItemIndex);
            updateMenuItemViews(menuItem);
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Resources getResources()
    {
        // Double-checked locking: the unsynchronized read skips the lock once the instance exists,
        // and the second read inside the lock stops two threads from each building one.
        if (_moxiResources == null)
        {
            synchronized (SettingsActivity.this)
            {
                if (_moxiResources == null)
                {
                    // Uses the superclass resources for assets, display metrics and configuration,
                    // since calling this method here would recurse.
                    Resources res = super.getResources();
                    _moxiResources = new MoxiResources(
                            res.getAssets(),
                            res.getDisplayMetrics(),
                            res.getConfiguration(),
                            getPackageName());
                }
            }
        }
        return _moxiResources;
    }

    private boolean mConfigurationChange = false;

    @Override
    public void updateActiveTabCategory()
    {
        // The category written here is read back by onResume's sendView and by onPause's timing
        // call.
        MoxiSharedPreferences.getInstance().putString("active_tab", "settings.tab");
    }

    private void doBindLoggerService()
    {
        _loggerServiceConnection = new ServiceConnection()
        {
            // The service object is available only after this callback runs, so getLoggerService
            // can return null until then.
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // the connection with the service has been established; keep the service object
                _loggerService = ((LoggerService.LoggerBinder) service).getService();
            }

            public void onServiceDisconnected(ComponentName className)
            {
                // the connection with the service has been unexpectedly lost
                _loggerService = null;
            }
        };
        // BIND_AUTO_CREATE starts the logger service if it is not already running, for as long as
        // this binding lasts.
        bindService(new Intent(SettingsActivity.this, LoggerService.class), _loggerServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindLoggerService()
    {
        // The connection exists only on the authenticated path of onCreate, so nothing is unbound
        // on the login path.
        if (_loggerServiceConnection != null)
        {
            // detach our existing connection.
            unbindService(_loggerServiceConnection);
        }
    }

    public LoggerService getLoggerService()
    {
        return _loggerService;
    }

    /**
     * Update the colors (or other details) of menu item views in the settings menu.
     *
     * @param menuItem a menu item to be updated
     */
    private void updateMenuItemViews(MenuItem menuItem)
    {
        /* change menu element colors, as needed
         * note: leave the "go back" arrow untouched
         */
        if ((menuItem.getItemId() == R.id.remote) || (menuItem.getItemId() == R.id.help))
        {
            ColorImageHelper.colorize(menuItem.getIcon(), BaseApplication.getAppContext().getResources().getColor(R.color.icon_not_selected));
        }

    }

    private AlertDialog _pcPINEntryDialog = null;
    private boolean _showPinEntry;

    @Override
    public void onShowPinEntryDialog()
    {

        // Without an explicit text resource, the dialog shows the suspend-PIN prompt.
        _pcPINEntryDialog = PINEntryDialog.createDialog(this, R.string.parental_controls_enter_pin_suspend);
        _pcPINEntryDialog.show();
    }

    @Override
    public void onShowPinEntryDialog(int dialogTextResourceId)
    {
        _pcPINEntryDialog = PINEntryDialog.createDialog(this, dialogTextResourceId);
        _pcPINEntryDialog.show();
    }

    /**
     * Checks the name against every header in the resource, not the filtered list, so fragments of
     * hidden headers also pass.
     */
    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        // A fragment passes only if it matches a header fragment exactly.
        if (fragmentName == null)
        {
            return false;
        }

        // The header resource is reloaded on every call.
        List<Header> headers = new ArrayList<Header>();
        loadHeadersFromResource(R.xml.preferences_headers, headers);
        for (Header h : headers)
        {
            if (fragmentName.equals(h.fragment))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the headers of the given adapter in a HeaderAdapter, which draws the list of settings items.
     *
     * @param adapter
     */
    @Override
    public void setListAdapter(ListAdapter adapter)
    {
        if (adapter == null)
        {
            super.setListAdapter(null);
        }
        else
        {
            // Every adapter item is cast to Header, so the incoming adapter must hold only
            // headers.
            List<Header> objectsList = new ArrayList<Header>();
            for (int i = 0; i < adapter.getCount(); i++)
            {
                objectsList.add((Header)adapter.getItem(i));
            }

            // The copied headers are drawn by HeaderAdapter in place of the default header layout.
            super.setListAdapter(new HeaderAdapter(this, objectsList));
        }
    }

    private static class HeaderAdapter extends ArrayAdapter<Header>
    {
        private static class HeaderViewHolder
        {
            ImageView icon;
            TextView title;
            TextView summary;
        }

        private LayoutInflater mInflater;

        public HeaderAdapter(Context context, List<Header> objects)
        {
            // Passes 0 as the layout resource because getView inflates its own layout rather than
            // relying on ArrayAdapter's default views.
            super(context, 0, objects);

            mInflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            HeaderViewHolder holder;
            Header header = getItem(position);
            View view;

            // A new row is inflated and branded only when no recycled view is offered; the holder
            // stored in the tag saves repeated view lookups.
            if (convertView == null)
            {
                view = mInflater.inflate(R.layout.preference_header_item, parent,
                        false);

                setBrandColorTabButtons(view);

                holder = new HeaderViewHolder();
                holder.icon = (ImageView)view.findViewById(R.id.icon);
                holder.title = (TextView)view.findViewById(R.id.pref_title);
                holder.summary = (TextView)view.findViewById(R.id.pref_summary);
                view.setTag(holder);
            }
            else
            {
                view = convertView;
                holder = (HeaderViewHolder)view.getTag();
            }

            // All view fields must be updated every time, because the view may be recycled
            holder.icon.setImageResource(header.iconRes);
            holder.title.setText(header.getTitle(getContext().getResources()));
            CharSequence summary = header.getSummary(getContext().getResources());
            // An empty or null summary hides the summary view, so a recycled row does not show the
            // text of an earlier header.
            if (!TextUtils.isEmpty(summary))
            {
                holder.summary.setVisibility(View.VISIBLE);
                holder.summary.setText(summary);
            }
            else
            {
                holder.summary.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * This method is used to set the brand color for selected and pressed states in the Settings tabs/top panel.
         *
         * @param view
         */
        private void setBrandColorTabButtons(View view)
        {
            // Expects the row background to be a state list whose first two children are layer
            // drawables, each with a gradient shape as its first layer; any other structure makes
            // these casts fail.
            StateListDrawable listDrawable = (StateListDrawable)view.getBackground();
            DrawableContainer.DrawableContainerState constantState =
                 (DrawableContainer.DrawableContainerState) listDrawable.getConstantState();

            Drawable[] d = constantState.getChildren();

            LayerDrawable layerDrawableSelected = (LayerDrawable)d[0];
            LayerDrawable layerDrawablePressed = (LayerDrawable)d[1];

            GradientDrawable selectedShape = (GradientDrawable) layerDrawableSelected.getDrawable(0);
            GradientDrawable pressedShape = (GradientDrawable) layerDrawablePressed.getDrawable(0);
            // Only the first layer's shape is recolored; any other layers keep the colors from the
            // layout.
            selectedShape.setColor(BaseApplication.getBrandColor());
            pressedShape.setColor(BaseApplication.getBrandColor());
        }
    }
}
