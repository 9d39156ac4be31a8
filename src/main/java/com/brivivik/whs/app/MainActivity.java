/*
 * Runs the app's main tabbed screen: with no active account it hands off to login, otherwise it
 * reads feature flags from MoxiSharedPreferences, builds a bottom bar of tab views, and swaps tab
 * fragments in and out as the user taps them. The tab views live in the ordered _menuItems map
 * keyed by view id; displayMenuItems splits them between the bar and a More overlay by how many
 * tab widths fit the screen, and MenuListener attaches, shows, hides or detaches fragments and
 * persists the chosen tab id for the next launch. _activationTime is shared by the receivers,
 * lifecycle methods and tab listeners to time how long each tab stays in view. onCreate also
 * applies default parental-control ratings and a default PIN, and registers receivers for
 * deauthorization, foreground and background changes, settings reloads and DVR conflicts, which
 * onPause and onDestroy unregister.
 */
package com.brivivik.whs.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.util.IImageChangeListener;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.conflicts.ConflictResolverService;
import com.brivivik.whs.views.overlays.MoreOverlay;
import com.brivivik.whs.views.parentalcontrols.PINEntryDialog;
import com.brivivik.whs.views.tabs.AppsTab;
import com.brivivik.whs.views.tabs.DashboardTab;
import com.brivivik.whs.views.tabs.GuideTab;
import com.brivivik.whs.views.tabs.RecordedTVTab;
import com.brivivik.whs.views.tabs.VODTab;
import com.brivivik.whs.views.tabs.WebTab;
import com.brivivik.whs.views.utils.ViewIdGenerator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the ParentalControls dialog handler only between onResume and onPause, so PIN prompts
 * are raised on this screen only while it is in front.
 */
public class MainActivity extends BaseActivity implements ParentalControls.ParentalControlsPINEntryDialogHandler
{
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Start time in milliseconds of the current tab view, or 0 when no view is being timed; each
     * path that reports a tab timing sends now minus this value and then resets or restarts it,
     * and onResume starts a new timing only while it is 0.
     */
    private long _activationTime = 0;

    /**
     * Bundle key under which the More overlay fragment receives the list of tabs that did not fit
     * on the bar.
     */
    public static final String BUNDLE_KEY_OVERLAY_ITEMS = "overlay_items";

    // the application keeps track of the last selected item with this key in the shared preferences
    private static final String BUNDLE_KEY_MENU_ITEM_SELECTED = "menu_item_selected_key";

    /**
     * Receivers are created only when an account is active; onDestroy unregisters the four
     * app-wide ones and nulls them, and the deauthorization and conflict-overlay handlers check
     * their own field so a delivery after teardown does nothing.
     */
    private BroadcastReceiver   _deauthorizationReceiver;
    /**
     * Conflict checker created in onCreate; onPostResume calls its handleMissedConflicts each time
     * the screen resumes.
     */
    private ConflictResolverService _conflictReceiver;
    private BroadcastReceiver _conflictOverlayReceiver;
    private BroadcastReceiver _foregroundReceiver;
    private BroadcastReceiver _backgroundReceiver;
    private BroadcastReceiver _updatePrefsReciever;

    /**
     * Created anew in each onResume except for mobile custom builds, and removed from ImageCache
     * in onPause or once a logo bitmap has been applied.
     */
    private HeaderLogoListener _logoListener;

    private TermsOfUseController _termsOfUseConteroller;

    /**
     * View id of the tab chosen last; MenuListener persists it under
     * BUNDLE_KEY_MENU_ITEM_SELECTED, and setupMenuItem and setupPrefMenuItem click the item whose
     * id matches it while wiring it.
     */
    private int _selectItemId;
    /**
     * Fallback used when no selection is stored; chosen in onCreate as the first entitled tab in
     * the order dashboard, guide, apps, DVR, VOD, then settings.
     */
    private int _defaultItem;

    /**
     * Number of tab widths that fit across the current window, from calculateMaxItems; it includes
     * the slot the More button may need.
     */
    private int _maxItems;
    /**
     * View ids of the built-in tabs; each stays 0 until setupMenuItems creates that tab, which is
     * why the open...Tab methods and the selection chain test for a value above 0.
     */
    private int _moreItemId;
    private int _dashboardItemId;
    private int _guideItemId;
    private int _appLauncherItemId;
    private int _dvrItemId;
    private int _vodItemId;
    private int _settingsItemId;

    /**
     * Entitlement flags reloaded by getFeaturesEntitlements; a tab whose flag is false when the
     * bar is first built is never created.
     */
    private boolean _dashboardSupported;
    private boolean _epgSupported;
    private boolean _dvrSupported;
    private boolean _vodSupported;
    private boolean _appLauncherSupported;

    /**
     * All bar items keyed by their top-level view id; LinkedHashMap keeps insertion order, which
     * is the bar order and puts the More item last, as displayMenuItems relies on. It is also the
     * lock held around tab switches.
     */
    private LinkedHashMap<Integer, MenuBarItem> _menuItems = new LinkedHashMap<Integer, MenuBarItem>();

    /**
     * Time of the back press that showed the exit toast; a second press within 3.5 seconds of it
     * leaves the screen.
     */
    private long _lastBackPressTime = 0;

    /**
     * Reused output holder for the display size in pixels.
     */
    private Point _windowsSize = new Point();

    /**
     * Tabs hidden from the bar by displayMenuItems, in bar order; handed to the More overlay
     * fragment as its arguments.
     */
    private ArrayList<MenuBarItem> _overlayItems = new ArrayList<MenuBarItem>();
    /**
     * Set once the bar views are built, so later setupMenuItems calls, such as after a settings
     * reload, only reselect and redistribute existing items instead of adding duplicates.
     */
    private boolean  bottomBarItemsLoaded = false;
    /**
     * Exit hint toast kept so a confirmed back press can cancel it.
     */
    private Toast _toast;
    /**
     * Web tab descriptions parsed by getFeaturesEntitlements; each element needs a path and a name
     * to become a tab.
     */
    private JSONArray jsonMobileWebTabs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // add an uncaught exception handler to terminate abortively
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) 
            {
                Log.e(TAG, "FATAL! Uncaught exception!", ex);

                Log.i(TAG, "Brand: " + Build.BRAND);
                Log.i(TAG, "Device: " + Build.DEVICE);
                Log.i(TAG, "Model: " + Build.MODEL);
                Log.i(TAG, "ID: " + Build.ID);
                Log.i(TAG, "Product: " + Build.PRODUCT);

                // make sure android analytics sends the fatal error
                try 
                {
                    // The report is sent with the fatal flag; any exception it throws is swallowed
                    // so the process kill below still runs.
                    UsageTracker.getSharedTracker().sendException(true, ex);
                }
                catch(Exception e) 
                { 
                    /* eat it */
                    ;
                }

                // Kills the process outright and exits with status 1 instead of passing the
                // throwable on, since this handler replaces the default one for every thread
                // without a handler of its own.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });
        Log.i(TAG, "ActiveAccount=" + MoxiAccount.activeAccount());
        if (MoxiAccount.activeAccount() == null)
        {
            // With no account, no content view, menu items or receivers are set up in this
            // instance.
            startLogin();
            
        }
        else
        {
            // The content view must be in place before setupMenuItems, which looks up
            // linearLayout1 and finds tab views through the activity.
            setContentView(R.layout.activity_main);

            // start checking for DVR conflicts
            _conflictReceiver = new ConflictResolverService(this);

            // handle conflict notifications from the conflict service
            _conflictOverlayReceiver = new BroadcastReceiver() 
            {
                @Override
                public void onReceive(Context context, Intent intent) 
                {
                    Log.i(TAG, "onReceive: " + intent.getAction());
                    if (_conflictOverlayReceiver != null)
                    {
                        // launch the overlay activity
                        Intent actIntent = OverlayActivity.dialogInstance(MainActivity.this);
                        // Only reached while registered, which is between onPostResume and
                        // onPause; opens the conflict dialog as its own activity.
                        startActivity(actIntent);
                    }
                }
            };

            // register the listener that logs the user out when the account is deauthorized
            _deauthorizationReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {

                    Log.i(TAG, "onReceive: " + intent.getAction());

                    if ( _deauthorizationReceiver != null )
                    {
                        // launch the login activity
                        Intent i = new Intent(MainActivity.this, LoginActivity.class);
                        // The broadcast's extras are copied onto the login intent, and finish
                        // removes this screen so back cannot return to the tabs.
                        i.putExtras(intent);
                        startActivity(i);
                        finish();
                    }

                }

            };

            IntentFilter filter = new IntentFilter("account.deauthorized");
            // Stays registered for the life of this activity; onDestroy unregisters it.
            BaseApplication.registerNotificationReceiver(_deauthorizationReceiver, filter);

            _foregroundReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    Log.i(TAG, "onReceive: " + intent.getAction());

                    // Returning to the foreground reports a view of the stored active tab and
                    // restarts the tab timer.
                    UsageTracker.getSharedTracker().sendView(MoxiSharedPreferences.getInstance().getString("active_tab", null));
                    _activationTime = Calendar.getInstance().getTimeInMillis();
                }
            };

            _backgroundReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    Log.i(TAG, "onReceive: " + intent.getAction());

                    // Skips the report if the timer was never started or was already reported,
                    // such as after the settings tab was opened.
                    if (_activationTime != 0)
                    {
                        // Example: activation at 10,000 ms and background at 25,000 ms sends
                        // 15,000 ms under category "tab" together with the stored active_tab
                        // value.
                        UsageTracker.getSharedTracker().sendTimingWithCategory("tab", Calendar.getInstance().getTimeInMillis() - _activationTime, MoxiSharedPreferences.getInstance().getString("active_tab", null), null);
                        _activationTime = 0;
                    }
                }

            };

            _updatePrefsReciever = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Creates nothing once the bar exists; it re-reads entitlements, reselects the
                    // stored tab and re-splits items between bar and overlay.
                    setupMenuItems();
                }
            };

            // register for the following notifications
            BaseApplication.registerNotificationReceiver(_updatePrefsReciever, new IntentFilter("mobile_settings_loaded"));
            BaseApplication.registerNotificationReceiver(_foregroundReceiver, new IntentFilter("enter.foreground"));
            BaseApplication.registerNotificationReceiver(_backgroundReceiver, new IntentFilter("enter.background"));

            // Flags must be loaded before setupMenuItems, and calculateMaxItems must run before
            // displayMenuItems, which setupMenuItems calls at its end.
            getFeaturesEntitlements();

            // configure views and resources
            calculateMaxItems();
            // Runs while _defaultItem and _selectItemId are still 0, so on a first launch with
            // nothing stored the selection falls to the priority chain inside setupMenuItems, and
            // no item is clicked while being wired.
            setupMenuItems();

            // select default tab
            if (_dashboardSupported)
                _defaultItem = _dashboardItemId;
            else if (_epgSupported)
                _defaultItem = _guideItemId;
            else if (_appLauncherSupported)
                _defaultItem = _appLauncherItemId;
            else if (_dvrSupported)
                _defaultItem = _dvrItemId;
            else if (_vodSupported)
                _defaultItem = _vodItemId;
            else
                _defaultItem = _settingsItemId;

            // Re-read after _defaultItem is known; later reselection by the settings-loaded
            // receiver also falls back to _defaultItem.
            _selectItemId = MoxiSharedPreferences.getInstance().getInt(BUNDLE_KEY_MENU_ITEM_SELECTED, _defaultItem);
            // The action bar shows no title or up affordance; its logo is set from resources or
            // ImageCache in setHeaderLogoImage.
            getActionBar().setHomeButtonEnabled(false);
            getActionBar().setDisplayHomeAsUpEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(false);
            getActionBar().setBackgroundDrawable(new ColorDrawable(BaseApplication.getAppContext().getResources().getColor(R.color.header_footer_bar)));

            // Released in onDestroy through unregisterBroadcastReceiver.
            _termsOfUseConteroller = new TermsOfUseController(this);

            // Runs on every creation with an account; it writes default ratings only when the
            // account has none and shows at most one of its two dialogs.
            checkForPC();
        }
    }

    /**
     * Opens the dashboard tab if supported
     */
    public void openDashboardTab()
    {
        // An id of 0 means the dashboard was not entitled when the bar was built; performClick
        // runs the tab's MenuListener just as a tap would.
        if ( _dashboardItemId > 0 )
        {
            LinearLayout menuBarItem = (LinearLayout) this.findViewById(_dashboardItemId);
            menuBarItem.performClick();
        }
    }

    /**
     * Opens the guide tab if supported
     */
    public void openGuideTab()
    {
        // Same pattern as openDashboardTab, for the guide item.
        if ( _guideItemId > 0 )
        {
            LinearLayout menuBarItem = (LinearLayout) this.findViewById(_guideItemId);
            menuBarItem.performClick();
        }
    }

    /**
     * Opens the DVR tab if supported
     */
    public void openDvrTab()
    {
        // Same pattern as openDashboardTab, for the DVR item.
        if ( _dvrItemId > 0 )
        {
            LinearLayout menuBarItem = (LinearLayout) this.findViewById(_dvrItemId);
            menuBarItem.performClick();
        }
    }

    /**
     * Opens the VOD tab if supported
     */
    public void openVodTab()
    {
        // Same pattern as openDashboardTab, for the VOD item.
        if ( _vodItemId > 0 )
        {
            LinearLayout menuBarItem = (LinearLayout) this.findViewById(_vodItemId);
            menuBarItem.performClick();
        }
    }

    /**
     * Walks the items in bar order and keeps all but one of _maxItems slots for tabs, reserving
     * the last for More; if every item including More fits exactly, More takes that slot but stays
     * hidden since nothing overflows. Example: _maxItems 4 with dashboard, guide, DVR, settings
     * and More gives maxItems 3, so dashboard, guide and DVR show, settings goes to _overlayItems
     * and More shows. With _maxItems 5 the first four show and More, at counter 4, is hidden
     * because 5 equals the map size.
     */
    public void displayMenuItems()
    {
        // get the maximum number of items allowed outside the overlay
        int maxItems = _maxItems - 1;
        // Rebuilt from scratch on each call, so a wider screen after rotation pulls items back
        // onto the bar.
        _overlayItems.clear();

        // iterate over all tabs
        int counter = 0;

        for (Map.Entry<Integer, MenuBarItem> next : _menuItems.entrySet())
        {
            // set visibility
            MenuBarItem item = next.getValue();

            // is this the more button?
            boolean isMoreButton = (next.getKey() == _moreItemId);

            // have we reached the maximum number of items allowed outside the overlay?
            if ((counter < maxItems) || (isMoreButton && (_maxItems == _menuItems.size()))) // also allow if "carrying" the overlay button!
            {
                // the more button is only needed once items go to the overlay
                if (isMoreButton)
                {
                    // Reached when More fits among the first maxItems entries or fills the exact
                    // last slot; either way no item has overflowed before it, since More is last.
                    item.setVisibility(false);
                }
                else
                {
                    item.setVisibility(true);
                }
            }
            else
            {
                // show the more button and move the rest to the overlay
                item.setVisibility(isMoreButton);

                // add to overlay list
                if (!isMoreButton)
                {
                    // With _maxItems of 1 or less, maxItems is 0 or negative and every tab lands
                    // here, leaving More alone on the bar.
                    _overlayItems.add(item);
                }
            }

            // increase the counter
            counter++;
        }
    }

    @Override
    public void onResume() 
    {
        Log.i(TAG, "onResume");

        super.onResume();

        // start listening for pin entry events
        ParentalControls.getInstance().setDialogHandler(this);

        // Starts timing only if no timer is running, such as on first launch or on return from
        // SettingsActivity, whose click handler reset it to 0.
        if (_activationTime == 0)
        {
            UsageTracker.getSharedTracker().sendView(MoxiSharedPreferences.getInstance().getString("active_tab", null));
            _activationTime = Calendar.getInstance().getTimeInMillis();
        }

        // no header logo for mobile custom apps
        if (!BaseApplication.isMobileCustom())
        {
            // start listening if we should set the header logo image
            _logoListener = new HeaderLogoListener();
            // Registered before setHeaderLogoImage, which reads the image id and type from this
            // listener and removes it again if a bitmap is already cached.
            ImageCache.getInstance().addListener(_logoListener);
            // try to set the image if there is one
            setHeaderLogoImage();
        }
    }

    @Override 
    public void onPostResume() 
    {
        Log.i(TAG, "onPostResume");

        // Conflict overlays are accepted only from here until onPause, where the receiver is
        // unregistered.
        super.onPostResume();

        // register to be notified of conflict overlays
        BaseApplication.registerNotificationReceiver(_conflictOverlayReceiver, new IntentFilter("dvr_conflict"));

        // execute missed conflict resolutions
        _conflictReceiver.handleMissedConflicts();
    }

    @Override 
    public void onPause() 
    {
        Log.i(TAG, "onPause");

        super.onPause();

        // stop listening for pin entry events
        ParentalControls.getInstance().setDialogHandler(null);

        // stop listening for detected conflicts
        if (_conflictOverlayReceiver != null)
        {
            // Paired with the registration in onPostResume, so a conflict broadcast while paused
            // does not open the overlay from this screen.
            BaseApplication.unregisterNotificationReceiver(_conflictOverlayReceiver);
        }

        // if the app is paused, we should stop listening
        if (_logoListener != null)
        {
            // Stops logo updates while paused; onResume adds a new listener.
            ImageCache.getInstance().removeListener(_logoListener);
        }
    }

    @Override 
    public void onDestroy() 
    {
        Log.i(TAG, "onDestroy");

        super.onDestroy();

        // unregister for notifications
        if ( _deauthorizationReceiver != null )
        {
            // Each app-wide receiver is unregistered once and its field nulled, which the
            // deauthorization handler checks before acting.
            BaseApplication.unregisterNotificationReceiver(_deauthorizationReceiver);
            _deauthorizationReceiver = null;
        }

        if ( _foregroundReceiver != null )
        {
            BaseApplication.unregisterNotificationReceiver(_foregroundReceiver);
            _foregroundReceiver = null;
        }

        if ( _backgroundReceiver != null )
        {
            BaseApplication.unregisterNotificationReceiver(_backgroundReceiver);
            _backgroundReceiver = null;
        }

        if ( _updatePrefsReciever != null )
        {
            BaseApplication.unregisterNotificationReceiver(_updatePrefsReciever);
            _updatePrefsReciever = null;
        }

        // release the terms of use controller
        if (_termsOfUseConteroller != null)
        {
            _termsOfUseConteroller.unregisterBroadcastReceiver();
            _termsOfUseConteroller = null;
        }

        // The overlay receiver was already unregistered in onPause, so only the references are
        // dropped here.
        _conflictReceiver = null;
        _conflictOverlayReceiver = null;

        // Reports the time of the tab still on screen when the activity ends, unless backgrounding
        // already did.
        if (_activationTime != 0)
        {
            UsageTracker.getSharedTracker().sendTimingWithCategory("tab", Calendar.getInstance().getTimeInMillis() - _activationTime, MoxiSharedPreferences.getInstance().getString("active_tab", null), null);
            _activationTime = 0;
        }
    }

    @Override
    public void onBackPressed()
    {
        // both fragment manager count and last back press time so as to not exit the app if the user is switching 
        // between tabs quickly
        if ((getFragmentManager().getBackStackEntryCount() == 0) && (_lastBackPressTime < (System.currentTimeMillis() - 3500)))
        {
            // show the message first
            _toast = Toast.makeText(this, R.string.back_twice_label,Toast.LENGTH_LONG);
            _toast.show();
            // The 3.5 second window starts now. Example: toast at 1,000 ms; a press at 3,000 ms
            // passes to super, while one at 5,000 ms shows the toast again because 1,000 is below
            // 5,000 minus 3,500.
            _lastBackPressTime = System.currentTimeMillis();
        }
        else
        {
            // Cancelling keeps the hint from lingering after the screen closes or a fragment is
            // popped.
            if (_toast != null) _toast.cancel();

            // call the super
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actions, menu);
        // Returning true makes the inflated action menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // No items are handled here; every selection goes to the base class.
        return super.onOptionsItemSelected(item);
    }

    private void getFeaturesEntitlements()
    {
        // The stored JSON arrives with quotes escaped as "&amp;quot;", so they are turned back
        // into '"' before parsing. On a parse failure, or when web tabs are not supported,
        // jsonMobileWebTabs keeps its previous value.
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_webtabs_supported", false))
        {
            String jsonWebTabs = MoxiSharedPreferences.getInstance().getString("mobile_webtabs", null);
            if (jsonWebTabs != null)
            {
                jsonWebTabs = jsonWebTabs.replace("&amp;quot;", "\"");
                try
                {
                    jsonMobileWebTabs = new JSONArray(jsonWebTabs);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Each flag defaults to false, so a missing preference leaves that tab out.
        _dashboardSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_dashboard_supported_dev", false);
        _epgSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false);
        _dvrSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_supported", false);
        _vodSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_vod_supported_dev", false);
        _appLauncherSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_applauncher_supported", false);
    }

    /**
     * parseInt throws NumberFormatException for null, empty, non-digit or out-of-int-range input,
     * all reported as false.
     */
    public static boolean isInteger( String input )
    {
        boolean isInt;
        try
        {
            Integer.parseInt( input );
            isInt = true;
        }
        catch ( NumberFormatException e )
        {
            isInt = false;
        }
        return isInt;
    }

    /**
     * For each of the TV and movie ratings, an account with no stored rating gets a default: the
     * configured default when it appears in the rating system's list, otherwise the largest listed
     * rating below it. Example: listed ratings 14, 5, 8, 1 and default 10 sort to 14, 8, 5, 1 and
     * 8 is stored; if no listed rating is below the default, or the list is missing, nothing is
     * stored. Afterwards it may set a default PIN or prompt once to configure controls.
     */
    private void checkForPC()
    {
        int i = 0;
        boolean pcDefaultChange =false;
        List<Integer> tvratingValues = new ArrayList<Integer>();				//records the list of preexisting TV rating values
        List<Integer> movieratingValues = new ArrayList<Integer>();				//records the list of preexisting Movie rating values

        boolean pcOnStartUpSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_pc_on_startup_supported", false);
        String pcPinDefault = MoxiSharedPreferences.getInstance().getString("mobile_pc_pin_default", "");
        String tvratingDefault = MoxiSharedPreferences.getInstance().getString("mobile_tvrating_default", "10");
        String movieratingDefault = MoxiSharedPreferences.getInstance().getString("mobile_movierating_default", "12");
        String tvratingsSystem = MoxiSharedPreferences.getInstance().getString("filters_tv_ratings_system", "us");
        String movieratingsSystem = MoxiSharedPreferences.getInstance().getString("filters_movie_ratings_system", "mpaa");
        String tvratingUser = MoxiSharedPreferences.getInstance().getString("%%prefix:account%%parental_controls_tvrating", null);
        String movieratingUser = MoxiSharedPreferences.getInstance().getString("%%prefix:account%%parental_controls_mpaa_rating", null);

        String tvratingKey,  movieratingkey;

        Intent intent;
        String title,message,accept,cancel;

        if (tvratingDefault!= null && tvratingUser==null)
        {
            // Set even if no rating ends up stored, so the reload notice below is sent whenever
            // the account had no TV or movie rating.
            pcDefaultChange =true;
            // A non-numeric default falls back to 10, keeping the parseInt calls below from
            // throwing.
            if (!isInteger(tvratingDefault))
                tvratingDefault = "10";
            // The list key is built from the rating system name; for example the system "us" gives
            // filters_tv_us_ratings.
            tvratingKey ="filters_tv_"+tvratingsSystem+"_ratings";
            String[]  tvratings = MoxiSharedPreferences.getInstance().getStringArray(tvratingKey, null);
            if (tvratings != null)
            {
                for (i=0;i < tvratings.length;i++)
                {
                    // Each entry's "rating" field is collected, with 0 passed as the fallback.
                    Integer tv = Integer.valueOf(MoxiSharedPreferences.getInstance().getArrayInteger( tvratings, i, "rating", 0));
                    tvratingValues.add(tv);
                }
            }
            // The default string is known to be numeric here, so this and the parse inside the
            // loop cannot throw.
            if (!tvratingValues.contains(Integer.parseInt(tvratingDefault)))
            {
                Collections.sort(tvratingValues);
                Collections.reverse(tvratingValues);	//goes large to small
                for (int value:tvratingValues)
                {
                    if (value<Integer.parseInt(tvratingDefault))
                    {
                        MoxiSharedPreferences.getInstance().putString("%%prefix:account%%parental_controls_tvrating", Integer.toString(value));
                        break;
                    }
                }
            }
            else
                MoxiSharedPreferences.getInstance().putString("%%prefix:account%%parental_controls_tvrating", tvratingDefault);

        }
        if (movieratingDefault!= null && movieratingUser==null)
        {
            pcDefaultChange =true;
            if (!isInteger(movieratingDefault))
                movieratingDefault = "12";
            // Same steps as the TV block, with 12 as the numeric fallback and the movie system in
            // the key; mpaa gives filters_movie_mpaa_ratings.
            movieratingkey ="filters_movie_"+movieratingsSystem+"_ratings";
            String[]  movieratings = MoxiSharedPreferences.getInstance().getStringArray(movieratingkey, null);
            if (movieratings != null)
            {
                for (i=0;i < movieratings.length;i++)
                {
                    Integer movie = Integer.valueOf(MoxiSharedPreferences.getInstance().getArrayInteger( movieratings, i, "rating", 0));
                    movieratingValues.add(movie);
                }
            }
            if (!movieratingValues.contains(Integer.parseInt(movieratingDefault)))
            {
                Collections.sort(movieratingValues);
                Collections.reverse(movieratingValues);	//goes large to small
                for (int value:movieratingValues)
                {
                    if (value<Integer.parseInt(movieratingDefault))
                    {
                        MoxiSharedPreferences.getInstance().putString("%%prefix:account%%parental_controls_mpaa_rating", Integer.toString(value));
                        break;
                    }
                }
            }
            else
                MoxiSharedPreferences.getInstance().putString("%%prefix:account%%parental_controls_mpaa_rating", movieratingDefault);

        }
        if (pcDefaultChange)
        {
            //need to let parental controls controller know we need to reload the rating filters
            intent = new Intent( "parental_controls_settings_changed");		
            // Sent once even when both ratings were defaulted.
            BaseApplication.sendNotification( intent);
        }

        // This account flag is set only by the startup-prompt branch below, so that prompt appears
        // at most once; the default-PIN branch leaves it unset but is not reached again once a PIN
        // is stored.
        boolean pcOnStartUpCheck = MoxiSharedPreferences.getInstance().getBoolean("%%prefix:account%%parental.controls.on.startup.check", false);

        if (!pcOnStartUpCheck)
        {
            String pin = MoxiSharedPreferences.getInstance().getString("%%prefix:account%%parental_controls_pin", null);
            // Only an account without a PIN is considered; an existing PIN is never replaced.
            if (pin == null || pin.length() == 0)
            {
                if (!pcPinDefault.isEmpty())
                {
                    // Stores the configured default PIN, turns parental controls on and puts the
                    // PIN into the dialog message.
                    MoxiSharedPreferences.getInstance().putString("%%prefix:account%%parental_controls_pin", pcPinDefault);
                    ParentalControls.getInstance().setStatus(ParentalControls.EPCStatus.PCSTATUS_ON);

                    title = BaseApplication.getAppContext().getResources().getString(R.string.alert_parental_controls_default_pin_dialog_title);
                    message  = BaseApplication.getAppContext().getResources().getString(R.string.alert_parental_controls_default_pin_dialog_message,pcPinDefault);
                    accept    = BaseApplication.getAppContext().getResources().getString(R.string.alert_parental_controls_default_pin_dialog_accept_action);
                    cancel   = BaseApplication.getAppContext().getResources().getString(R.string.alert_parental_controls_default_pin_dialog_cancel_action);

                    //need to let parental controls controller know we need to reload the rating filters
                    intent = new Intent( "parental_controls_settings_changed");		
                    BaseApplication.sendNotification( intent);
                    
                    displayPcDialog(title, message, accept, cancel);
                }
                else if (pcOnStartUpSupported)
                {
                    // Recorded before the dialog shows, so the prompt is not repeated on later
                    // launches whichever button is chosen.
                    MoxiSharedPreferences.getInstance().putBoolean("%%prefix:account%%parental.controls.on.startup.check", true);

                    title = BaseApplication.getAppContext().getResources().getString(R.string.pref_btn_parental_controls);
                    message  = BaseApplication.getAppContext().getResources().getString(R.string.alert_parental_controls_configure_startup_dialog);
                    accept    = BaseApplication.getAppContext().getResources().getString(R.string.alert_parental_controls_configure_startup_dialog_accept_action);
                    cancel   = BaseApplication.getAppContext().getResources().getString(R.string.alert_cancel);
                    
                    displayPcDialog(title, message, accept, cancel);
                }   
            }
        }
    }

    /**
     * Both parental-control prompts share this dialog; the positive button sets the
     * show_pc_view_on_settings preference before opening SettingsActivity, and the negative one
     * only dismisses.
     */
    private void displayPcDialog(String title, String message, String positiveButton, String negativeButton)
    {
        AlertDialog pcDialog = new AlertDialog.Builder(this).create();
        
        pcDialog.setTitle(title);
        pcDialog.setMessage(message);

        pcDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButton, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                MoxiSharedPreferences.getInstance().putBoolean("show_pc_view_on_settings", true);
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
        pcDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButton, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        pcDialog.show();
    }
    
    /**
     * Creates a bottom menu item and returns the child view ids for their parents
     *
     * @param vg
     * @param viewId: Optional viewId value to give the item. If it is not positive, an available id will be retrieved
     * @param iconResourceId
     * @param titleResourceId
     * @return
     */
    private int[] createMenuItem( ViewGroup vg, int viewId, int iconResourceId, int titleResourceId)
    {
        // Slot 0 is the item container, slot 1 its icon and slot 2 its title, matching the three
        // id parameters of setupMenuItem.
        int[] ids = new int[3];

        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with attachToRoot false so the layout params come from vg while the view is
        // added explicitly below; the layout's child 0 must be a BottomBarIconImageView and child
        // 1 a TextView.
        LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.bottom_menu_item, vg, false);

        if (viewId > 0)
        {
            // Built-in tabs pass a fixed R.id value, so the id saved under
            // BUNDLE_KEY_MENU_ITEM_SELECTED names the same tab on a later launch.
            ll.setId(viewId);
        }
        else
        {
            ll.setId(ViewIdGenerator.getInstance().getUniqueId());
        }

        ids[0] = ll.getId();

        BottomBarIconImageView iv = (BottomBarIconImageView)ll.getChildAt(0);
        iv.setId(ViewIdGenerator.getInstance().getUniqueId());
        iv.setImageResource(iconResourceId);
        // setupMenuItem reads this tag back to record the icon resource on the MenuBarItem.
        iv.setTag(R.id.menu_item_icon_resource_id, iconResourceId);

        ids[1] = iv.getId();

        TextView tv = (TextView)ll.getChildAt(1);
        tv.setId(ViewIdGenerator.getInstance().getUniqueId());
        tv.setText(titleResourceId);

        ids[2] = tv.getId();

        // Added before returning because setupMenuItem locates the three views through the
        // activity's findViewById.
        vg.addView(ll);

        return ids;
    }

    /**
     * Creates a bottom menu item for WebTab, and returns the child view ids for their parents
     *
     * @param vg
     * @param newItemIconPath
     * @param newItemName
     * @return
     */
    private int[] createWebTabMenuItem( ViewGroup vg, String newItemIconPath, String newItemName)
    {
        int[] ids = new int[3];

        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.bottom_menu_item, vg, false);

        // Web tabs always get a generated id; no fixed resource id exists for them.
        ll.setId(ViewIdGenerator.getInstance().getUniqueId());

        ids[0] = ll.getId();

        BottomBarIconImageView iv = (BottomBarIconImageView)ll.getChildAt(0);

        // A non-empty icon path is loaded by URL and tagged as a path; otherwise the stock web
        // icon is used and tagged as a resource id, which decides which of the two setupMenuItem
        // records.
        if (newItemIconPath != null && !newItemIconPath.equalsIgnoreCase(""))
        {
            iv.setImageUrl (newItemIconPath);
            iv.setTag (R.id.menu_item_icon_path, newItemIconPath);
        }
        else
        {
            iv.setImageResource (R.drawable.tab_web_off);
            iv.setTag (R.id.menu_item_icon_resource_id, R.drawable.tab_web_off);
        }

        iv.setId(ViewIdGenerator.getInstance().getUniqueId());

        ids[1] = iv.getId();

        TextView tv = (TextView)ll.getChildAt(1);
        tv.setId(ViewIdGenerator.getInstance().getUniqueId());

        // The title is the name string taken from the web tab JSON rather than a string resource.
        tv.setText(newItemName);

        ids[2] = tv.getId();

        vg.addView(ll);

        return ids;
    }

    private void setupMenuItems()
    {
        // The bar container; every created item is appended to it in the order below.
        ViewGroup vg = (ViewGroup)findViewById(R.id.linearLayout1);

        // Re-read on every call, since this also runs when the settings-loaded notice arrives.
        getFeaturesEntitlements();

        // Bar order below is dashboard, guide, apps, DVR, VOD, web tabs, settings and More; More
        // must be added last for displayMenuItems.
        if ( !bottomBarItemsLoaded )
        {
            // dashboard
            if (_dashboardSupported)
            {
                int[] ids = createMenuItem(vg, R.id.dashboard_menu_item_id, R.drawable.tab_dashboard_off, R.string.tab_dashboard);
                _dashboardItemId = ids[0];
                // The flag is true here, so the item starts visible and is clicked while wiring if
                // it matches _selectItemId.
                setupMenuItem(_dashboardItemId, ids[1], ids[2], DashboardTab.class, _dashboardSupported, true,null);
            }

            // guide
            if (_epgSupported)
            {
                int[] ids = createMenuItem(vg, R.id.guide_menu_item_id, R.drawable.tab_guide_off, R.string.tab_guide);
                _guideItemId = ids[0];
                setupMenuItem(_guideItemId, ids[1], ids[2], GuideTab.class, _epgSupported, true,null);
            }

            // app launcher
            if (_appLauncherSupported)
            {
                int[] ids = createMenuItem(vg, R.id.apps_menu_item_id, R.drawable.tab_app_off, R.string.tab_apps);
                _appLauncherItemId = ids[0];
                setupMenuItem(_appLauncherItemId, ids[1], ids[2], AppsTab.class, _appLauncherSupported, true,null);
            }

            // dvr
            if (_dvrSupported)
            {
                Log.d(TAG,"settings dvrSupported=" + _dvrSupported);

                int[] ids = createMenuItem(vg, R.id.dvr_menu_item_id, R.drawable.tab_dvr_off, R.string.tab_dvr);
                _dvrItemId = ids[0];
                setupMenuItem(_dvrItemId, ids[1], ids[2], RecordedTVTab.class, _dvrSupported, true,null);
            }

            if (_vodSupported)
            {
                int[] ids = createMenuItem(vg, R.id.vod_menu_item_id, R.drawable.tab_vod_off, R.string.tab_vod);
                _vodItemId = ids[0];
                setupMenuItem(_vodItemId, ids[1], ids[2], VODTab.class, _vodSupported, true,null);
            }

            // Each array element becomes a web tab only if it is a JSON object with both path and
            // name; a bad element is logged and skipped, and a missing icon_path just gets the
            // stock icon.
            if (jsonMobileWebTabs != null && jsonMobileWebTabs.length() != 0)
            {
                for (int i = 0; i < jsonMobileWebTabs.length(); i++)
                {
                    JSONObject newItemToProcess = null;
                    try
                    {
                        newItemToProcess = jsonMobileWebTabs.getJSONObject(i);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        continue;
                    }

                    String newItemPath = null;
                    String newItemName = null;
                    String newItemIconPath = null;

                    try
                    {
                        if (newItemToProcess.has("path"))
                        {
                            newItemPath = newItemToProcess.getString("path");
                        }
                        if (newItemToProcess.has("name"))
                        {
                            newItemName = newItemToProcess.getString("name");
                        }
                        if (newItemToProcess.has("icon_path"))
                        {
                            newItemIconPath = newItemToProcess.getString("icon_path");
                        }
                    }
                    catch (JSONException e)
                    {
                        // Fields read before a failure keep their values, and the tab is still
                        // created if path and name both were read.
                        e.printStackTrace();
                    }

                    if (newItemPath != null && newItemName != null)
                    {
                        int[] ids = createWebTabMenuItem(vg, newItemIconPath, newItemName);
                        // Web tabs are wired with visible false, which hides them at first and
                        // keeps setupMenuItem from clicking them; displayMenuItems then decides
                        // whether they show. All web tabs share the WebTab class and hence one
                        // fragment tag, and the path becomes the item's URL to open.
                        setupMenuItem(ids[0], ids[1], ids[2], WebTab.class, false, true,newItemPath);
                    }
                }
            }

            // settings
            int[] ids = createMenuItem(vg, R.id.settings_menu_item_id, R.drawable.tab_settings_off, R.string.tab_settings);
            _settingsItemId = ids[0];
            // Settings goes through setupPrefMenuItem, whose click opens SettingsActivity instead
            // of switching fragments; the class passed only feeds the item's tag.
            setupPrefMenuItem(_settingsItemId, ids[1], ids[2], RecordedTVTab.class, true, true);

            // more
            ids = createMenuItem(vg, R.id.more_menu_item_id, android.R.drawable.ic_menu_more, R.string.tab_more);
            _moreItemId = ids[0];
            // More opens MoreOverlay and, like web tabs, starts hidden and is never clicked by
            // setupMenuItem.
            setupMenuItem(_moreItemId, ids[1], ids[2], MoreOverlay.class, false, true,null);
            bottomBarItemsLoaded = true;
        }

        // select the selected menu item
        _selectItemId = MoxiSharedPreferences.getInstance().getInt(BUNDLE_KEY_MENU_ITEM_SELECTED, _defaultItem);

        // An id of 0 means nothing usable was stored. An id that is not in _menuItems, such as a
        // tab no longer entitled, also falls through to the priority chain, which skips entitled
        // tabs that are not on the bar.
        if (( _selectItemId != 0 ) && _menuItems.containsKey(_selectItemId))
        {
            // Clicking runs the item's listener, which switches fragments and updates and persists
            // _selectItemId, or for settings opens SettingsActivity without changing the stored
            // selection.
            MenuBarItem item = _menuItems.get(_selectItemId);
            item.getTopLevelView().performClick();
        }
        else if ( _dashboardSupported && _dashboardItemId > 0 )
        {
            MenuBarItem homeItem = _menuItems.get(_dashboardItemId);
            homeItem.getTopLevelView().performClick();
        }
        else if ( _epgSupported && _guideItemId > 0 )
        {
            MenuBarItem guideItem = _menuItems.get(_guideItemId);
            guideItem.getTopLevelView().performClick();
        }
        else if ( _appLauncherSupported && _appLauncherItemId > 0 )
        {
            MenuBarItem appItem = _menuItems.get(_appLauncherItemId);
            appItem.getTopLevelView().performClick();
        }
        else if ( _dvrSupported && _dvrItemId > 0 )
        {
            MenuBarItem dvrItem = _menuItems.get(_dvrItemId);
            dvrItem.getTopLevelView().performClick();
        }
        else if ( _vodSupported && _vodItemId > 0 )
        {
            MenuBarItem vodItem = _menuItems.get(_vodItemId);
            vodItem.getTopLevelView().performClick();
        }
        else
        {
            // Reached when no content tab is on the bar; clicking settings opens SettingsActivity.
            MenuBarItem settingsItem = _menuItems.get(_settingsItemId);
            settingsItem.getTopLevelView().performClick();
        }

        // split the items between the bar and the overlay
        displayMenuItems();
    }

    /**
     * "wires" up the menu bar elements
     *
     * @param viewId
     * @param iconViewId
     * @param titleViewId
     * @param cls
     * @param visible
     * @param attachDetach Detach vs. Hide
     * @param urlToShow
     * @return
     */
    private boolean setupMenuItem(int viewId, int iconViewId, int titleViewId, Class<? extends Fragment> cls, boolean visible, boolean attachDetach, String urlToShow)
    {
        // Stays false unless the item was wired and then clicked here because it matches
        // _selectItemId and is visible.
        boolean isSelected = false;

        // Returns null if any of the three views is not found, in which case nothing is registered
        // and false is returned.
        MenuBarItem item = MenuBarItem.findMenuItem(this, viewId, iconViewId, titleViewId, cls, attachDetach);

        if (item != null)
        {
            item.getTopLevelView().setVisibility((visible ? View.VISIBLE : View.GONE));

            // Registered under its view id, the same key MenuListener and _selectItemId use.
            _menuItems.put(viewId, item);

            // initially nothing is selected
            item._icon.setColorFilter(getResources().getColor(R.color.non_selected_menu_item));
            item._title.setTextColor(getResources().getColor(R.color.non_selected_menu_item));

            // web tabs may carry an icon path instead of an icon resource id
            String iconPath = (String)findViewById( iconViewId).getTag(R.id.menu_item_icon_path);
            // An icon path tag exists only on web tabs with a usable icon path; every other item
            // carries the resource id tag read below.
            if (iconPath != null)
            {
                item.setIconPath(iconPath);
            }
            else
            {
                // The cast needs the resource id tag, which both create methods set whenever no
                // path tag is set.
                int resId=(Integer)findViewById( iconViewId).getTag(R.id.menu_item_icon_resource_id);
                item.setIconResurceId(resId);
            }

            // Null for every item except web tabs.
            item.setUrlToOpen(urlToShow);
            // The listener gets the item's fragment tag, so items built with the same class share
            // one fragment.
            item.getTopLevelView().setOnClickListener(new MenuListener(viewId, this, cls, item.getTag()));

            if (_selectItemId == viewId && visible)
            {
                // Runs MenuListener right away, so the stored tab opens as the item is wired.
                item.getTopLevelView().performClick();
                isSelected = true;
            }
        }

        return isSelected;
    }

    /**
     * "wires" up the settings menu bar element
     *
     * @param viewId
     * @param iconViewId
     * @param titleViewId
     * @param cls
     * @param visible
     * @param attachDetach Detach vs. Hide
     */
    private void setupPrefMenuItem(int viewId, int iconViewId, int titleViewId, final Class<? extends Fragment> cls, boolean visible, boolean attachDetach)
    {
        MenuBarItem item = MenuBarItem.findMenuItem(this, viewId, iconViewId, titleViewId, cls, attachDetach);

        if (item != null)
        {
            item.getTopLevelView().setVisibility((visible ? View.VISIBLE : View.GONE));

            _menuItems.put(viewId, item);

            // initially nothing is selected
            item._icon.setColorFilter(getResources().getColor(R.color.non_selected_menu_item));
            item._title.setTextColor(getResources().getColor(R.color.non_selected_menu_item));

            // Settings is built by createMenuItem, so the resource id tag is present.
            int resId=(Integer)findViewById( iconViewId).getTag(R.id.menu_item_icon_resource_id);
            item.setIconResurceId(resId);

            final Activity activity = this;
            item.getTopLevelView().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Leaving for SettingsActivity ends the current tab's timing and zeroes the
                    // timer, so onResume starts a fresh one on return.
                    if (_activationTime != 0)
                    {
                        UsageTracker.getSharedTracker().sendTimingWithCategory("tab", Calendar.getInstance().getTimeInMillis() - _activationTime, MoxiSharedPreferences.getInstance().getString("active_tab", null), null);
                    }
                    _activationTime = 0;
                    // Takes the same lock as MenuListener.onClick, so this launch cannot
                    // interleave with a tab switch.
                    synchronized ( _menuItems )
                    {
                        startActivity(new Intent(activity, SettingsActivity.class));
                    }
                }
            });

            // Unlike setupMenuItem, this click does not go through MenuListener, so _selectItemId
            // is neither changed nor saved.
            if (_selectItemId == viewId && visible)
            {
                item.getTopLevelView().performClick();
            }
        }
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState )
    {
        super.onPostCreate( savedInstanceState );
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
        // A configuration change can alter the screen width, so the tab count is recomputed and
        // the bar re-split; the built items themselves are kept.
        calculateMaxItems();
        displayMenuItems();
    }

    public void calculateMaxItems()
    {
        // getSize fills the reused point with the display size in pixels, and getDimension also
        // yields pixels.
        getWindowManager().getDefaultDisplay().getSize(_windowsSize);
        final int _tabWidth = (int) getResources().getDimension( R.dimen.navigation_bar_tab_width);
        // Integer division drops any partial tab. Example: 1080 px wide with a 200 px tab width
        // gives 5 slots; at 1920 px it gives 9.
        _maxItems = _windowsSize.x / _tabWidth;
    }

    /**
     * Holds a menu bar item and its associated view elements
     */
    public static class MenuBarItem implements Parcelable
    {

        /**
         * Set only for web tabs with an icon path; otherwise _iconResourceId holds the icon.
         */
        private String _iconPath;
        private int _iconResourceId;
        /**
         * Address for web tabs, null for other items.
         */
        private String _urlToOpen;

        // views
        private Context _context;
        /**
         * The item's top-level view; getView and getTopLevelView return the same object.
         */
        private View _view;
        private ImageView _icon;
        private TextView _title;
        /**
         * Fragment class the item opens, and the basis of its fragment tag.
         */
        private Class<? extends Fragment> _class;
        /**
         * True to detach the fragment when another tab is chosen, false to only hide it.
         */
        private boolean _attachDetach;
        /**
         * Copied from the view at construction, and one of the three values that survive
         * parceling.
         */
        private int _viewId; 
        private String _menuText;


        /**
         * Finds a menu item, gathers the proper view elements, and creates the menu item
         * object
         *
         * @param parentActivity
         * @param viewId
         * @param iconViewId
         * @param titleViewId
         * @param cls
         * @param attachDetach
         * @return
         */
        public static MenuBarItem findMenuItem(Activity parentActivity, int viewId, int iconViewId, int titleViewId, Class<? extends Fragment> cls, boolean attachDetach)
        {
            MenuBarItem menuItem = null;
            
            View view = parentActivity.findViewById(viewId);
            ImageView icon = (ImageView)parentActivity.findViewById(iconViewId);
            TextView title = (TextView)parentActivity.findViewById(titleViewId);
            
            // All three views must exist in the activity's hierarchy; otherwise null is returned
            // and no item is made.
            if (view != null && icon != null && title != null)
            {
                menuItem = new MenuBarItem(parentActivity, view, icon, title, cls, attachDetach);
            }
            
            return menuItem;
        }

        /**
         * Creates a menu bar item object
         * @param context
         * @param view
         * @param icon
         * @param title
         * @param cls
         * @param attachDetach vs. showHide
         */
        public MenuBarItem(Context context, View view, ImageView icon, TextView title, Class<? extends Fragment> cls, boolean attachDetach)
        {
            this._context = context;
            this._view = view;
            this._icon = icon;
            this._title = title;
            this._class = cls;
            this._attachDetach = attachDetach;
            // Id and text are captured once; a later title change is not reflected in getMenuText.
            this._viewId = view.getId();
            this._menuText = title.getText().toString();
        }

        /**
         * Returns the menu item View
         *
         * @return
         */
        public View getView()
        {
            return this._view;
        }

        /**
         * Returns the TextView for the menu item text
         *
         * @return
         */
        public TextView getTitle()
        {
            return this._title;
        }

        /**
         * Gets the viewID
         */
        public int getViewId()
        {
            return this._viewId;
        }

        /**
         * Gets the menuText
         */
        public String getMenuText()
        {
            return this._menuText;
        }

        public String getTag()
        {
            // Items with the same fragment class produce the same tag and so find and reuse the
            // same fragment; WebTab, for example, gives its class name plus "_drawer" for every
            // web tab.
            return this._class.getName() + "_drawer";
        }

        /**
         * Returns TRUE if the menu action requires attach/detach vs showHide
         *
         * @return
         */
        public boolean isAttachDetach()
        {
            return this._attachDetach;
        }

        /**
         * Returns the view to click in the action list
         *
         * @return
         */
        public View getTopLevelView()
        {
            return this._view;
        }

        /**
         * Changes the item to look selected or unselected
         */
        public void setSelected(boolean isSelected)
        {

            // Unselected items use the non_selected_menu_item color on icon and title; the
            // selected one takes the app brand color.
            if (!isSelected)
            {
                this._icon.setColorFilter(_context.getResources().getColor(R.color.non_selected_menu_item));
                this._title.setTextColor(_context.getResources().getColor(R.color.non_selected_menu_item));
            }
            else
            {
                this._icon.setColorFilter(BaseApplication.getBrandColor());
                this._title.setTextColor(BaseApplication.getBrandColor());
            }

        }

        public void setVisibility(boolean visible)
        {
            // GONE, not INVISIBLE, so a hidden item takes no room on the bar.
            this._view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public String getUrlToOpen()
        {
            return _urlToOpen;
        }

        public void setUrlToOpen( String _urlToOpen )
        {
            this._urlToOpen = _urlToOpen;
        }

        public int getIconResurceId()
        {
            return _iconResourceId;
        }

        public void setIconResurceId( int _iconResId )
        {
            this._iconResourceId = _iconResId;
        }

        public String getIconPath()
        {
            return _iconPath;
        }

        public void setIconPath( String _iconPath )
        {
            this._iconPath = _iconPath;
        }

        @Override
        public int describeContents()
        {
            // No file descriptors are written.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags )
        {
            // Only the view id, title text and icon resource id are written, and the parcel
            // constructor must read them back in this same order.
            dest.writeInt(_viewId);
            dest.writeString(_menuText);
            dest.writeInt(_iconResourceId);
        }

        public static final Parcelable.Creator<MenuBarItem> CREATOR = new Parcelable.Creator<MenuBarItem>()
        {
            @Override
            public MenuBarItem createFromParcel(Parcel in)
            {
                return new MenuBarItem(in);
            }

            @Override
            public MenuBarItem[] newArray(int size)
            {
                return new MenuBarItem[size];
            }
        };

        /**
         * A copy rebuilt from a parcel has no views, context, fragment class, icon path or URL;
         * those fields stay null.
         */
        private MenuBarItem(Parcel in)
        {
            this._viewId = in.readInt();
            this._menuText = in.readString();
            this._iconResourceId = in.readInt();
        }
        
    }

    /**
     * Listener to allow menu items to click and manage the underlying fragments
     */
    private class MenuListener implements View.OnClickListener
    {
        /**
         * View id of this listener's item, the key into _menuItems.
         */
        private int        _itemId;
        private Activity   _activity;
        private Class<? extends Fragment> _class;
        /**
         * Fragment manager tag from MenuBarItem.getTag.
         */
        private String     _tag;

        public MenuListener( int viewId, Activity activity, Class<? extends Fragment> cls, String tag)
        {
            _itemId = viewId;
            _activity = activity;
            _class = cls;
            _tag = tag;
        }

        @Override
        public void onClick(View view)
        {
            // All switching runs under the _menuItems lock shared with the settings click.
            synchronized ( _menuItems )
            {
                // Resets the activity title before the next tab shows.
                MainActivity.this.setTitle(null);
                Fragment fragment = null;

                // *****************************
                // if this menu item's fragment
                // is the already visible fragment
                // then skip switching fragments
                // *****************************
                // (disable shortcut for WebTab)
                fragment = _activity.getFragmentManager().findFragmentByTag(_tag);

                // A fragment already visible under this tag skips the switch, but WebTab always
                // reloads because every web tab shares its tag and the URL may differ.
                if ((fragment == null) || !fragment.isVisible() || (fragment instanceof WebTab))
                {
                    //get the correct menuBarItem
                    MenuBarItem menuItem = _menuItems.get( _itemId );
                    // Sets the URL on an existing web tab fragment before the others are hidden;
                    // it is set again before the fragment is attached or shown.
                    if ( fragment instanceof  WebTab)
                        ((WebTab)fragment).setUrlToShow( menuItem.getUrlToOpen() );

                    // Clears custom views and list or tab navigation that a previous tab may have
                    // put on the action bar.
                    getActionBar().setDisplayShowCustomEnabled(false);
                    getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

                    // if there is a focused view, collapse the keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
                    // The clicked view's window token identifies the window, so any open keyboard
                    // closes.
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    // Ends the timing of the tab being left, if one is running.
                    if (_activationTime != 0)
                    {
                        UsageTracker.getSharedTracker().sendTimingWithCategory("tab", Calendar.getInstance().getTimeInMillis() - _activationTime, MoxiSharedPreferences.getInstance().getString("active_tab", null), null);
                    }

                    // **********************
                    // iterate over view list
                    // **********************
                    for ( Map.Entry<Integer, MenuBarItem> next : _menuItems.entrySet() )
                    {
                        // don't deselect ourselves!
                        if ( next.getKey() != _itemId )
                        {
                            MenuBarItem item  = next.getValue();
                            // Items sharing a tag with the clicked one, such as other web tabs,
                            // look up that same fragment, so it is detached here and attached
                            // again below.
                            Fragment itemFragment = findFragment( item.getTag() );

                            // ******************************************
                            // attach/detach menu items get detached
                            // ******************************************
                            if ( item.isAttachDetach() )
                            {
                                detachFragment(itemFragment);
                            }
                            // ********************
                            // otherwise just hide
                            // ********************
                            else
                            {
                                hideFragment(itemFragment);
                            }
                        }

                    }

                    // ******************************
                    // fragment exists already/attach
                    // ******************************
                    if ( fragment != null )
                    {
                        // ******************************
                        // if its WebTab-load new content
                        // ******************************
                        if( fragment instanceof  WebTab)
                            ((WebTab)fragment).setUrlToShow( menuItem.getUrlToOpen() );

                        // Attach-detach items are reattached, which rebuilds their view; others
                        // are shown again.
                        if (menuItem.isAttachDetach())
                        {
                            attachFragment(fragment);
                        }
                        else
                        {
                                showFragment(fragment);
                        }
                    }
                    else
                    {
                        // *****************************
                        // instantiate: uses reflection!
                        // *****************************
                        fragment = Fragment.instantiate( _activity, _class.getName() );

                            // **********************************
                            // if its the "more" tab, pass it this
                            // the overlay items as arguments
                            // **********************************
                            if (fragment instanceof MoreOverlay)
                            {
                                // The More overlay receives _overlayItems, the parcelable items
                                // hidden from the bar.
                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList(MainActivity.BUNDLE_KEY_OVERLAY_ITEMS, _overlayItems );
                                fragment.setArguments( bundle );

                            }
                            // ******************************
                            // if its WebTab-load new content
                            // *****************************
                            else if( fragment instanceof  WebTab)
                                ((WebTab)fragment).setUrlToShow( menuItem.getUrlToOpen() );

                            // ****************************************************
                            // add the fragment with the tag used by the menu item
                            // ****************************************************
                            addContentFragment(fragment, false, _tag);
                    }

                    // Reports a view of the stored active tab value and starts timing the new tab.
                    UsageTracker.getSharedTracker().sendView(MoxiSharedPreferences.getInstance().getString("active_tab", null));
                    _activationTime = Calendar.getInstance().getTimeInMillis();
                }

                // set the new selected menu item
                _selectItemId = _itemId;

                // highlight the selected menu item
                setSelectedMenuItem();
            }
        }

        /**
         * Sets and deselects menu items 
         */
        private void setSelectedMenuItem()
        {
            // store this so we can restore when the application starts
            MoxiSharedPreferences.getInstance().putInt( BUNDLE_KEY_MENU_ITEM_SELECTED, _selectItemId );

            // iterate over view array
            for ( Map.Entry<Integer, MenuBarItem> next : _menuItems.entrySet() )
            {
                // Exactly one item, the one whose key equals _selectItemId, is highlighted; the id
                // was stored just before, so the next launch's setupMenuItems reselects this tab.
                next.getValue().setSelected(next.getKey() == _selectItemId);
            }
        }
    }

    @Override
    public void onShowPinEntryDialog()
    {
        // Both variants show the dialog under the tag pin_entry_dialog; this one calls newInstance
        // without arguments.
        PINEntryDialog pin = PINEntryDialog.newInstance();
        pin.show(getFragmentManager(), "pin_entry_dialog");
    }

    @Override
    public void onShowPinEntryDialog(int textMessageToDisplay)
    {
        // Passes the int along to PINEntryDialog.newInstance.
        PINEntryDialog pin = PINEntryDialog.newInstance(textMessageToDisplay);
        pin.show(getFragmentManager(), "pin_entry_dialog");
    }

    /**
     * Called when an image changes in the system
     */
    private class HeaderLogoListener implements IImageChangeListener
    {
        /**
         * Log tag made of this activity's tag followed by the listener's class name.
         */
        private final String TAG_LOGO_LISTENER = TAG + HeaderLogoListener.class.getSimpleName();

        @Override
        public String getImageId()
        {
            Log.d(TAG_LOGO_LISTENER, "getImageId");
            // The logo is keyed by the active account's getMso value, so an account must be active
            // while the listener is in use.
            return MoxiAccount.activeAccount().getMso();
        }

        @Override
        public ImageCache.ImageType getImageType()
        {
            // listen for header logo changes
            Log.d(TAG_LOGO_LISTENER, "getImageType");
            return ImageCache.ImageType.HEADER_LOGO;
        }

        @Override
        public void imageChanged()
        {
            // update the action bar logo
            Log.d(TAG_LOGO_LISTENER, "imageChanged");
            // Re-reads the cache; on success setHeaderLogoImage also removes this listener.
            setHeaderLogoImage();
        }
    }

    private void setHeaderLogoImage()
    {
        Log.d(TAG, "setHeaderLogoImage");
        // Uses _logoListener for the cache key, so it must be called only after onResume created
        // the listener.
        Bitmap bitmap = ImageCache.getInstance().getBitmap(_logoListener.getImageId(), _logoListener.getImageType());

        if (bitmap == null)
        {
            // With no cached logo the bundled header_logo is shown and the listener stays
            // registered for a later image.
            getActionBar().setLogo(R.drawable.header_logo);
        }
        else
        {
            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            getActionBar().setLogo(drawable);
            
            //we're done. Don't need to listen anymore
            if (_logoListener != null)
                ImageCache.getInstance().removeListener(_logoListener);
        }
    }
}
