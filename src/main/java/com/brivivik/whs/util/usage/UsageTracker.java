/*
 * Sends app usage hits (screen views, events, timings and exceptions) to Google Analytics through
 * one shared instance obtained from getSharedTracker. startTrackingWithID must run first: it
 * creates the Tracker, held in a static field, only when the account_usage preference is on, and
 * stamps IP anonymization plus device model and architecture dimensions on it. Every send method
 * does nothing while that tracker is null. enable and disable toggle the SDK's app-wide opt-out,
 * and disable delays the opt-out so that its own event can leave first. The shared _isOptedOut
 * flag gates that setup step and otherwise decides whether the methods write info logs.
 */
package com.brivivik.whs.util.usage;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.Tracker;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This is the class that handles the Usage Tracking for the application through the
 * IUsageTracker interface.  It utilizes the Google Analytics SDK for tracking all
 * usage events that are sent.  This class also holds the constants for the usage
 * related preferences.  It is implemented as a Singleton so you should not create
 * individual instances but instead retrieve the shared instance through the exposed
 * class methods.
 */
public class UsageTracker implements IUsageTracker {

    /* Custom Dimension Indices Constants*/
    private static final int MSO = 1;
    /**
     * Slot numbers passed to Fields.customDimension, from MSO at 1 to Architecture at 6;
     * renumbering one sends its values to a different dimension.
     */
    private static final int Network = 2;
    private static final int Status = 3;
    private static final int DrmType = 4;
    private static final int Model = 5;
    private static final int Architecture = 6;
    
    /**
     * The preference is read with a default of true, so tracking stays on until the key is stored
     * as false.
     */
    public static final String USAGE_PREF_KEY = "account_usage";
    public static final String USAGE_PREF_DEV_ID_KEY = "development_usage_tracker_id";
    
    /**
     * These wrap null text so that it reads as "(null)" in screen names and log lines.
     */
    private static final String OPEN_PARENTHESIS = "(";
    private static final String CLOSE_PARENTHESIS = ")";

	private static final String TAG = UsageTracker.class.getSimpleName();
    
    /**
     * Created lazily by getSharedTracker; the two statics below belong to the class, not to the
     * instance.
     */
    private static UsageTracker _instance = null;
    
    private static GoogleAnalytics _googleAnalytics = null;
    private static Tracker _tracker = null;
    
    /**
     * Set by disable's delayed task or by startTrackingWithID, and cleared by enable; besides
     * being pushed to setAppOptOut, it suppresses the info logs.
     */
    private boolean _isOptedOut = false;
    private String _network;
    /**
     * Kept so that enable can cancel disable's delayed opt-out before it fires.
     */
    private ScheduledFuture<?> _pendingOptOut = null;
    
    
	protected UsageTracker() {
		// Done on construction: the SDK logger shows only errors, and queued hits are dispatched
		// locally every 10 seconds.
		_googleAnalytics = GoogleAnalytics.getInstance(BaseApplication.getAppContext());
	    _googleAnalytics.getLogger().setLogLevel(Logger.LogLevel.ERROR);
	    GAServiceManager.getInstance().setLocalDispatchPeriod(10);
	}

	
	/**
     * Get the Shared Tracker Instance
     * 
     * @return IUsageTracker - The shared tracker instance
     */
    public static UsageTracker getSharedTracker() {
    	// The first call builds the instance; later calls return that same object.
    	if (_instance == null) {
    		_instance = new UsageTracker();
    	}
    	
        return _instance;
    }

    
    /* IUsageTracker Methods */
	
	@Override
	public void startTrackingWithID(String trackerID, Context context) {
        // Any earlier tracker is dropped first, so with the preference off _tracker stays null and
        // the null check below logs a failure.
        stopTracking();
        
        if (MoxiSharedPreferences.getInstance().getBoolean(USAGE_PREF_KEY, true)) {
            _tracker = _googleAnalytics.getTracker(trackerID);
        } else {
            Log.e(TAG, "Usage Tracker: Failed to start with tracker ID " + UsageTracker.getTruncatedTrackingID(trackerID)
                  + " because " + USAGE_PREF_KEY + " entitlement is not enabled");
        }
        
        if (_tracker == null) {
            Log.e(TAG, "Usage Tracker: Failed to start with tracker ID " + UsageTracker.getTruncatedTrackingID(trackerID));
        } else if (!_isOptedOut) {
        	// Ensure we anonymize the IPs sent to Google Analytics
            _tracker.set("&aip", String.valueOf(true));
            
            // Set the device model as a custom dimension
            String model = Build.MANUFACTURER + " " + Build.MODEL;
            Log.i(TAG, "DEVICE MODEL = "+model);
            _tracker.set(Fields.customDimension(Model), model);
            
            // Set the device architecture as a custom dimension
            String arch = getArchitecture();
            Log.i(TAG, "DEVICE ARCH = "+arch);
            _tracker.set(Fields.customDimension(Architecture), arch); 
            
            // Log status if we're in a tracking state
            if (MoxiSharedPreferences.getInstance().getBoolean(USAGE_PREF_KEY, true)) {
                Log.i(TAG, "Usage Tracker: Started with tracker ID " + UsageTracker.getTruncatedTrackingID(trackerID));
            } else {
                // Reached only if the preference reads false on this second read after the tracker
                // was created; the SDK opt-out is then applied.
                _isOptedOut = true;
                _googleAnalytics.setAppOptOut(_isOptedOut);
            }
        }
	}

	@Override
	public void stopTracking() {
        if (_tracker != null) {
            // Afterwards every send method's null check drops hits; the opt-out state is left as
            // it was.
            _tracker = null;
        }
	}

	@Override
	public void updateMSO(String mso) {
        if (_tracker != null) {
            // Without a tracker the MSO is only logged and not kept, whereas updateNetwork also
            // stores its value in _network.
            _tracker.set(Fields.customDimension(MSO), mso);
        }
        
        if (!_isOptedOut) {
            Log.i(TAG, "Usage Tracker: MSO updated to " + mso);
        }
	}

	@Override
	public void updateNetwork(String network) {
        if (_tracker != null) {
            _tracker.set(Fields.customDimension(Network), network);
        }
        
        _network = network;
        
        if (!_isOptedOut) {
            Log.i(TAG, "Usage Tracker: Network updated to " + network);
        }
	}

	@Override
	public void enable() {
        // Remove the opt-out first so the enable event can be sent
        if (_pendingOptOut != null) {
            // Passing false lets a task that is already running finish rather than interrupting
            // it.
            _pendingOptOut.cancel(false);
            _pendingOptOut = null;
        }
        _isOptedOut = false;
        _googleAnalytics.setAppOptOut(_isOptedOut);
        Log.i(TAG, "Usage Tracker: Enabled");

        // Sent after the opt-out is cleared, because the SDK would discard it while opted out.
        sendEventWithCategory("usage.tracking", "enable", null, null);
	}

	@Override
	public void disable() {
        // Sent while still opted in; dispatchLocalHits then pushes it out before the delayed
        // opt-out takes effect.
        sendEventWithCategory("usage.tracking", "disable", null, null);

        // Force the dispatch of pending hits, then opt out after 500ms
        GAServiceManager.getInstance().dispatchLocalHits();
        ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _isOptedOut = true;
                _googleAnalytics.setAppOptOut(_isOptedOut);
                Log.i(TAG, "Usage Tracker: Disabled");
            }
        };
        
        // The 500 ms delay gives the dispatch time to deliver the disable event. shutdown() still
        // lets this already scheduled task run by default, and the worker thread ends once the
        // task is done.
        _pendingOptOut = worker.schedule(task, 500, TimeUnit.MILLISECONDS);
        worker.shutdown();
	}

	@Override
	public void sendView(String screen) {
        // A null screen is sent as the text "(null)", because string concatenation turns null into
        // that word.
        if (_tracker != null) {
            // Always set a screen name, even when none is given
            _tracker.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, screen != null ? screen : OPEN_PARENTHESIS + screen + CLOSE_PARENTHESIS).build());

        	if (!_isOptedOut) {
				Log.i(TAG, "Usage Tracker: Sent view " + screen);
			}
		}
	}

	
	@Override
	public void sendEventWithCategory(String category, String action, String label, Long value) {
		// A null value is logged as 0; the hit itself gets the value as given.
		if (_tracker != null) {
			_tracker.send(MapBuilder.createEvent(category, action, label, value).build());

			if (!_isOptedOut) {
				Log.i(TAG, String.format("Usage Tracker: Sent event with category: %s, action: %s"
				                         + ", label: %s, value: %d",
				                         category, action, analizeText(label), value != null ? value.longValue() : 0));
			}
		}
	}
	
	@Override
	public void sendEventWithCategory(String category, String action, String label, Long value, String status,
    								  String drmType) {
        if (_tracker != null) {
            MapBuilder builder = MapBuilder.createEvent(category, action, label, value);

            // Status and DRM type go into dimensions 3 and 4 of this hit only, each added only
            // when non-null. MSO and network, by contrast, are set on the tracker and repeat on
            // every later hit.
            if (status != null) {
                builder.set(Fields.customDimension(Status), status);
            }
            
            if (drmType != null) {
                builder.set(Fields.customDimension(DrmType), drmType);
            }

            _tracker.send(builder.build());

            if (!_isOptedOut) {
                Log.i(TAG, String.format("Usage Tracker: Sent event with category: %s, action: %s"
                                         + ", label: %s, value: %d, status: %s",
                                         category, action, analizeText(label), value != null ? value.longValue() : 0, status, drmType));
            }
        }
    }
	
	@Override
	public void sendTimingWithCategory(String category, long interval, String name, String label) {
		if (_tracker != null) {
			// The interval is passed through unchanged, so its unit is whatever the caller uses.
			_tracker.send(MapBuilder.createTiming(category, interval, name, label).build());

			if (!_isOptedOut) {
				Log.i(TAG, String.format("Usage Tracker: Sent timing with category: %s, value: %d,"
				                         + " name: %s, label: %s",
				                         category, interval, name, analizeText(label)));
			}
        }
	}

    @Override
    public void sendException(boolean isFatal, String description) {
        if (_tracker != null) {
            _tracker.send(MapBuilder.createException(description, isFatal).build());

            if (!_isOptedOut) {
                Log.i(TAG, String.format("Usage Tracker: Sent " + (isFatal ? "fatal" : "nonfatal") 
                                         + " exception with description: %s", description));
            }
        }
    }

	@Override
	public void sendException(boolean isFatal, Throwable exception) {
		if (_tracker != null) {
			// The description is built by the SDK parser from the current thread's name and the
			// throwable; the log line then names only the throwable's class.
			StandardExceptionParser parser = new StandardExceptionParser(BaseApplication.getAppContext(), null);

	        _tracker.send(MapBuilder.createException(parser.getDescription(Thread.currentThread().getName(),
	                      exception), isFatal).build());

	        if (!_isOptedOut) {
	            Log.i(TAG, String.format("Usage Tracker: Sent " + (isFatal ? "fatal" : "nonfatal")
	                                     + " exception with name: %s", exception.getClass().getSimpleName()));
	        }
		}
	}

	/**
	 * Masks the first run of five consecutive digits so that IDs can be logged; for example,
	 * "UA-12345678-1" becomes "UA-XXXXX678-1". A null ID gives null, and an ID with no such run
	 * comes back unchanged.
	 */
	public static String getTruncatedTrackingID(String id) {
        String truncatedTrackingID = null;

        if (id != null) {
            String replacementStr = "XXXXX";
            String regex = "[0-9]{5}";
            truncatedTrackingID = new String(id).replaceFirst(regex, replacementStr);
        }

        return truncatedTrackingID;
    }
	
	private String analizeText(String txt) {
		// A null label becomes "(null)" for the log line; any other text is returned as is.
		return (txt == null? OPEN_PARENTHESIS+txt+CLOSE_PARENTHESIS : txt);
	}
	
	/**
	 * Determines the device architecture.
	 */
    private String getArchitecture() {
        // Use the system property to determine if architecture is 32/64-bit
        String archName = System.getProperty("os.arch");
        String arch;
        
        // Any os.arch containing "64", such as "aarch64" or "x86_64", counts as 64-bit; a missing
        // property falls back to 32-bit.
        if (archName != null && archName.contains("64")) {
            arch = "64-bit";
        } else {
            arch = "32-bit";
        }

        return arch;
    }
	
}
