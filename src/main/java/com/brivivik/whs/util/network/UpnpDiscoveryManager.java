/*
 * Discovers UPnP devices over SSDP. It reads a host:port setting, opens sockets, sends M-SEARCH
 * requests on a fixed cycle, and listens for NOTIFY announcements and search replies. A private
 * looper thread runs the start and stop steps, the timed expiry checks and every read or change of
 * the device list. The socket threads only parse packets and post work to that looper. Delegate
 * callbacks are posted to the main looper. startSearch sets the started flag, and nothing is
 * listed until it runs. Background and foreground broadcasts, Wi-Fi reachability changes and
 * stopSearch then shut the network threads down or restart them.
 */
package com.brivivik.whs.util.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Default UPnP (SSDP) discovery manager
 * <p/>
 */
public class UpnpDiscoveryManager implements IUpnpDiscoveryManager {
    private static final String TAG = UpnpDiscoveryManager.class.getSimpleName();

    /* Time to pause thread for checking for cancel command */
    public static final int UPNP_THREAD_CANCEL_POLLING_PERIOD_MS   = 1000;

    /* Time to wait after failure to start thread */
    public static final int UPNP_THREAD_START_RETRY_PERIOD_MS = 10000;

    /* Default period between MsearchBroadcasts in milliseconds. Defaulting to 2 minutes */
    public static final int UPNP_MSEARCH_PERIOD_DEFAULT_MS          = 120 * 1000;

    /* Time to a search request to be sent */
    public static final int UPNP_MSEARCH_TIME_BETWEEN_MSG_MS       = 50;

    /* number of m-search messages to send for each poll */
    public static final int UPNP_MSEARCH_NUM_MSG_PER_POLL           = 2;

    /* Default TTL on MSearch Multicasts */
    public static final int UPNP_MSEARCH_TTL                        = 2;

    /* Default Max wait time for search response */
    public static final int UPNP_SEARCH_MX_S                        = 2;


    /* Max buffer length for broadcast messages */
    public static final int UPNP_MSEARCH_BROADCAST_BUFFER_BYTES     = 300;

    /* Buffer length for receiving messages */
    public static final int UPNP_RECEIVE_BUFFER_BYTES               = 1024;

    /* SSDP host and port for discovery messages, from the setting upnp_discovery_address (host:port),
       read when the search starts. A unicast address joins no group and binds no fixed port. */
    private String _ssdpHost;
    private int _ssdpPort;


    /**
     * Set by handleChangeToBackground and cleared by handleChangeToForeground and stopSearch.
     * While true, startThreads opens no sockets.
     */
    private boolean _background;
    /**
     * Wi-Fi address seen by the last startThreads call. A different or null address clears the
     * device list.
     */
    private String _networkID;
    /**
     * Created and registered once; the null check stops repeated startSearch calls from
     * registering a second receiver.
     */
    private BroadcastReceiver _receiver;

    private static UpnpDiscoveryManager s_sharedSingleton = null;

    /**
     * @return the shared discovery manager instance
     */
    public static UpnpDiscoveryManager getSharedSingleton() {
        // The first call creates the instance and later calls return the same one.
        if (s_sharedSingleton == null) {
            s_sharedSingleton = new UpnpDiscoveryManager();
        }

        return s_sharedSingleton;
    }

    /**
     * Using getSharedSingleton to get UpnpDiscoveryManager for singleton implementation.
     */
    private UpnpDiscoveryManager() {
        // Field initializers run before this body, so this list replaces the one created at the
        // field declaration.
        _devices = new ArrayList<UpnpDevice>(5);
        _reachability = Reachability.getInstance();
        _searchPeriodMS = UPNP_MSEARCH_PERIOD_DEFAULT_MS;
        // Bound to the main looper, so every delegate callback posted through it runs on the main
        // thread.
        _handler = new Handler(BaseApplication.getAppContext().getMainLooper());
    }

    /**
     * isNetworkConnected will returns whether compatible network is connected
     *
     * @return  true if network is connected
     */
    public boolean isNetworkConnected() {
        // Accepts any network type that is connected or still connecting, unlike isConnected,
        // which needs a fully connected Wi-Fi network.
        ConnectivityManager cm = (ConnectivityManager) BaseApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }

    /**
     * fetchNetowrkIDInfo will get local IP address as networkID
     *
     * @return  IP address of host
     */
    private String fetchNetowrkIDInfo() {
        // Returns the Wi-Fi IPv4 address as dotted text, or null when it can't be turned into an
        // address.
        WifiManager wifiMgr = (WifiManager) BaseApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();

        String wifiHostIP = null;

        // WifiInfo reports the address with the first octet in the low byte. Reversing on
        // little-endian hosts puts the first octet in the high byte, which toByteArray emits
        // first.
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ip = Integer.reverseBytes(ip);
        }

        byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();

        try {
            wifiHostIP = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException e) {
            Log.e("WIFIIP", "Unable to get host address.");
            wifiHostIP = null;
        }

        return wifiHostIP;
    }

    /**
     * isConnected will check whether the active network is a connected Wi-Fi network
     *
     * @return whether Wi-Fi is connected
     */
    public boolean isConnected() {
        // The result feeds _wifiLocalConnected, which gates whether startThreads opens any
        // sockets.
        ConnectivityManager connectionManager = (ConnectivityManager) BaseApplication.getAppContext().
                getSystemService(BaseApplication.getAppContext().CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            Log.d(TAG, "isConnected " + networkInfo.getType() + ", " + networkInfo.isConnected());
        } else {
            Log.d(TAG, "isConnected networkInfo is null");
        }

        return networkInfo != null &&
               networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
               networkInfo.isConnected();
    }


    ////////////////////////////////////////////////////////////////////////////
    // Search
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Looper thread that runs the discovery work in order
     */
    private static class UpnpMessageQueueThread extends Thread {
        /**
         * Holds runnables submitted before the looper and handler exist on the new thread.
         */
        private ConcurrentLinkedQueue<Runnable> _queue = new ConcurrentLinkedQueue<Runnable>();
        /**
         * Volatile because the handler is created on this thread but read from callers on other
         * threads.
         */
        private volatile Handler _handler;

        public UpnpMessageQueueThread(Runnable initialRunnable) {
            _queue.add(initialRunnable);
        }

        /**
         * Synchronized with the drain in run. A runnable therefore either joins the queue before
         * the drain or is posted after the handler exists, and it can't be left in the queue
         * unrun.
         */
        public synchronized void postRunnable(Runnable runnable) {
            if (_handler != null) {
                _handler.post(runnable);
            } else {
                _queue.add(runnable);
            }
        }

        @Override
        public void run() {
            try {
                // Must precede the no-argument Handler constructor, which binds to the calling
                // thread's looper.
                Looper.prepare();
                synchronized (this) {
                    _handler = new Handler();

                    Runnable runnable;
                    // Drains the early runnables in arrival order, so they run before anything
                    // posted after the handler was set.
                    while ((runnable = _queue.poll()) != null) {
                        _handler.post(runnable);
                    }
                }


                // Blocks here running posted runnables one at a time, which is what keeps
                // discovery state changes in order.
                Looper.loop();
            } catch (Throwable t) {
                Log.e(TAG, "UpnpMessageQueueThread", t);
            }
        }
    }

    /**
     * The first call creates the queue thread with this runnable as its first task. Later calls
     * post it behind any pending work.
     */
    public void startSearch() {
        Log.d(TAG, "UpnpDiscoveryManager:startSearch");
        startUpnpMessageQueueThread(new Runnable() {
            public void run() {
                Log.d(TAG, "upnp startSearch");
                _started = true;
                startThreads();
            }
        });


        // The receiver is registered on the calling thread. Its callbacks go back through the
        // queue thread.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("enter.background");
        intentFilter.addAction("enter.foreground");
        if (_receiver == null) {
            _receiver = new UpnpDiscoveryReceiver();
            BaseApplication.registerNotificationReceiver(_receiver, intentFilter);
        }

        Log.d(TAG, "UpnpDiscoveryManager:startSearch completed");
    }

    /**
     * Runs on the queue thread. It opens the notify listener, then the search threads, and
     * schedules a retry if either fails to start.
     */
    private void startThreads(){
        boolean threadsStarted = true;
        Log.i(TAG, "UpnpDiscoveryManager: starting search");


        String networkID = fetchNetowrkIDInfo();
        _wifiLocalConnected = isConnected();

        // A null address never equals the stored one, so the list is cleared on every call while
        // Wi-Fi has no address.
        if (networkID == null || !networkID.equals(_networkID)) {
            Log.d(TAG, String.format("%s: New network found (%s), clearing all devices", "startThreads", networkID));
            _networkID = networkID;
            clearDevices();
        }

        Log.d(TAG, "startThreads _wifiLocalConnected=" + _wifiLocalConnected);
        // When any gate blocks, threadsStarted stays true and no retry is scheduled. A later
        // foreground or reachability event calls this again.
        if (!_started || _background || !_wifiLocalConnected) {
            Log.d(TAG, "UpnpDiscoveryManager: search not broadcast: started: " + _started + " background: " + _background + " wifi: " + _wifiLocalConnected);
        } else {
            String[] address = MoxiSharedPreferences.getInstance().getString("upnp_discovery_address", null).split(":");
            _ssdpHost = address[0];
            _ssdpPort = Integer.parseInt(address[1]);
            // The search threads start only if the notify socket opened, so a failure here skips
            // them and leads to a retry.
            threadsStarted = startNotifyListener();
            if (threadsStarted) {
                threadsStarted =  startSearchBroadcast();
            }
        }

        if (!threadsStarted) {
            Log.e(TAG, "UpnpDiscoveryManager: start search error");

            // Cancelling any earlier timer keeps a single retry pending.
            if (_startThreadsTimer != null) {
                _startThreadsTimer.cancel();
                _startThreadsTimer = null;
            }

            // The retry hands startThreads to the queue thread after 10 seconds.
            _startThreadsTimer = new Timer();
            _startThreadsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    startUpnpMessageQueueThread(new Runnable() {
                        public void run() {
                            startThreads();
                        }
                    });
                }
            }, UPNP_THREAD_START_RETRY_PERIOD_MS);
        } else {
            Log.d(TAG, "UpnpDiscoveryManager: search started");
        }

    }

    /**
     * Posts one deviceRemoved callback per device and then empties the list. Each callback holds
     * its own device reference, so clearing the list doesn't affect them.
     */
    private void clearDevices() {
        // With no delegate the devices are dropped silently.
        if (_delegate != null) {
            for (final UpnpDevice device : _devices) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "upnp clearDevices removing device");
                        _delegate.deviceRemoved(device);
                    }
                });
            }
        }

        _devices.clear();
    }

    /**
     * All three threads are cancelled before any join. The listener cancels close their sockets,
     * so each blocked receive ends at once instead of waiting out the join.
     */
    private void shutdownThreads(boolean shouldClearDevicesWhenFinished) {
        Log.d(TAG, "UpnpDiscoveryManager: stopping search");


        if (_notifyListenerThread != null) {
            _notifyListenerThread.cancel();
        }

        if (_searchResponseListenerThread != null) {
            _searchResponseListenerThread.cancel();
        }

        // This cancel only sets a flag. The broadcast thread stops when its shared socket, closed
        // by the response listener's cancel, fails on send, or when its sleep loop next checks the
        // flag, at most about one second later.
        if (_searchBroadcastThread != null) {
            _searchBroadcastThread.cancel();
        }

        try {
            if (_notifyListenerThread != null) {
                Log.d(TAG, "shutdownThreads notifyListenerThread");
                _notifyListenerThread.join();
                _notifyListenerThread = null;
            }

            if (_searchResponseListenerThread != null) {
                Log.d(TAG, "shutdownThreads searchResponseThread");
                _searchResponseListenerThread.join();
                _searchResponseListenerThread = null;
            }

            if (_searchBroadcastThread != null) {
                Log.d(TAG, "shutdownThreads searchBroadcastThread");
                _searchBroadcastThread.join();
                _searchBroadcastThread = null;
            }


        } catch (Exception e) {
            Log.e(TAG, "shutdownThreads ", e);
        }

        // Only a reachability loss passes true. Backgrounding and stopSearch keep the list.
        if (shouldClearDevicesWhenFinished) {
            clearDevices();
        }
        Log.d(TAG, "UpnpDiscoveryManager: search stopped");
    }

    public void stopSearch() {
        Log.d(TAG, "UpnpDiscoveryManager:stopSearch");
        // Does nothing until some earlier call has created the queue thread.
        if (_upnpMessageQueueThread != null) {
            startUpnpMessageQueueThread(new Runnable() {
                public void run() {
                    Log.d(TAG, "upnp stopSearch");
                    // With _started false, add, update, remove and expiry handling ignore incoming
                    // messages, although the current list is kept.
                    _started = false;
                    // Resetting _background stops a stale background flag from blocking the next
                    // startSearch.
                    _background = false;
                    shutdownThreads(false);

                    Log.d(TAG, "UpnpDiscoveryManager:stopSearch completed");
                }
            });
        }
    }

    /**
     * Wi-Fi up restarts the threads through startThreads, which checks again. Wi-Fi down shuts
     * them down and clears the devices.
     */
    void heedReachabilityUpdate() {
        startUpnpMessageQueueThread(new Runnable() {
            public void run() {
                _wifiLocalConnected = isConnected();
                Log.d(TAG, "heedReachabilityUpdate " + _wifiLocalConnected);
                if (_wifiLocalConnected) {
                    startThreads();
                } else {
                    shutdownThreads(true);
                }
            }
        });
    }

    /* Private data members for this class */
    private boolean _started;
    boolean _wifiLocalConnected = false;
    /**
     * A null thread field means not running. shutdownThreads sets these to null only after join
     * returns.
     */
    private SearchBroadcastThread _searchBroadcastThread = null;
    private SearchResponseListenerThread _searchResponseListenerThread = null;
    private NotifyListenerThread _notifyListenerThread = null;
    private UpnpMessageQueueThread _upnpMessageQueueThread = null;


    /* Search manager variables */
    private MulticastSocket _discoverSocket = null;
    /**
     * Opened in startNotifyListener on the queue thread and closed and set to null by
     * NotifyListenerThread when it exits.
     */
    private MulticastSocket _notifyListenerSocket = null;
    private Timer _startThreadsTimer = null;

    ////////////////////////////////////////////////////////////////////////////
    // Device management and delegate
    ////////////////////////////////////////////////////////////////////////////

    private ArrayList<UpnpDevice> _devices = new ArrayList<UpnpDevice>();
    private IReachability _reachability;
    private IUpnpDiscoveryDelegate _delegate;
    /**
     * Set only by the constructor. It is the wait between M-SEARCH bursts.
     */
    private int _searchPeriodMS;
    private Handler _handler;


    public IReachability getReachability() {
        return _reachability;
    }

    public IUpnpDiscoveryDelegate getDelegate() {
        return _delegate;
    }

    /**
     * A new delegate is sent deviceAdded for every device already known, so it sees the current
     * list. Setting the same delegate again does nothing.
     */
    public void setDelegate(final IUpnpDiscoveryDelegate delegate) {
        startUpnpMessageQueueThread(new Runnable() {
            public void run() {
                Log.d(TAG, "upnp setDelegate " + delegate);
                if (_delegate != delegate) {
                    _delegate = delegate;
                    if (_delegate != null) {
                        for (final UpnpDevice device : _devices) {
                            _handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "upnp setDelegate deviceAdded" + device.getUuid());
                                    // Reads the _delegate field when the callback runs on the main
                                    // thread, not the one that was set when the callback was
                                    // posted.
                                    _delegate.deviceAdded(device);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Clears the background flag on the queue thread before restarting, so startThreads sees it
     * cleared.
     */
    public void handleChangeToForeground() {
        Log.d(TAG, "UpnpDiscoveryManager:handleChangeToForeground");
        startUpnpMessageQueueThread(new Runnable() {
            public void run() {
                _background = false;
                startThreads();

                Log.d(TAG, "UpnpDiscoveryManager:handleChangeToForeground completed");
            }
        });
    }

    /**
     * Keeps the device list, so returning to the foreground resumes with the known devices.
     */
    public void handleChangeToBackground() {
        Log.d(TAG, "UpnpDiscoveryManager:handleChangeToBackground");
        startUpnpMessageQueueThread(new Runnable() {
            public void run() {
                _background = true;
                shutdownThreads(false);

                Log.d(TAG, "UpnpDiscoveryManager:handleChangeToBackground completed");
            }
        });
    }

    /**
     * Returns true with no change when the listener is already running. It returns false only when
     * opening or configuring the socket throws.
     */
    private boolean startNotifyListener() {
        boolean success = true;

        Log.d(TAG, "startNotifyListener _notifyListenerThread=" + _notifyListenerThread + " _notifyListenerSocket=" + _notifyListenerSocket);
        // Start only if it's not already running
        if (_notifyListenerThread == null) {

            try {
                InetAddress group;
                group = InetAddress.getByName(_ssdpHost);
                // A multicast host binds the SSDP port and joins the group. Any other host binds
                // an ephemeral port (0) and joins nothing.
                _notifyListenerSocket = new MulticastSocket(group.isMulticastAddress() ? _ssdpPort : 0);
                if (group.isMulticastAddress()) {
                    _notifyListenerSocket.joinGroup(group);
                }

                // Use a timeout so that it wakes up to check for cancellation
                _notifyListenerSocket.setSoTimeout(UPNP_THREAD_CANCEL_POLLING_PERIOD_MS);

            } catch (IOException e) {
                // A partly set up socket is closed so the next retry starts with a fresh one.
                if (_notifyListenerSocket != null) {
                    _notifyListenerSocket.close();
                    _notifyListenerSocket = null;
                }
                success = false;
            }

            if (success) {
                _notifyListenerThread = new NotifyListenerThread();
                _notifyListenerThread.start();

            }

        }
        return success;
    }

    /**
     * Returns true in every case, so only startNotifyListener can trigger the retry in
     * startThreads.
     */
    public boolean startSearchBroadcast() {
        boolean success = true;

        // Start only if it's not already running
        if (_searchResponseListenerThread == null && _searchBroadcastThread == null && success) {

            //Search Thread will broadcast Search, then wait and poll for duration of broadcast frequency
            _searchBroadcastThread = new SearchBroadcastThread();
            // The discover socket is created inside this thread, so the response listener may
            // start first. It sleeps in one-second steps until the socket exists.
            _searchBroadcastThread.start();

            _searchResponseListenerThread = new SearchResponseListenerThread();
            _searchResponseListenerThread.start();
        }

        return success;
    }


    /**
     * Runs on the queue thread. Messages without a USN uuid are ignored, and a uuid already listed
     * is left unchanged here.
     */
    private void addDevice(final String message) {
        if (!_started) {
            return;
        }

        String uuid = getUUID(message);
        if (uuid != null) {
            UpnpDevice existingDevice = findDevice(uuid);
            if (existingDevice == null) {
                final UpnpDevice device = new UpnpDevice(uuid);
                // Parsed before the device is added, so the delegate never sees a device without
                // its Location and cache data.
                getUpnpDeviceInfo(device, message);
                _devices.add(device);

                if (_delegate != null) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "upnp addDevice deviceAdded " + device.getUuid());
                            _delegate.deviceAdded(device);
                        }
                    });
                }
            }
        }
    }

    /**
     * The delegate hears deviceUpdated only when getUpnpDeviceInfo reports a changed Location. A
     * plain Cache-Control refresh still resets the expiry clock, but silently.
     */
    private void updateDevice(String message) {
        if (!_started) {
            return;
        }

        String uuid = getUUID(message);
        if (uuid != null) {
            final UpnpDevice existingDevice = findDevice(uuid);
            if (existingDevice != null) {
                if (getUpnpDeviceInfo(existingDevice, message)) {
                    if (_delegate != null) {
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                _delegate.deviceUpdated(existingDevice);
                            }
                        });
                    }
                }
            } else {
                // An unknown uuid is treated as a new device, which is how search replies first
                // add devices.
                addDevice(message);
            }
        }
    }

    private void removeDevice(String message) {
        String uuid = getUUID(message);
        removeDeviceWithUUID(uuid);
    }

    private void removeDeviceWithUUID(String uuid) {
        // A message with no uuid, or one arriving after stopSearch, changes nothing.
        if (!_started || uuid == null) {
            return;
        }

        final UpnpDevice existingDevice = findDevice(uuid);
        if (existingDevice != null) {
            _devices.remove(existingDevice);
            if (_delegate != null) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _delegate.deviceRemoved(existingDevice);
                    }
                });
            }
        }
    }

    /**
     * Runs on the queue thread, posted by the broadcast thread on each polling step. Devices never
     * given a Cache-Control header have no update date and are never expired here.
     */
    private void checkForExpiredDevices() {
        // Check for removed devices
        ArrayList<UpnpDevice> devicesToBeRemoved = new ArrayList<UpnpDevice>();
        if (_started) {
            for (UpnpDevice device : _devices) {
                if (device.getLastUpdateDate() != null) {
                    GregorianCalendar now = new GregorianCalendar();
                    // abs makes a last update dated ahead of the clock count as elapsed time too.
                    long timeSinceUpdateMS = Math.abs(device.getLastUpdateDate().getTimeInMillis() - now.getTimeInMillis());
                    // Convert time since last msg to seconds to compare to Cache-Control max-age default number of seconds
                    if ((timeSinceUpdateMS / 1000) >= device.getCacheControl()) {
                        Log.d(TAG, "checkForExpireDevices remove " + device.getUuid());
                        devicesToBeRemoved.add(device);
                    }
                }
            }

            // Removal happens after the scan because removing inside the loop over _devices would
            // break the iteration.
            for (UpnpDevice device : devicesToBeRemoved) {
                removeDeviceWithUUID(device.getUuid());
            }
        }
    }

    /**
     * Linear scan of the list. It returns null for a null uuid or when no device matches.
     */
    private UpnpDevice findDevice(String uuid) {
        UpnpDevice existingDevice = null;
        if (uuid != null) {
            for (UpnpDevice device : _devices) {
                // A device matches only when its stored UUID equals the given text.
                if (device.getUuid().equals(uuid)) {
                    existingDevice = device;
                    break;
                }
            }
        }
        return existingDevice;
    }

    private String getUUID(String message) {
        // Get the UUID for the device
        String uuid = null;
        // The line must begin with USN. For "USN: uuid:abc-123::upnp:rootdevice" the capture is
        // "abc-123", because [\w-] stops at the first colon.
        Pattern uuidPattern = Pattern.compile("^USN\\s*:\\s*uuid:\\s*([\\w-]*)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher matcher = uuidPattern.matcher(message);
        boolean found = matcher.find();
        if (found) {
            uuid = matcher.group(1);
        }

        return uuid;
    }

    /**
     * Returns true only when a Location header parses as a URL that differs from the stored one. A
     * malformed URL returns false at once and skips the Cache-Control and Server fields.
     */
    private boolean getUpnpDeviceInfo(UpnpDevice device, String message) {
        boolean deviceFoundOrUpdated = false;

        // Set the root device
        Pattern pattern = Pattern.compile("USN.*::upnp:rootdevice$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(message);
        boolean found = matcher.find();
        // The root flag is only ever set here, never cleared.
        if (found) {
            // If the device is a root device label as the root
            device.setRoot(true);
        }

        // Get the location field from the broadcast packet and add if it exists
        pattern = Pattern.compile("^Location\\s*:\\s*(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        matcher = pattern.matcher(message);
        found = matcher.find();
        if (found) {
            String url = matcher.group(1);
            URL location;
            try {
                location = new URL(url);
            } catch (MalformedURLException e) {
                Log.e(TAG, "getUpnpDeviceInfo", e);
                return false;
            }
            // Check whether the device is new or has changed
            if (!location.equals(device.getLocation())) {
                // New post/update device
                device.setLocation(location);
                deviceFoundOrUpdated = true;
            }
        }

        // Matches only the exact form "max-age=N" at the end of the line. Each match renews the
        // update date used by checkForExpiredDevices.
        pattern = Pattern.compile("^Cache-Control\\s*:\\s*max-age=(\\d*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        matcher = pattern.matcher(message);
        found = matcher.find();
        if (found) {
            String maxAge = matcher.group(1);
            device.setCacheControl(Integer.parseInt(maxAge));
            device.setLastUpdateDate(new GregorianCalendar());
        }

        // Greedy groups split at the last space. "Server: Linux/3.0 UPnP/1.0 Prod/2.1" gives
        // "Linux/3.0", "1.0" and "Prod/2.1".
        pattern = Pattern.compile("^Server\\s*:\\s*(.*)\\s* UPnP/(.*) \\s*(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        matcher = pattern.matcher(message);
        found = matcher.find();
        if (found) {
            device.setServerOsVersion(matcher.group(1));
            device.setUpnpVersion(matcher.group(2));
            device.setProductNameVersion(matcher.group(3));
        }

        return deviceFoundOrUpdated;
    }

    /**
     * Waits on the notify socket with a one-second timeout. cancel closes the socket, so a blocked
     * receive throws SocketException and the loop ends.
     */
    private class NotifyListenerThread extends Thread {
        boolean _isCancelled = false;

        public boolean isCancelled() {
            return _isCancelled;
        }

        public void cancel() {
            _isCancelled = true;

            if (_notifyListenerSocket != null) {
                _notifyListenerSocket.close();
            }
        }

        public void run() {
            // One buffer is reused for every packet. Each packet is copied into a String before
            // the next receive, and bytes past 1024 are lost.
            byte[] buf = new byte[UPNP_RECEIVE_BUFFER_BYTES];
            DatagramPacket recv;
            boolean timedout;
            String message;

            try {
                while (!isCancelled()) {

                    recv = new DatagramPacket(buf, buf.length);
                    timedout = false;

                    try {
                        _notifyListenerSocket.receive(recv);
                    } catch (SocketTimeoutException e) {
                        // If we time-out, just continue. If we're cancelled, we'll fall out of the loop
                        timedout = true;
                    }

                    // The cancel check drops a packet that arrived just before shutdown, so no
                    // work is posted after cancel.
                    if (!_isCancelled && !timedout) {
                        message = new String(recv.getData(), 0, recv.getLength());
                        parseNotifyMessage(message);
                    }
                }
            } catch (SocketException e) {
                // Socket was closed, stop listening

            } catch (IOException e) {
                Log.e(TAG, "NotifyListenerThread.run", e);
            }

            // Closes and clears the shared field on every exit path, so startNotifyListener can
            // open a new socket later.
            if (_notifyListenerSocket != null) {
                _notifyListenerSocket.close();
            }
            _notifyListenerSocket = null;
        }
    }



    /**
     * Reads replies to our M-SEARCH from the discover socket and hands each to
     * parseResponseMessage.
     */
    private class SearchResponseListenerThread extends Thread {
        boolean _isCancelled = false;

        public boolean isCancelled() {
            return _isCancelled;
        }

        public void cancel() {
            _isCancelled = true;
            // Closing the shared discover socket also ends the broadcast thread at its next send.
            if (_discoverSocket != null) {
                _discoverSocket.close();
            }
        }

        public void run() {
            byte[] buf = new byte[UPNP_RECEIVE_BUFFER_BYTES];
            DatagramPacket recv;
            boolean timedout;
            String message;

            try {
                while (!isCancelled()) {
                    // Setup the packet

                    recv = new DatagramPacket(buf, buf.length);
                    timedout = false;
                    try {
                        if (_discoverSocket != null) {

                            _discoverSocket.receive(recv);
                        } else {
                            // Until the broadcast thread creates the socket, this sleeps one
                            // cancel-polling period and counts it as a timeout.
                            Thread.sleep(UPNP_THREAD_CANCEL_POLLING_PERIOD_MS);
                            timedout = true;
                        }
                    } catch (SocketTimeoutException e) {
                        // If we time-out, just continue.  If we're cancelled, we'll fall out of the loop
                        timedout = true;
                    }
                    if (!_isCancelled && !timedout) {
                        message = new String(recv.getData(), 0, recv.getLength());
                        parseResponseMessage(message);
                    }
                }

            } catch (SocketException e) {
                // Socket was closed, stop listening
            } catch (Exception e) {
                Log.e(TAG, "SearchRespnseListenerThread.run ", e);
            }

        }
    }

    /**
     * Sends bursts of M-SEARCH requests and posts expiry checks between them. Cancellation is
     * checked between sends and between sleeps.
     */
    private class SearchBroadcastThread extends Thread {
        boolean _isCancelled = false;
        /**
         * After the first send the count drops to 1 and the thread waits 50 ms in one 50 ms sleep.
         * After the second it reaches 0, is reset to 2, and the thread waits 120,000 ms in 1,000
         * ms sleeps, about 120 expiry checks.
         */
        int numMsgToSend = UPNP_MSEARCH_NUM_MSG_PER_POLL;

        public boolean isCancelled() {
            return _isCancelled;
        }

        public void cancel() {
            _isCancelled = true;
        }

        public void run() {

            DatagramPacket ssdpDiscoverPacket;
            long searchTime;
            long pollingTime;

            try {
                InetAddress group;
                group = InetAddress.getByName(_ssdpHost);
                _discoverSocket = new MulticastSocket(group.isMulticastAddress() ? _ssdpPort : 0);
                if (group.isMulticastAddress()) {
                    _discoverSocket.joinGroup(group);
                }
                _discoverSocket.setBroadcast(true);
                // A TTL of 2 limits multicast queries to two router hops.
                _discoverSocket.setTimeToLive(UPNP_MSEARCH_TTL);

                // Use a timeout so that it wakes up to check for cancellation
                _discoverSocket.setSoTimeout(UPNP_THREAD_CANCEL_POLLING_PERIOD_MS);

                // Locale.ROOT keeps the %d digits ASCII. Per SSDP, MX 2 asks responders to reply
                // within two seconds, and ST limits replies to devices of the Basic:1 type.
                String ssdpDiscoverMessage = String.format(Locale.ROOT, "M-SEARCH * HTTP/1.1\r\n" +
                                "Host: %s:%d\r\n" + "ST: urn:schemas-upnp-org:device:Basic:1\r\n" +
                                "Man: \"ssdp:discover\"\r\n" +
                                "MX: %d\r\n\r\n",
                                _ssdpHost, _ssdpPort, UPNP_SEARCH_MX_S);
                byte[] buffer = ssdpDiscoverMessage.getBytes();

                // Keep broadcasting until the thread is cancelled
                while (!isCancelled()) {
                    // Sent to the configured host and port, which may be the multicast group or a
                    // single unicast host.
                    ssdpDiscoverPacket = new DatagramPacket(buffer, buffer.length, group, _ssdpPort);
                    boolean timedout = false;
                    try {

                        _discoverSocket.send(ssdpDiscoverPacket);

                    } catch (SocketTimeoutException e) {
                        // If we time-out, just continue.  If we're cancelled, we'll fall out of the loop
                        timedout = true;
                    }

                    if (!timedout) {

                        // If we completed a broadcast cycle, will wait until next start of next period
                        // Otherwise of course only wait a minimum time
                        if (--numMsgToSend == 0) {
                            // Reset counter to after next wait period
                            numMsgToSend = UPNP_MSEARCH_NUM_MSG_PER_POLL;
                            searchTime = System.currentTimeMillis() + _searchPeriodMS;
                            pollingTime = UPNP_MSEARCH_TIME_BETWEEN_MSG_MS * 20;
                        } else {
                            searchTime = System.currentTimeMillis() + UPNP_MSEARCH_TIME_BETWEEN_MSG_MS;
                            pollingTime = UPNP_MSEARCH_TIME_BETWEEN_MSG_MS;
                        }

                        long currentTime = System.currentTimeMillis();
                        // Wait until search time is over, in real-time seconds
                        while (!_isCancelled && currentTime < searchTime) {
                            Thread.sleep(pollingTime);
                            currentTime = System.currentTimeMillis();
                            // Check for expired devices
                            if (!_isCancelled) {
                                // This thread is started from startThreads on the queue thread, so
                                // that thread's handler already exists when used here.
                                _upnpMessageQueueThread._handler.post(new Runnable() {
                                    public void run() {
                                        checkForExpiredDevices();
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (SocketException e) {
                // Stop the SearchBroadcastThread when a SocketException is thrown
                Log.i(TAG, "Shutting down SearchBroadcasetThread");
            } catch (Exception e) {
                Log.e(TAG, "SearchBroadcastThread", e);
            } finally {
                Log.d(TAG, "SearchBroadcastThread.run closing socket");
                // Clearing the field also makes the response listener fall back to sleeping
                // instead of receiving on a closed socket.
                if (_discoverSocket != null) {
                    // Close the socket
                    _discoverSocket.close();
                    _discoverSocket = null;
                }
            }
        }
    }




    /**
     * Parses an SSDP NOTIFY message and adds, updates or removes the device it describes
     *
     * @param message
     */
    private boolean parseNotifyMessage(final String message) {
        // Runs on the notify listener thread. Device list changes are posted to the queue thread,
        // not made here.
        try {
            // Matching is exact-case and needs exactly one space after "NTS:", so other spellings
            // are ignored. Alive, update and byebye are all posted to the queue thread.
            if (message.contains("NOTIFY * HTTP/1.1\r\n")) {
                // Checked in the order alive, update, byebye, so the first match decides.
                if (message.contains("NTS: ssdp:alive\r\n")) {
                    _upnpMessageQueueThread._handler.post(new Runnable() {
                        public void run() {
                            addDevice(message);
                        }
                    });

                } else if (message.contains("NTS: ssdp:update\r\n")) {
                    _upnpMessageQueueThread._handler.post(new Runnable() {
                        public void run() {
                            updateDevice(message);
                        }
                    });

                } else if (message.contains("NTS: ssdp:byebye\r\n")) {
                    _upnpMessageQueueThread._handler.post(new Runnable() {
                        public void run() {
                            removeDevice(message);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed so one bad packet doesn't end the listener loop.
            Log.e(TAG, "parseNotifyMessage", e);
        }
        return true;
    }

    /**
     * parseResponseMessage will return the flag whether the response message contains "HTTP/1.1 200 OK\r\n"
     *
     * @param message string - the response message
     * @return true
     */
    private boolean parseResponseMessage(final String message) {
        // Needs the exact status line. Matching replies go through updateDevice, which adds an
        // unknown device or refreshes a known one.
        if (message.contains("HTTP/1.1 200 OK\r\n")) {
            _upnpMessageQueueThread._handler.post(new Runnable() {
                public void run() {
                    updateDevice(message);
                }
            });

        }
        return true;
    }


    /**
     * Called from the main thread, timer threads and socket threads. With no thread it creates one
     * with this runnable first. Once the looper is ready it posts directly. Otherwise it queues
     * the runnable for the drain.
     */
    private void startUpnpMessageQueueThread(Runnable runnable) {
        if (_upnpMessageQueueThread == null) {
            _upnpMessageQueueThread = new UpnpMessageQueueThread(runnable);
            _upnpMessageQueueThread.start();
        } else if (_upnpMessageQueueThread._handler != null) {
            _upnpMessageQueueThread._handler.post(runnable);
        } else {
            _upnpMessageQueueThread.postRunnable(runnable);
        }
    }

    private class UpnpDiscoveryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both handlers only post work to the queue thread, so onReceive returns without
            // waiting for sockets or joins.
            if (intent.getAction().equals("enter.background")) {
                Log.i(TAG, "onReceive " + intent.getAction());
                handleChangeToBackground();
            }else if (intent.getAction().equals("enter.foreground")) {
                Log.i(TAG, "onReceive " + intent.getAction());
                handleChangeToForeground();
            }
        }
    }

}
