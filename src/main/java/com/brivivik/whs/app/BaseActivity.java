/*
 * Serves as the base activity that hosts content and overlay fragments and ties together alerts,
 * logging, resources and tab tracking. onCreate clears the resource wrapper, binds LoggerService,
 * makes sure preferences exist and creates an AlertHandler. Alerts are enabled in onResume and
 * disabled in onPause, so only a resumed activity shows them. getResources lazily wraps the
 * platform resources in MoxiResources and rebuilds the wrapper after a configuration change. The
 * fragment helpers run transactions on the content or overlay container and record the active tab
 * in preferences. Overlay results come back through onActivityResult and are passed to the content
 * fragment according to which extras they carry. A static OnClickManager blocks further fragment
 * creation until an "OnCreateBroadcast" is received.
 */
package com.brivivik.whs.app;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.logging.LoggerService;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.util.usage.ITrackerCategoryProvider;
import com.brivivik.whs.views.overlays.FilterOptionsOverlay;
import com.brivivik.whs.views.overlays.GuideOptionsOverlay;
import com.brivivik.whs.views.tabs.AppsTab;
import com.brivivik.whs.views.tabs.DashboardTab;
import com.brivivik.whs.views.tabs.GuideTab;
import com.brivivik.whs.views.tabs.RecordedTVTab;
import com.brivivik.whs.views.tabs.RemoteTab;
import com.brivivik.whs.views.tabs.SearchTab;
import com.brivivik.whs.views.tabs.VODTab;
import com.brivivik.whs.views.utils.FragmentHelper;

public class BaseActivity extends Activity implements IBaseActivity, ITrackerCategoryProvider {

    /**
     * Extra keys of the result intent returned by an overlay; onActivityResult dispatches on each
     * one present.
     */
    public static final String FILTER_CHANGED_INTENT = "FilterChangedIntentKey";
    public static final String SHOW_FILTER_CHANGED_INTENT = "ShowFilterChangedIntentKey";
    public static final String EDIT_LINEUP_INTENT = "EditLineupIntentKey";
    public static final String SORT_BY_TITLE_INTENT = "SortByTitleIntentKey";
    public static final String SORT_ASC_INTENT = "SortAscIntentKey";
    public static final String STATION_HD_INTENT = "StationHDIntent";
    public static final String STATION_FAV_INTENT = "StationFavIntent";

    /**
     * Request code for OverlayActivity launches; onActivityResult ignores results under any other
     * code.
     */
    static final int OVERLAY_REQUEST_CODE = 1;

    private static final String             TAG                       = BaseActivity.class.getSimpleName();
    private static final String             OPTIONS_DIALOG_TAG        = "OptionsDialogTag";
    private static final int                CONTENT_FRAGMENT_ID       = R.id.content_fragment;
    private static final int                OVERLAY_FRAGMENT_ID       = R.id.overlay_fragment;


    private AlertHandler                    _alertHandler;
    /**
     * Volatile so the unlocked null check in getResources sees a wrapper built fully by another
     * thread.
     */
    private volatile MoxiResources          _moxiResources;
    /**
     * Set when the instance is being retained across a configuration change; onStop reports it on
     * API levels below 11.
     */
    private boolean                         mConfigurationChange = false;

    /**
     * Service for logging
     */
    private LoggerService                   _loggerService;
    private ServiceConnection               _loggerServiceConnection;

    /**
     * One gate shared by every activity, created on the first allowFragmentCreation call.
     */
    private static OnClickManager           s_onClickManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, TAG + " onCreate");

        // Reset cached resources
        synchronized (this) {
            // Clearing the cached wrapper makes the first getResources call build it again from
            // this activity's base resources.
            _moxiResources = null;
        }

        // Bind to the logging service
        doBindLoggerService();

        super.onCreate(savedInstanceState);

        // AlertHandler and tab tracking call MoxiSharedPreferences.getInstance(), so the instance
        // is set up here when none exists.
        if (!MoxiSharedPreferences.hasInstance()) {
            Log.i(TAG, "Recreating preferences instance!");
            BaseApplication app = (BaseApplication) getApplication();
            app.setupPreferences(this);
        }

        // Alerts stay off until onResume enables them.
        _alertHandler = new AlertHandler(this);


    }

    /**
     * Double-checked locking: two threads that both see null enter the lock in turn, and only the
     * first one builds the wrapper.
     */
    @Override
    public Resources getResources() {
        // Lazily wrap the base resources
        if (_moxiResources == null) {
            synchronized (this) {
                if (_moxiResources == null) {
                    // The wrapper is built from the base resources' assets, display metrics and
                    // configuration plus this package name.
                    Resources res = super.getResources();
                    _moxiResources = new MoxiResources(res.getAssets(), res.getDisplayMetrics(),
                            res.getConfiguration(), this.getPackageName());
                }
            }
        }
        return _moxiResources;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        synchronized (this) {
            if (LogManager.isDebug()) Log.d(TAG, "Updating moxi resources");
            // The next getResources call builds a wrapper for the new configuration.
            _moxiResources = null;
        }

        // A new handler is made with this context, and the old enabled state carries over, so the
        // receiver is registered again only if it was registered before.
        if (_alertHandler != null) {
            boolean wasEnabled = _alertHandler.isEnabled();
            if (wasEnabled) {
                _alertHandler.disableAlerts();
            }
            // Reset alert handler to use new context
            _alertHandler = new AlertHandler(this);
            if (wasEnabled) {
                _alertHandler.enableAlerts();
            }
        }
    }

    @Override
    @Deprecated
    public Object onRetainNonConfigurationInstance() {
        // On API levels below 11 this flag takes the place of isChangingConfigurations in onStop.
        mConfigurationChange = true;
        return super.onRetainNonConfigurationInstance();    // NOSONAR
    }

    @Override
    public void onStart() {
        super.onStart();
        // ForegroundCheck in onStart pairs with BackgroundCheck in onStop.
        BaseApplication.ForegroundCheck();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Enabling here and disabling in onPause keeps receiver registration balanced over each
        // resume/pause cycle.
        _alertHandler.enableAlerts();
        updateActiveTabCategory();
    }

    @Override
    public void onPause() {
        super.onPause();
        _alertHandler.disableAlerts();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Passes whether this stop is due to a configuration change, using
        // isChangingConfigurations on API 11 and later and the retained flag below that.
        BaseApplication.BackgroundCheck((Build.VERSION.SDK_INT < 11) ? mConfigurationChange : isChangingConfigurations());
    }

    @Override
    public void onDestroy() {
        // Unbind from the logging service
        doUnbindLoggerService();

        super.onDestroy();
    }

    @Override
    public void popBackStack(boolean immediate) {
        FragmentManager fm = getFragmentManager();
        if (immediate) {
            fm.popBackStackImmediate();
        } else {
            fm.popBackStack();
        }
    }

    @Override
    public void popAllBackStack() {
        FragmentManager fm = getFragmentManager();
        // Animations stay off while the stack is emptied. The count is taken once, and each
        // immediate pop removes one entry at once, so exactly that many entries are popped.
        FragmentHelper._disableFragmentAnimations = true;
        int count = fm.getBackStackEntryCount();
        for( int i = 0;i < count; i++)
        {
            fm.popBackStackImmediate();
        }
        FragmentHelper._disableFragmentAnimations = false;
    }

    @Override
    public Fragment getContentFragment() {
        return getFragmentManager().findFragmentById(CONTENT_FRAGMENT_ID);
    }

    @Override
    public void replaceContentFragment(Fragment fragment) {
        // A replace that is not added to the back stack, so Back cannot undo it.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(CONTENT_FRAGMENT_ID, fragment);
        ft.commit();
        updateActiveTabCategory(fragment);
    }

    @Override
    public void addContentFragment(Fragment fragment, boolean addToStack) {
        // The short overloads pass no hiding, animation id 0 for every transition (no animation)
        // and a null tag unless one is given.
        addContentFragment(fragment, addToStack, false, 0, 0, 0, 0, null);
    }

    @Override
    public void addContentFragment(Fragment fragment, boolean addToStack, String fragmentTag) {
        addContentFragment(fragment, addToStack, false, 0, 0, 0, 0, fragmentTag);
    }

    @Override
    public void addContentFragment(Fragment fragment, boolean addToStack, boolean hide) {
        addContentFragment(fragment, addToStack, hide, 0, 0, 0, 0, null);
    }

    @Override
    public void addContentFragment(Fragment fragment, boolean addToStack, int enter, int exit) {
        addContentFragment(fragment, addToStack, false, enter, exit, 0, 0, null);
    }

    @Override
    public void addContentFragment(Fragment fragment, boolean addToStack, boolean hide, int enter, int exit, int popEnter,
            int popExit, String fragmentTag) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(enter, exit, popEnter, popExit);
        if (hide) {
            // With hide set, the fragment in the content container is hidden rather than removed,
            // so it keeps its state under the new one.
            Fragment currentFragment = getContentFragment();
            if (currentFragment != null) {
                ft.hide(currentFragment);
            }
        }
        ft.add(CONTENT_FRAGMENT_ID, fragment, fragmentTag);
        if (addToStack) {
            // The back stack entry is named by the fragment's tracker identity, so with addToStack
            // the fragment must implement ITrackableView or this cast throws.
            ft.addToBackStack(((ITrackableView) fragment).getTrackerIdentity());
        }
        ft.commit();

        updateActiveTabCategory(fragment);
    }

    @Override
    public Fragment findFragment(String fragmentTag) {
        return getFragmentManager().findFragmentByTag(fragmentTag);
    }

    @Override
    public void attachFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.attach(fragment);
            ft.commit();
            updateActiveTabCategory(fragment);
        }
    }

    @Override
    public void detachFragment(Fragment fragment) {
        // Fragments already detached (or, below, already hidden) are skipped, so no transaction or
        // tab update happens for them.
        if (fragment != null && !fragment.isDetached()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.detach(fragment);
            ft.commit();
            updateActiveTabCategory(fragment);
        }
    }

    @Override
    public void hideFragment(Fragment fragment) {
        if (fragment != null && !fragment.isHidden()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.hide(fragment);
            ft.commit();
            updateActiveTabCategory(fragment);
        }
    }

    @Override
    public void showFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.show(fragment);
            ft.commit();
            updateActiveTabCategory(fragment);
        }
    }

    @Override
    public Fragment getOverlayFragment() {
        return getFragmentManager().findFragmentById(OVERLAY_FRAGMENT_ID);
    }

    @Override
    public void addOverlayFragment(Fragment fragment, boolean addToStack, boolean hide, int enter, int exit, int popEnter, int popExit,
            boolean checkCreation) {
        // With checkCreation false the gate is bypassed; with it true a request is dropped while
        // an earlier creation is still pending.
        if (!checkCreation || allowFragmentCreation(this)) {
            // Without an overlay container in this layout, the fragment and its animations go to
            // OverlayActivity, whose result comes back to onActivityResult.
            if (findViewById(OVERLAY_FRAGMENT_ID) == null) {
                Intent intent = OverlayActivity.overlayInstance(this, fragment, enter, exit, popEnter, popExit);
                startActivityForResult(intent, OVERLAY_REQUEST_CODE);
            } else {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(enter, exit, popEnter, popExit);
                if (hide) {
                    Fragment currentFragment = getOverlayFragment();
                    if (currentFragment != null) {
                        ft.hide(currentFragment);
                    }
                }
                ft.add(OVERLAY_FRAGMENT_ID, fragment);
                if (addToStack) {
                    ft.addToBackStack(((ITrackableView) fragment).getTrackerIdentity());
                }
                ft.commit();
            }
        }
    }

    @Override
    public Fragment getOptionsFragment() {
        return getFragmentManager().findFragmentByTag(OPTIONS_DIALOG_TAG);
    }

    @Override
    public void addOptionsFragment(Fragment fragment) {
        // Phones slide the options in as an overlay; other devices show it as a dialog, so there
        // the fragment must be a DialogFragment.
        if (MoxiDefaults.defaults().isPhone()) {
            addOverlayFragment(fragment, true, false, R.animator.slide_in_right, R.animator.slide_out_right, 0, 0, false);
        } else {
            DialogFragment dialogInstance = (DialogFragment) fragment;
            dialogInstance.show(getFragmentManager(), OPTIONS_DIALOG_TAG);
        }
    }

    @Override
    public void replaceOptionsFragment(Fragment fragment) {
        // Only phones push the replacement; on other devices the call does nothing.
        if (MoxiDefaults.defaults().isPhone()) {
            addOverlayFragment(fragment, true, true, R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left,
                    R.animator.slide_out_right, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful overlay results with data are handled; a cancel or any other request
        // code falls through.
        if (requestCode == OVERLAY_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            Fragment contentFragment = getContentFragment();
            // Each extra is checked on its own, so one result can trigger several callbacks. Sort
            // and station callbacks need both of their extras, and each callback runs only if the
            // content fragment implements the matching listener.
            if (data.hasExtra(FILTER_CHANGED_INTENT) && contentFragment instanceof FilterOptionsOverlay.FilterOptionsListener) {
                ((FilterOptionsOverlay.FilterOptionsListener) contentFragment).onFilter((ShowingFilter) data.getParcelableExtra(FILTER_CHANGED_INTENT));
            }
            if (data.hasExtra(SHOW_FILTER_CHANGED_INTENT) && contentFragment instanceof FilterOptionsOverlay.FilterOptionsListener) {
                ((FilterOptionsOverlay.FilterOptionsListener) contentFragment).onShowOptionsFilter((FilterOptionsOverlay.ShowOptionsFilter) data.getParcelableExtra(SHOW_FILTER_CHANGED_INTENT));
            }
            if (data.hasExtra(EDIT_LINEUP_INTENT) && contentFragment instanceof GuideOptionsOverlay.EditLineupListener) {
                (((GuideOptionsOverlay.EditLineupListener) contentFragment)).onEditLineup(data.getBooleanExtra(EDIT_LINEUP_INTENT, false));
            }
            if (data.hasExtra(SORT_BY_TITLE_INTENT) && data.hasExtra(SORT_ASC_INTENT) && contentFragment instanceof FilterOptionsOverlay.SortOptionsListener) {
                ((FilterOptionsOverlay.SortOptionsListener) contentFragment).onSort(data.getBooleanExtra(SORT_BY_TITLE_INTENT, false),
                        data.getBooleanExtra(SORT_ASC_INTENT, false));
            }
            if (data.hasExtra(STATION_HD_INTENT) && data.hasExtra(STATION_FAV_INTENT) && contentFragment instanceof FilterOptionsOverlay.StationOptionsListener) {
                ((FilterOptionsOverlay.StationOptionsListener) contentFragment).onStationFilter(data.getBooleanExtra(STATION_HD_INTENT, false),
                        data.getBooleanExtra(STATION_FAV_INTENT, false));
            }
        }
    }

    @Override
    public void updateActiveTabCategory()
    {
        Fragment contentFragment = getContentFragment();
        updateActiveTabCategory(contentFragment);
    }

    /**
     * Maps a known tab fragment to the name stored under "active_tab". A null or non-tab fragment
     * leaves the stored value unchanged, and hiding or detaching a tab still records that tab's
     * name.
     */
    private void updateActiveTabCategory(Fragment contentFragment)
    {
        String tab = null;
        if (contentFragment instanceof DashboardTab)          { tab = "dashboard.tab"; }
        else if (contentFragment instanceof GuideTab)         { tab = "guide.tab"; }
        else if (contentFragment instanceof RecordedTVTab)    { tab = "dvr.tab"; }
        else if (contentFragment instanceof SearchTab)        { tab = "search.tab"; }
        else if (contentFragment instanceof RemoteTab)        { tab = "remote.tab"; }
        else if (contentFragment instanceof AppsTab)          { tab = "apps.tab"; }
        else if (contentFragment instanceof VODTab)           { tab = "vod.tab"; }

        if( tab != null)
        {
            MoxiSharedPreferences.getInstance().putString("active_tab", tab);
        }

    }

    private void doBindLoggerService() {
        // _loggerService is set once the bind connects and cleared on disconnect, so
        // getLoggerService returns null before the connection completes.
        _loggerServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                _loggerService = ((LoggerService.LoggerBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                _loggerService = null;
            }
        };

        bindService(new Intent(BaseActivity.this, LoggerService.class), _loggerServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindLoggerService() {
        // Unbinds only when a connection was created, which onCreate does first.
        if (_loggerServiceConnection != null) {
            unbindService(_loggerServiceConnection);
        }
    }

    public LoggerService getLoggerService() {
        return _loggerService;
    }

    /**
     * finish removes this activity, so going back from login does not return to it.
     */
    protected void startLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /*
     * Used for preventing rapid-fire fragment creations
     */

    public static synchronized boolean allowFragmentCreation(final Context context) {
        // The gate is created with the first caller's context and reused for every later call.
        if(s_onClickManager == null) {
            s_onClickManager = new OnClickManager(context);
        }
        return s_onClickManager.allowFragmentCreation();

    }

    /**
     * A one-shot gate: allowFragmentCreation returns true and closes, then false until an
     * "OnCreateBroadcast" local broadcast reopens it; two taps before that broadcast give true,
     * then false.
     */
    private static class OnClickManager extends BroadcastReceiver{

        private boolean mWaitingForCreation = false;

        public OnClickManager(Context context) {
            LocalBroadcastManager.getInstance(context).registerReceiver(this,
                    new IntentFilter("OnCreateBroadcast"));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (this) {
                mWaitingForCreation = false;
            }
        }

        public synchronized boolean allowFragmentCreation() {
            if (mWaitingForCreation) {
                return false;
            }
            mWaitingForCreation = true;
            return true;
        }
    }

}
