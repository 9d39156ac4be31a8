/*
 * Sets up the app process: it builds a wrapped Resources object, loads shared preferences, starts
 * usage tracking with either a development or a release tracker ID, and creates the app-wide
 * manager singletons. A static application context backs the static local-broadcast helpers, so
 * onCreate must set it before any of them run. A local receiver re-applies tracking settings
 * whenever a broadcast named after a tracking preference key arrives. Activities report through
 * ForegroundCheck and BackgroundCheck, which share a static counter and broadcast
 * "enter.foreground" or "enter.background" when the app as a whole changes state.
 */
package com.brivivik.whs.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.vod.IVODManager;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.player.IStreamingServiceManager;
import com.brivivik.whs.util.player.StreamingServiceManager;
import com.brivivik.whs.util.preferences.ClosedCaption;
import com.brivivik.whs.util.usage.UsageTracker;

import java.util.concurrent.atomic.AtomicInteger;

public class BaseApplication extends Application implements IBaseApplication {

    private static final String TAG = BaseApplication.class.getSimpleName();
    /**
     * Set in onCreate and replaceable through setAppContext. The notification helpers and
     * getBrandColor read it, so they work only after onCreate has run.
     */
    private static Context _context; // The singleton Application context

    /**
     * -1 means no activity has checked in yet, or a configuration change has reset the count. From
     * 0 upward it counts activities that have called ForegroundCheck but not yet BackgroundCheck.
     */
    private static AtomicInteger s_activeCount = new AtomicInteger(-1);

    public IMoxiAccount _activeAccount = null;
    public IMoxiAccount _pendingAccount = null;
    public IMoxiAccount _dummyAccount;
    public IStreamingServiceManager _streamingManager = null;
    public ISQLiteManager _sqliteManager;
    public IDVRManager _dvr;
    public IVODManager _vodManager = null;
    private BroadcastReceiver _usagePrefReceiver;

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        // Clears the cached resources under the same lock that getResources uses, so the next
        // getResources call builds a fresh MoxiResources.
        synchronized (this) {
            _moxiResources = null;
        }

        super.onCreate();
        // Must come before the receiver registration below, because registerNotificationReceiver
        // builds its LocalBroadcastManager from getAppContext().
        _context = getApplicationContext();

        setupPreferences(_context);

        // The development tracker is used only when development features are shown and a non-empty
        // development ID is stored. Otherwise the release ID from resources is used.
        if(MoxiSharedPreferences.getInstance().showDevelopmentFeatures() &&
           MoxiSharedPreferences.getInstance().getString("development_usage_tracker_id", null).length() > 0) {
            startDevelopmentUsageTracking();
        } else {
            UsageTracker.getSharedTracker().startTrackingWithID(getString(R.string.usage_tracker_id), this);
        }
        // Network type is always reported as "other" at start-up.
        UsageTracker.getSharedTracker().updateNetwork("other");


        _usagePrefReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BaseApplication.this.heedUsageTrackingChange(context, intent);
            }
        };

        // Each action is a preference key, so a broadcast whose action equals a changed key
        // reaches heedUsageTrackingChange.
        IntentFilter intent = new IntentFilter("account_usage");
        intent.addAction("development_usage_tracker_id");
        BaseApplication.registerNotificationReceiver(_usagePrefReceiver, intent);

        // Runs last, after preferences and usage tracking are set up.
        setupSingletons();
    }

    /**
     * A stored ID that is null or empty falls back to the development ID in resources. If that is
     * empty too, tracking is stopped rather than started with no ID.
     */
    private void startDevelopmentUsageTracking() {
        String trackerID = MoxiSharedPreferences.getInstance().getString("development_usage_tracker_id", null);
        if(trackerID == null || trackerID.length() == 0) {
            trackerID = getString(R.string.development_usage_tracker_id);
        }

        if(trackerID.length() > 0) {
            UsageTracker.getSharedTracker().startTrackingWithID(trackerID, this);
        } else{
            UsageTracker.getSharedTracker().stopTracking();
        }
    }

    /**
     * "account_usage" toggles the tracker on or off and counts as on when the preference is unset.
     * A tracker-ID change is acted on only while development features are shown; it then switches
     * between the development and release IDs, using the same test as onCreate.
     */
    private void heedUsageTrackingChange(Context context, Intent intent) {
        String key = intent.getAction();

        if(key.contentEquals("account_usage")) {
            Log.i(TAG, "onReceive: " + intent.getAction());
            if(MoxiSharedPreferences.getInstance().getBoolean("account_usage", true)) {
                UsageTracker.getSharedTracker().enable();
            } else {
                UsageTracker.getSharedTracker().disable();
            }
        } else if(key.contentEquals("development_usage_tracker_id") &&
                  MoxiSharedPreferences.getInstance().showDevelopmentFeatures()) {
            Log.i(TAG, "onReceive: " + intent.getAction());
            if(MoxiSharedPreferences.getInstance().getString("development_usage_tracker_id", null).length() > 0) {
                startDevelopmentUsageTracking();
            } else {
                UsageTracker.getSharedTracker().startTrackingWithID(getString(R.string.usage_tracker_id), this);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "onLowMemory - The device has low memory");
    }

    /**
     * volatile is needed for the double-checked locking in getResources: it makes other threads
     * see a fully built object, not a half-initialised one.
     */
    private volatile MoxiResources _moxiResources;

    /**
     * Builds the wrapper lazily, once. The outer null check skips the lock after creation, and the
     * inner check stops two racing threads from both building one. The wrapper is built from the
     * base Resources' assets, display metrics and configuration, plus the package name.
     */
    @Override
    public Resources getResources() {

        if (_moxiResources == null) {
            synchronized (this) {
                if (_moxiResources == null) {
                    Resources res = super.getResources();

                    _moxiResources = new MoxiResources(res.getAssets(),
                            res.getDisplayMetrics(), res.getConfiguration(),
                            this.getPackageName());

                }
            }

        }

        return _moxiResources;
    }

    public static Context getAppContext() {
        return _context;

    }

    public static void setAppContext(Context context) {
        _context = context;
    }

    /**
     * A null context falls back to the application itself. The cast holds because getResources
     * always returns the MoxiResources instance.
     */
    public void setupPreferences(Context context) {

        MoxiSharedPreferences.setupInstance(PreferenceManager
                .getDefaultSharedPreferences((context == null ? this : context)),
                (MoxiResources)getResources(),
                getPackageName(), getPackageManager());

    }

    /**
     * Trace: the first call finds -1 and steps the counter to 0 and then 1 with no broadcast, so
     * launch is not reported as entering the foreground. A call that finds 0, meaning every
     * activity had gone to the background, broadcasts "enter.foreground" and then steps to 1. Any
     * higher value is just incremented.
     */
    public static void ForegroundCheck() {

        int activeCount = s_activeCount.get();
        if (activeCount == -1) {
            s_activeCount.incrementAndGet();

        } else if (activeCount == 0) {
            sendNotification(new Intent("enter.foreground"));
        }

        s_activeCount.incrementAndGet();

    }

    /**
     * When the count drops to 0 during a configuration change, it is reset to -1 so the recreated
     * activity's ForegroundCheck sends nothing. Example with one activity being rotated: 1 goes to
     * 0 and then -1, and recreation goes from -1 to 0 and then 1, with no broadcasts. Otherwise
     * reaching 0 broadcasts "enter.background".
     */
    public static void BackgroundCheck(boolean inChangingConfig) {
        s_activeCount.decrementAndGet();

        if (s_activeCount.get() == 0) {
            if (inChangingConfig) {
                s_activeCount.set(-1);
            } else {
                sendNotification(new Intent("enter.background"));
            }
        }

    }

    private void setupSingletons() {
        Log.d(TAG, "setupSingletons");
        _sqliteManager = SQLiteManagerFactory.createMoxiSQLiteManager();
        _dummyAccount = new MoxiAccount();
        _dvr = DVRManager.getInstance();
        _streamingManager = StreamingServiceManager.getInstance();
        // Streaming services are initialised with the application context, so they are not tied to
        // any activity.
        _streamingManager.initializeStreamingServices(getApplicationContext());

        //make sure the closed caption singleton is instantiated
        ClosedCaption.getInstance();

        _vodManager = VODManager.getInstance();
    }

    /** Helpers for working with local notifications **/
    public static boolean sendNotification(Intent notification) {
        // Delivery is asynchronous; the return value reports whether any registered receiver
        // matched the intent.
        Log.i(TAG, "Sending notification: " + notification.getAction());
        return LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(notification);
    }

    public static void sendNotificationSync(Intent notification) {
        // Runs matching receivers on the calling thread before returning.
        Log.i(TAG, "Sending notification (sync): " + notification.getAction());
        LocalBroadcastManager.getInstance(getAppContext()).sendBroadcastSync(notification);
    }

    public static void registerNotificationReceiver(BroadcastReceiver receiver,
            IntentFilter filter) {
        LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(receiver, filter);
    }

    public static void unregisterNotificationReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(receiver);
    }

    /**
     * This flag and the two below read false when the preference is absent.
     */
    public static Boolean pairingSupported() {
        return MoxiSharedPreferences.getInstance().getBoolean(
                "auth_supports_pairing", false);
    }

    public static Boolean webLoginSupported() {
        return MoxiSharedPreferences.getInstance().getBoolean(
                "auth_web_login", false);
    }

    public static Boolean isMobileCustom() {
        return MoxiSharedPreferences.getInstance().getBoolean(
                "mobile_is_custom", false);
    }

    /**
     * The portal value goes through Color.parseColor, so a form such as "#FF8800" is accepted. An
     * empty, missing or unparseable value falls back to the bundled highlight color.
     */
    public static int getBrandColor() {
        String dynBrandColor = MoxiSharedPreferences.getInstance().getString(
                "mobile_brand_color", null);
        if (dynBrandColor != null && dynBrandColor.length() > 0) {
            try {
                return Color.parseColor(dynBrandColor);
            } catch (Exception e) {
                Log.e(TAG, "failed to parse brand color from portal: "
                        + dynBrandColor);
            }
        }
        return _context.getResources()
                .getColor(R.color.standard_highlight_color);
    }

    public static int getBrandDarkerColor() {
        return darkerColor(getBrandColor());
    }

    /**
     * Halves each channel and truncates, e.g. (200, 101, 50) becomes (100, 50, 25). Color.rgb
     * returns an opaque color, so any alpha in c is dropped.
     */
    private static int darkerColor(int c) {
        int r = Color.red(c);
        int b = Color.blue(c);
        int g = Color.green(c);

        return Color.rgb((int) (r * .5), (int) (g * .5), (int) (b * .5));
    }

}
