/*
 * Models one set-top box on an account and links it to the guide, DVR, message and local-network
 * layers. activate() makes this instance the single static active box and informs the account,
 * guide and, when the preference allows it, the DVR. initializeMessages() queues a "settings.get"
 * request, and handleResponse() parses the reply and runs the message's action. It then commits
 * the lineup gathered in _loadingLineup into the moxi_stations table through setLineup().
 * setIpAddress() probes the box on the local network, and a successful probe callback starts the
 * LocalCommandQueue that sendLocalCommand() and sendCommand() feed.
 */
package com.brivivik.whs.model.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.IMoxiError;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.commands.ILocalCommandDelegate;
import com.brivivik.whs.model.account.commands.LocalCommand;
import com.brivivik.whs.model.account.commands.LocalCommandQueue;
import com.brivivik.whs.model.account.commands.MoxiVersionCommand;
import com.brivivik.whs.model.account.commands.SendMoxiVersionCommandAsync;
import com.brivivik.whs.model.account.commands.SendTestMWSCommandAsync;
import com.brivivik.whs.model.account.commands.TestMWSCommand;
import com.brivivik.whs.model.account.settings.IDeviceFeature;
import com.brivivik.whs.model.account.settings.IValueSetting;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.DVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.message.IMessageManager;
import com.brivivik.whs.model.message.IMessageReceiver;
import com.brivivik.whs.model.message.IOutgoingMessage;
import com.brivivik.whs.model.message.IRCCIncomingMessage;
import com.brivivik.whs.model.message.IRCCOutgoingMessage;
import com.brivivik.whs.model.message.MessageManager;
import com.brivivik.whs.model.message.RCCIncomingMessage;
import com.brivivik.whs.model.message.SyncAction;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.commands.GotoCommand;
import com.brivivik.whs.util.commands.KeyCommand;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLRequest;
import com.brivivik.whs.util.network.IURLRequestDelegate;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLDataDelegate;
import com.brivivik.whs.util.network.URLRetryPolicy;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Represents a Moxi set-top box.
 */
public class Moxi
        implements IMoxi, IMessageReceiver, IURLResponseDelegate, ILocalCommandDelegate {

    private static final String TAG = Moxi.class.getSimpleName();

    /**
     * Table holding one row per station and major channel in each box's lineup, keyed by the box
     * identity in moxi_id.
     */
    public static final String DB_TABLE_NAME = "moxi_stations";
    public static final String DB_COLUMN_MOXI_ID = "moxi_id";
    public static final String DB_COLUMN_STATION_ID = "station_id";
    public static final String DB_COLUMN_MAJOR_CHANNEL = "major_channel";
    public static final String DB_COLUMN_FAVORITE = "favorite";
    public static final String DB_COLUMN_VISIBLE = "visible";

    /**
     * The UNIQUE constraint covers box, station and major channel with ON CONFLICT IGNORE, so a
     * second insert of the same triple is dropped silently instead of failing the transaction in
     * setLineup().
     */
    private static final String DB_TABLE_CREATE =
            "CREATE TABLE " + DB_TABLE_NAME +
                    " (" + DB_COLUMN_MOXI_ID + " TEXT NOT NULL, " +
                    DB_COLUMN_STATION_ID + " TEXT NOT NULL, " +
                    DB_COLUMN_MAJOR_CHANNEL + " INTEGER NOT NULL, " +
                    DB_COLUMN_FAVORITE + " INTEGER, " +
                    DB_COLUMN_VISIBLE + " INTEGER, " +
                    "UNIQUE (" +
                    DB_COLUMN_MOXI_ID + ", " +
                    DB_COLUMN_STATION_ID + ", " +
                    DB_COLUMN_MAJOR_CHANNEL +
                    ") ON CONFLICT IGNORE)";

    private static final String DB_TABLE_DROP = "DROP TABLE IF EXISTS " + DB_TABLE_NAME;

    /**
     * Binds box identity, station id and major channel in that order; upsertLocalDB() uses it only
     * to test whether a row exists.
     */
    public static final String DB_SELECT_ALL = "SELECT * FROM " + Moxi.DB_TABLE_NAME +
            " WHERE " + Moxi.DB_COLUMN_MOXI_ID + " = ? AND " +
            Moxi.DB_COLUMN_STATION_ID + " = ? AND " +
            Moxi.DB_COLUMN_MAJOR_CHANNEL + " = ? ";

    /**
     * Removes every lineup row of one box; setLineup() runs it before re-inserting so stations
     * absent from the new lineup disappear.
     */
    public static final String DB_DELETE = "DELETE FROM " + DB_TABLE_NAME +
            " WHERE " + DB_COLUMN_MOXI_ID + " = ? ";

    /**
     * The five positional values follow the column order of the CREATE statement: moxi_id,
     * station_id, major_channel, favorite, visible.
     */
    public static final String DB_INSERT = "INSERT OR IGNORE INTO " + DB_TABLE_NAME +
            " VALUES (?,?,?,?,?)";

    /**
     * Parameter order differs from DB_INSERT: the two flags come first, then the three key columns
     * of the WHERE clause.
     */
    public static final String DB_UPDATE = "UPDATE " + DB_TABLE_NAME +
            " SET " +
            DB_COLUMN_FAVORITE + " = ?, " +
            DB_COLUMN_VISIBLE + " = ? " +
            "WHERE " + DB_COLUMN_MOXI_ID + " = ? AND " +
            DB_COLUMN_STATION_ID + " = ? AND " +
            DB_COLUMN_MAJOR_CHANNEL + " = ? ";

    /**
     * Shared by every instance; at most one box is active at a time, and activate() and
     * deactivate() are the only writers shown.
     */
    private static IMoxi s_active = null;


    /**
     * Id associated with this Moxi in the account that lists it
     */
    private String _identity;


    /**
     * true if the Moxi version supports the single remote key
     */
    private boolean _singleRemoteKey;

    /**
     * account that declared this Moxi
     */
    private IMoxiAccount _account;

    /**
     * set of declared features, access by their identity
     */
    private Map<String, IDeviceFeature> _features;


    /**
     * KeyCommand object
     */
    private KeyCommand _keyCommand = null;


    /**
     * GotoCommand object
     */
    private GotoCommand _gotoCommand = null;

    /**
     * Fair lock guarding the parse of a 200 response; handleResponse() only calls tryLock(), so a
     * second response arriving meanwhile is skipped rather than queued.
     */
    private ReentrantLock _handlingResponseLock = new ReentrantLock(true);

    /**
     * receiver of relevant notifications
     */
    private BroadcastReceiver _receiver;

    /**
     * message queue for this Moxi
     */
    private IMessageManager _messageQueue;

    /**
     * nickname, if any
     */
    private String _nickname;

    /**
     * subscriber-saved settings for this Moxi, access by their identity
     */
    private Map<String, IValueSetting> _settings;


    /**
     * whether the Moxi's lineup is being synced
     */
    private boolean _syncing;


    /**
     * lineup being loaded, until it is committed
     */
    private Map<String, IStationBase> _loadingLineup;


    /**
     * true while it's deactivating
     */
    private boolean _deactivating;

    /**
     * false once this Moxi has been removed
     */
    private boolean _valid;

    /**
     * ip address, if any, associated with Moxi
     */
    private String _ipAddress;

    /**
     * whether ip address supports local mobile web services
     */
    private boolean _localMWSEnabled;

    /**
     * Created lazily by startLocalCommandQueue() after the MWS probe answers, and stopped and
     * dropped when the address is cleared; sendLocalCommand() and sendCommand() do nothing while
     * it is null.
     */
    private LocalCommandQueue _localCommandQueue;

    /**
     * set to true when the initial settings message is sent, set to false once a response has been handled.
     */
    private boolean _processingIntialMessage;

    /**
     * Constructor for Moxi object
     *
     * @param identity id associated with this Moxi in the account that lists it
     * @param account  account that declared this Moxi
     */
    public Moxi(String identity, IMoxiAccount account) {
        super();
        _identity = identity;
        _valid = true;
        _account = account;
        _features = new HashMap<String, IDeviceFeature>();
        // The nickname key is built from _account, so the account passed in must be non-null or
        // construction throws.
        _nickname = MoxiSharedPreferences.getInstance().getString(getKeyForNickname(), null);
        _settings = new HashMap<String, IValueSetting>();
    }

    /**
     * Provides dummy Moxi
     *
     * @param account account to dummy Moxi should spring from
     * @return Moxi generated
     */
    public static IMoxi dummyMoxiOnAccount(IMoxiAccount account) {
        // Gets the identity "dummy", so its nickname is looked up under the account environment
        // name followed by ":dummy".
        IMoxi result = new Moxi("dummy", account);
        return result;
    }

    /**
     * Provides the currently active Moxi
     *
     * @return Currently active Moxi object
     */
    public static IMoxi activeMoxi() {
        return s_active;
    }

    /**
     * Provides the Moxi's on an account
     *
     * @return list of Moxi's on account
     */
    public static List<IMoxi> getMoxis() {
        List<IMoxi> list;
        IMoxiAccount account;
        // With no active box there is no account to ask, so callers get null rather than an empty
        // list.
        if (s_active != null) {
            account = s_active.getAccount();
            list = account.getSortedHeadedMoxis();
        } else {
            list = null;
        }
        return list;
    }

    private String getKeyForNickname() {
        // Builds keys such as "envName:boxId", so the same box id keeps separate nicknames per
        // environment.
        return String.format("%s:%s", _account.getEnvironment().getName(), _identity);
    }

    @Override
    public void invokeCategoryInitializers() {
        // Only messages are initialized here; invokeCategoryRemovers() is its counterpart and
        // cancels them.
        initializeMessages();
    }

    private void invokeCategoryRemovers() {
        removeMessages();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, IDeviceFeature> getFeatures() {
        return _features;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove() {
        // Order matters: deactivate() still needs the account and receiver, and removeMessages()
        // still needs the queue, before the account is dropped and _valid cleared. Once _valid is
        // false, activate() and handleResponse() ignore this instance.
        deactivate();
        invokeCategoryRemovers();
        _account = null;
        _valid = false;
        _settings = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void activate() {
        // Invalid boxes and the already active box are ignored, so repeated calls send no second
        // "moxi.activate".
        if (_valid && s_active != this) {
            if (s_active != null) {
                s_active.deactivate();
            }
            // The static field is set before the account, guide and DVR are told, so any of them
            // that asks activeMoxi() already sees this box.
            s_active = this;
            getAccount().activate();
            GuideManager.moxiActivation(this);
            // The DVR manager is only notified when the "mobile_dvr_supported" preference is true;
            // it defaults to false.
            boolean serviced = MoxiSharedPreferences.getInstance()
                    .getBoolean("mobile_dvr_supported", false);
            if (serviced) {
                DVRManager.moxiActivation(this);
            }
            // Records this identity on the account as the last active box.
            _account.setLastActiveMoxi(getIdentity());
            BaseApplication.sendNotification(new Intent("moxi.activate"));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deactivate() {
        // Only the active box broadcasts "moxi.deactivate"; _deactivating is true just around that
        // broadcast call so isDeactivating() can report it to code it reaches.
        if (isActive()) {
            _deactivating = true;
            BaseApplication.sendNotification(new Intent("moxi.deactivate"));
            s_active = null;
            _deactivating = false;
        }
        // Runs even when the box was not active, so the transcoder receiver registered by
        // registerReceiver() is always dropped on deactivation or removal.
        if (_receiver != null) {
            BaseApplication.unregisterNotificationReceiver(_receiver);
            _receiver = null;
        }
    }

    public void deactivateFields() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isActive() {
        return this == s_active;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // Falls back to the identity when no nickname is set, so the result is non-null whenever
        // the identity is.
        return _nickname != null ? _nickname : getIdentity();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNickname(String nickname) {
        // A null argument is ignored, and an unchanged nickname writes nothing and sends no
        // "moxi_name_updated".
        if (nickname != null && (_nickname == null || !nickname.contentEquals(_nickname))) {
            // An empty string clears the nickname: null is stored, and getName() then returns the
            // identity.
            _nickname = nickname.length() > 0 ? nickname : null;
            MoxiSharedPreferences.getInstance().putString(getKeyForNickname(), _nickname);
            BaseApplication.sendNotification(new Intent("moxi_name_updated"));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getNickname() {
        // A headed box (one with a "menu" feature) returns its own nickname, possibly null; a
        // headless one returns the "gateway_nickname" preference, or "unknown" if that is unset.
        return isHeaded() ? _nickname : MoxiSharedPreferences.getInstance()
                .getString("gateway_nickname", "unknown");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String format(MoxiTimeFormat format, Calendar date) {
        return DateExtensions.formatDate(date, format);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String formatStartTime(Date start, Date end) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setIpAddress(String ipAddress) {
        Log.d(TAG, "setIpAddress " + ipAddress);
        // Clearing the address turns off local MWS and stops the local command queue, so later
        // local commands return false until a new address is probed.
        if (ipAddress == null) {
            _ipAddress = null;
            _localMWSEnabled = false;

            if (_localCommandQueue != null) {
                //stop processing queued commands
                _localCommandQueue.stop();
                _localCommandQueue = null;
            }

        } else {
            // An address without a colon is taken to lack a port and gets ":8080" appended; an
            // address that already has a colon is kept as is.
            if (!ipAddress.contains(":")) {
                ipAddress = ipAddress.concat(":8080");
            }

            // The previous address is kept so the MWS probe is only sent for a first address or a
            // changed one.
            String oldIPAddress = null;
            if (_ipAddress != null) {
                oldIPAddress = new String(_ipAddress);
            }
            _ipAddress = ipAddress;

            // The probe's callback stores its success flag, broadcasts "moxi_mws_test" and starts
            // the local command queue whatever the result.
            if (oldIPAddress == null || !ipAddress.equals(oldIPAddress)) {
                TestMWSCommand testMWS = new TestMWSCommand();
                testMWS.setIP(getIpAddress());
                testMWS.setBlockChangeListener(new TestMWSCommand.OnBlockChangeListener() {
                    @Override
                    public void onBlockChange(String result, boolean success) {
                        // Written from the probe callback, so isLocalMWSEnabled() reports false,
                        // or the prior value, until the probe answers.
                        _localMWSEnabled = success;
                        Log.d(TAG, "setIpAddress _localMWSEnabled=" + _localMWSEnabled);
                        BaseApplication.sendNotification(new Intent("moxi_mws_test"));

                        startLocalCommandQueue();
                    }
                });
                new SendTestMWSCommandAsync(testMWS).execute();
            }


            //Check for single remote key
            MoxiVersionCommand versionCommand = new MoxiVersionCommand();
            // Unlike the MWS probe, the version query is sent on every non-null address, changed
            // or not.
            versionCommand.setIP(getIpAddress());

            versionCommand.setBlockChangeListener(new MoxiVersionCommand.OnBlockChangeListener() {
                @Override
                public void onBlockChange(String version) {
                    // The threshold comes from preferences and defaults to an empty string when
                    // unset.
                    String useSingleRemoteKeyVersion =
                            MoxiSharedPreferences.getInstance().getString("UseSingleRemoteKeyVersion",
                                    "");
                    //if version >= UseSingleRemoteKeyVersion then setUseSingleRemoteKey to true
                    int result = compareVersions(version, useSingleRemoteKeyVersion);
                    // Set to true only when the box version compares equal to or above the
                    // threshold, for example "10.2" against "9.11" gives 1.
                    _singleRemoteKey = false;
                    if (result > -1) {
                        _singleRemoteKey = true;
                    }
                }
            });

            // Both requests are sent through async command classes, so _localMWSEnabled and
            // _singleRemoteKey change later, from their callbacks.
            new SendMoxiVersionCommandAsync(versionCommand).execute();
        }
        // Sent for both the clear and the set paths, before either asynchronous check has
        // answered.
        BaseApplication.sendNotification(new Intent("moxi_ip_updated"));
    }

    @Override
    public boolean isSingleRemoteKey() {
        return _singleRemoteKey;
    }

    /**
     * Compares dotted versions component by component, numerically where both parts are numbers.
     */
    private static int compareVersions(String a, String b) {
        // The dot is escaped because split() takes a regular expression. Example: "10.2" against
        // "9.11" compares 10 with 9 numerically and returns 1, where a plain string compare would
        // put "10" first.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            // A missing component becomes "", so "1.2" against "1.2.0" compares "" with "0";
            // Long.valueOf("") throws, and the string compare then ranks "1.2" lower.
            String x = i < pa.length ? pa[i] : "";
            String y = i < pb.length ? pb[i] : "";
            int cmp;
            // Components that are not both numeric, such as "3b", fall back to lexicographic
            // String.compareTo, whose result can be any sign-carrying int, not just -1, 0 or 1.
            try {
                cmp = Long.valueOf(x).compareTo(Long.valueOf(y));
            } catch (NumberFormatException e) {
                cmp = x.compareTo(y);
            }
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    private void startLocalCommandQueue() {
        // Reuses an existing queue, so a repeat probe callback only re-sets the delegate and
        // starts the queue again.
        if (_localCommandQueue == null) {
            _localCommandQueue = new LocalCommandQueue(this);
        }
        _localCommandQueue.setLocalCommandDelegate(this);
        _localCommandQueue.start();
    }

    /**
     * Registers notification receiver
     */
    private void registerReceiver() {
        // Only the account's DVR box listens for "dvr_transcoder_update"; any other box leaves
        // _receiver null.
        if (getAccount().getMoxiWithDVR().equals(this)) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("dvr_transcoder_update");
            _receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    heedTranscoderUpdate();
                }
            };
            BaseApplication.registerNotificationReceiver(_receiver, intentFilter);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIpAddress() {
        return _ipAddress;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLocal() {
        return _ipAddress != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String remoteGotoKey() {
        // Returns a preference key name, not a URL; sendLocalCommand() later resolves it through
        // preferences.
        return _localMWSEnabled ? "RemoteGotoMWS" :
                "RemoteGotoURL";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String remoteGotoKeyPostBody(String asset) {
        String postData = null;
        // Without local MWS the body is null. With it, the "RemoteGotoMWSPostBody" template gets
        // the asset through String.format; an unset template yields "".
        if (_localMWSEnabled) {
            postData = MoxiSharedPreferences.getInstance().getString("RemoteGotoMWSPostBody", "");
            postData = String.format(postData, asset);
        }

        return postData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String remoteKey() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String remoteKeyPostBody(String key) {
        String postData = null;
        // Same pattern as remoteGotoKeyPostBody, using the "RemoteKeyMWSPostBody" template and the
        // key name.
        if (isLocalMWSEnabled()) {
            postData = MoxiSharedPreferences.getInstance().getString("RemoteKeyMWSPostBody", "");
            postData = String.format(postData, key);
        }

        return postData;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String recordedTVKey() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String recordedTVKeyPostBody(IDVRShowRecording recording) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String liveTVKey() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String liveTVKeyPostBody(int majorChannel, int minorChannel) {
        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addFeature(IDeviceFeature feature) {
        // Null features are ignored; a feature whose identity is already present replaces the
        // earlier one.
        if (feature != null) {
            _features.put(feature.getIdentity(), feature);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isHeaded() {
        // Headedness depends only on a feature with identity "menu" having been added.
        return _features.containsKey("menu");
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String valueForSetting(String setting) {
        // A setting this box lacks makes get() return null, so getValue() throws and the catch
        // block asks the account for its value instead.
        IValueSetting accountSetting = _settings.get(setting);
        String value = null;

        try {
            value = accountSetting.getValue();
        } catch (Exception e) {
            // setting missing on this Moxi, fall back to the account's value
            if (TextUtils.isEmpty(value)) {
                value = _account.getSettingValue(setting);
            }
        }

        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int versionOfFeature(String key) {
        IDeviceFeature feature = _features.get(key);
        return feature.getVersion();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMso() {
        // Returns null after remove(), since the account reference is gone by then.
        return _account != null ? _account.getMso() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLocalMWSEnabled() {
        return _localMWSEnabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLocalMWSEnabled(boolean localMWSEnabled) {
        _localMWSEnabled = localMWSEnabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColorForData() {
        // Returns a colour resource name, highlighted when a local address is known.
        return isLocal() ? "text_highlight_color" : "text_neutral_color";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIdentity() {
        return _identity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IMoxiAccount getAccount() {
        // Only logs when the account is gone; callers still get null.
        if (_account == null) {
            Log.w(TAG, "getAccount: No Account");
        }
        return _account;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date now() {
        return new Date();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeactivating() {
        return _deactivating;
    }

    @Override
    public IDVRManager getDvr() {
        return DVRManager.getInstance();
    }

    @Override
    public void setDvr(IDVRManager dvr) {
        //No dvr is used here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IDVRRecordingOptions getDvrDefaultOptions() {
        IDVRRecordingOptions result;

        result = new DVRRecordingOptions();
        return result;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, IStationBase> getLineup() {
        // Builds a fresh map from the database on every call; changes to it are not written back.
        String key;
        StationChannel station;
        Map<String, IStationBase> result = new HashMap<String, IStationBase>();
        ISQLiteManager sqlLiteManager = SQLiteManagerFactory.getSQLiteManager();

        // Left outer join, so stations with no row in station_major_attribute still come back with
        // null attr_ columns. The sc_ and attr_ aliases are the column names the cursor hands to
        // StationChannel.bind().
        String sql = "SELECT DISTINCT " +
                        DB_TABLE_NAME + "." + DB_COLUMN_STATION_ID + " AS sc_" + DB_COLUMN_STATION_ID + ", " +
                        DB_TABLE_NAME + "." + DB_COLUMN_MAJOR_CHANNEL + " AS sc_" + DB_COLUMN_MAJOR_CHANNEL + ", " +
                        DB_TABLE_NAME + "." + DB_COLUMN_FAVORITE + " AS attr_" + DB_COLUMN_FAVORITE + ", " +
                        DB_TABLE_NAME + "." + DB_COLUMN_VISIBLE + " AS attr_" + DB_COLUMN_VISIBLE + ", " +
                        "attr.user_hidden AS attr_user_hidden, " +
                        "attr.blocked AS attr_blocked, " +
                        "attr.suspended AS attr_suspended, " +
                        "attr.hidden AS attr_hidden, " +
                        "attr.tunable AS attr_tunable" +
                    " FROM " +
                        DB_TABLE_NAME +
                    " LEFT OUTER JOIN " +
                        "station_major_attribute attr" +
                        " ON " + DB_TABLE_NAME + "." + DB_COLUMN_STATION_ID + " = attr.station_id" +
                        " AND " + DB_TABLE_NAME + "." + DB_COLUMN_MAJOR_CHANNEL + " = attr.major_channel" +
                    "  WHERE " +
                    DB_COLUMN_MOXI_ID + " = ?";

        Cursor c = sqlLiteManager.query(ISQLiteManager.DatabaseSelector.DatabaseLocal, sql,
                new String[]{ _identity });

        if(c != null) {
            while (c.moveToNext()){
                station = new StationChannel();
                station.bind(c);
                // The key is built with minor channel 0, so two rows with the same station id and
                // major channel share a key and the later one wins.
                key = StationChannel.stationIdentity(station.getTmsidString(),
                        station.getMajorChannelNumber(), 0);
                result.put(key, station);
            }

            // A null cursor yields an empty map rather than an exception.
            c.close();
        }

        return result;
    }


    @Override
    public synchronized void setLineup(Map<String, IStationBase> stations) {
        if (LogManager.isDebug()) {
            Log.d(TAG, "setLineup:" + getName());
        }

        // An empty map still passes, which deletes every row of this box and sends the update
        // notification.
        if (stations != null) {

            ISQLiteManager sqLiteManager = SQLiteManagerFactory.getSQLiteManager();
            try {
                // The first transaction replaces this box's rows: the delete clears them, then
                // each station is inserted or updated; an exception skips
                // setTransactionSuccessful(), so endTransaction() rolls it back.
                sqLiteManager.beginTransaction(ISQLiteManager.DatabaseSelector.DatabaseLocal);

                // DELETE FROM moxi_stations WHERE moxi_id = ?
                deleteLocalDB(sqLiteManager);

                // INSERT INTO moxi_stations
                for (IStationBase station : stations.values()) {
                    upsertLocalDB(sqLiteManager, station);
                }

                sqLiteManager.setTransactionSuccessful(ISQLiteManager.DatabaseSelector.DatabaseLocal);
            } finally {
                sqLiteManager.endTransaction(ISQLiteManager.DatabaseSelector.DatabaseLocal);
            }

            // A separate transaction lets each station write its own rows; a failure here leaves
            // the box rows from the first transaction committed.
            try {
                sqLiteManager.beginTransaction(ISQLiteManager.DatabaseSelector.DatabaseLocal);
                for (IStationBase station : stations.values()) {
                    station.upsertLocalDB(sqLiteManager);
                }

                sqLiteManager.setTransactionSuccessful(ISQLiteManager.DatabaseSelector.DatabaseLocal);
            } finally {
                sqLiteManager.endTransaction(ISQLiteManager.DatabaseSelector.DatabaseLocal);
            }

            BaseApplication.sendNotification(new Intent("moxi_lineup_update"));
        }

    }


    /**
     * Copies favorite, user-hidden and type-hidden flags from the guide's current stations onto
     * matching new ones by identity, so a server lineup does not reset choices made on the device.
     */
    private void restoreLocalAttributes(Map<String, IStationBase> newLineup) {
        Map<String, IStationBase> localLineup = GuideManager.getInstance().getStations();

        for (IStationBase station : newLineup.values()) {
            IStationBase localizedStation = localLineup.get(station.getIdentity());
            if (localizedStation != null) {
                station.setFavorite(localizedStation.isFavorite());
                station.setUserHidden(localizedStation.isUserHidden());
                station.setTypeHidden(localizedStation.isTypeHidden());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearLoadingLineup() {
        // Empties the map but keeps the instance, unlike commitLoadingLineup(), which sets the
        // field to null.
        if (_loadingLineup != null) {
            _loadingLineup.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, IStationBase> getLoadingLineup() {

        // Created on first request, so callers can always add to the returned map directly.
        if (_loadingLineup == null) {
            _loadingLineup = new HashMap<String, IStationBase>();
        }
        return _loadingLineup;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLoadingLineup(Map<String, IStationBase> loadingLineup) {
        _loadingLineup = loadingLineup;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URLRetryPolicy getRetryPolicy() {
        // Differs from getCommandRetryPolicy() only in the first argument, 1 here and 0 there.
        return new URLRetryPolicy(1, 180, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URLRetryPolicy getCommandRetryPolicy() {
        return new URLRetryPolicy(0, 180, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
    }

    /**
     * Sends initial remote get message to server
     */
    public void remoteGetInitialSettings() {
        // Only the account's DVR box asks for settings; other boxes, or a removed one with no
        // account, send nothing.
        if (getAccount() != null && (this == getAccount().getMoxiWithDVR())) {
            String messageName;
            IOutgoingMessage message;

            // The preference holds a format string whose single placeholder receives the display
            // name from getName().
            String nameFormat = MoxiSharedPreferences.getInstance().getString("message_get_settings", null);
            messageName = String.format(nameFormat, getName());
            message = getMessageQueue().messageForName("settings.get");
            // Skips queueing when a "settings.get" is already on the queue, so repeated calls from
            // messageQueueStateChanged() do not stack requests.
            if (message == null) {
                String cmd = "<key>guide.station</key>";
                getMessageQueue().message(
                        "settings.get", "get", 1, cmd,
                        this, messageName, getRetryPolicy(), true, false, true);
                setProcessingInitialMessage(true);
            }

            // Recordings are requested only when the DVR manager has none pending.
            IDVRManager dvr = getDvr();
            if (!dvr.hasRecordingsRequest()) {
                dvr.requestRecordings(false);
            }

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleResponse(IURLRequestDelegate response) {
        // Removed boxes and cancelled requests are dropped before the active message is read.
        if (_valid && response.getRequest().getStatus() != IURLRequest.URLRequestStatus.URLRequestStatusCancelled) {
            IRCCOutgoingMessage outgoingMessage;

            // The response is matched to whatever message the queue reports as active.
            outgoingMessage = (IRCCOutgoingMessage) _messageQueue.getActiveMessage();

            if (response.getError() != null) {
                String name = "unknown";

                if (response.getRequest() != null) {
                    name = response.getRequest().getName();
                }

                Log.e(TAG, "Moxi+messages error: " + response.getError().getErrorString() + " : " + name);

                // Messages flagged to ignore errors get no alert; the removal check below still
                // applies to them.
                if ((outgoingMessage != null) && (!outgoingMessage.isIgnoreErrors())) {
                    String message = null;
                    // 504 always maps to the DVR alert. 502 maps to the sync alert only for a
                    // "sync" message with no retry left, otherwise to the DVR alert. Any other
                    // code lets the response show its own error.
                    switch (response.getStatusCode()) {
                        case 504:
                            message = "alert_portal_dvr_error";
                            break;

                        case 502:
                            if (outgoingMessage.getName().equals("sync") && !response.getRequest().willRetry()) {
                                message = "alert_portal_sync_error";
                            } else {
                                message = "alert_portal_dvr_error";
                            }
                            break;

                        default:
                            response.displayError();
                            break;

                    }

                    // Alerts wait until the last attempt, and include the DVR box's nickname when
                    // there is one plus the status code.
                    if (message != null && !response.getRequest().willRetry()) {
                        IMoxi moxi;
                        IDVRManager dvr = getDvr();
                        moxi = dvr.getMoxi();

                        MoxiSharedPreferences.displayAlert(message, null, moxi != null ? moxi.getNickname() : null, String.valueOf(response.getStatusCode()));
                    }
                }
                // A message that will retry stays queued; once retries are exhausted it is removed
                // so the queue can move on.
                if (!response.getRequest().willRetry()) {
                    getMessageQueue().removeMessage(outgoingMessage);
                }
            } else if (response.getStatusCode() == 200) {

                // Non-sync messages leave the queue before parsing; sync messages stay for now.
                if (!outgoingMessage.getName().equals("sync")) {
                    _messageQueue.removeMessage(outgoingMessage);
                }

                if (LogManager.isDebug()) {
                    Log.d(TAG, "Trying to get _handlingResponseLock");
                }
                // tryLock() returns false at once when another response holds the lock; that
                // response is then skipped, not parsed later.
                if (_handlingResponseLock.tryLock()) {
                    try {
                        if (LogManager.isDebug()) {
                            Log.d(TAG, "_handlingResponseLock aquired");
                        }

                        boolean allowBookmark;
                        IRCCIncomingMessage incomingMessage;
                        IMoxiError error;

                        allowBookmark = true;

                        // allowBookmark is always true here. The response must be a
                        // URLDataDelegate, since its buffer is what gets parsed.
                        incomingMessage = new RCCIncomingMessage(((URLDataDelegate) response).getBuffer(),
                                outgoingMessage, allowBookmark);
                        error = incomingMessage.getParserError();
                        // A cancelled parse and a parse error both skip the action and the lineup
                        // commit, so whatever was gathered in _loadingLineup stays uncommitted.
                        if (incomingMessage.isCancelled()) {
                            Log.w(TAG, "Failed to parse (Cancelled). The changes will not be commited.");
                        } else if (error != null) {
                            String errorString;
                            String errorCode;

                            errorCode = String.valueOf(incomingMessage.getParserError().getErrorCode());
                            errorString = null;

                            IMoxiError moxi_error = response.getError();

                            if (moxi_error != null) {
                                errorString = String.format("%s", moxi_error.getErrorString());
                                Log.e(TAG, errorString);
                            } else {
                                Log.e(TAG, "moxi Error " + errorCode);
                            }

                            MoxiSharedPreferences.displayAlert("alert_portal_parsing_error", null, errorCode);
                        } else {
                            // The action is optional; after it runs, the loading lineup is
                            // committed with write set to true so local station flags are carried
                            // over.
                            if (incomingMessage.getOutgoingMessage().getAction() != null) {
                                incomingMessage.getOutgoingMessage().getAction().handleResponse(incomingMessage);
                            }
                            // Runs after the action, so any stations the action put into the
                            // loading lineup are included in this write.
                            commitLoadingLineup(true);
                        }

                        // DONE with the initial message
                        setProcessingInitialMessage(false);
                    } finally {
                        if (LogManager.isDebug()) {
                            Log.d(TAG, "Releasing _handlingResponseLock");
                        }
                        _handlingResponseLock.unlock();
                    }
                } else {
                    if (LogManager.isDebug()) {
                        Log.d(TAG, "_handlingResponseLock is locked because another settings.get " +
                                "response is being processed. Avoiding the process of this response.");
                    }
                }

                // Runs whether or not the lock was taken, so every 200 response removes the active
                // message, sync messages included.
                _messageQueue.removeMessage(outgoingMessage);
            } else {
                // Status codes other than 200 without an error object are only logged, and the
                // message stays queued.
                Log.e(TAG, String.format("Moxi+messages error: %d", response.getStatusCode()));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessageFrom() {
        return getAccount().getMessageFrom();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessageTo() {
        return "device." + getIdentity();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IMessageManager getMessageQueue() {
        // Lazily created under this object's monitor. handleResponse() and
        // messageQueueStateChanged() read _messageQueue directly and rely on this having run
        // first.
        synchronized (this) {
            if (_messageQueue == null) {
                _messageQueue = new MessageManager(this);
            }
            return _messageQueue;
        }
    }


    /**
     * Requests the initial settings and registers the notification receiver
     */
    public void initializeMessages() {
        // Settings are requested before the receiver is registered; both steps apply only to the
        // account's DVR box.
        remoteGetInitialSettings();
        registerReceiver();
    }

    /**
     * Cancel all messages on the queue.
     */
    private void removeMessages() {
        // Goes through getMessageQueue(), so a queue is created even if none existed yet.
        getMessageQueue().cancelMessages(true);
    }

    /**
     * Received when the state of the message queue changes.
     */
    @Override
    public void messageQueueStateChanged() {
        // Each time the queue is not halted the settings request is retried; the duplicate check
        // in remoteGetInitialSettings() keeps it from queueing twice.
        if (!_messageQueue.isHalted()) {
            remoteGetInitialSettings();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void commitLoadingLineup(boolean write) {
        // Does nothing when no lineup is loading, so calling it twice writes only once.
        if (_loadingLineup != null) {
            // Works on a copy so setLineup() sees a stable snapshot even if the field is replaced
            // meanwhile.
            Map<String, IStationBase> stations = new HashMap<String, IStationBase>(_loadingLineup);
            if (write) {
                // write only controls whether guide flags are restored; the lineup is written to
                // the database either way.
                restoreLocalAttributes(stations);
            }
            setLineup(stations);
            // Cleared after the write, so the next getLoadingLineup() starts an empty map.
            _loadingLineup = null;
        }

    }

    /* (non-Javadoc)
     * @see com.brivivik.whs.model.account.IMoxi#setProcessingInitialMessage(boolean)
     */
    @Override
    public void setProcessingInitialMessage(boolean processingInitialMessage) {
        this._processingIntialMessage = processingInitialMessage;
    }

    /* (non-Javadoc)
     * @see com.brivivik.whs.model.account.IMoxi#getProcessingInitialMessage()
     */
    @Override
    public boolean getProcessingInitialMessage() {
        return this._processingIntialMessage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean sendLocalCommand(String key, String parameter, String postBody, boolean showSuccess) {
        // Returns false without doing anything until the MWS probe has started the queue.
        // Otherwise it returns whatever the queue reports.
        boolean pending = false;
        if (_localCommandQueue != null) {
            LocalCommand command = new LocalCommand();

            // The key is resolved through preferences and falls back to the key itself. The result
            // is used as a format string taking the IP address (with port) then the parameter.
            String url = MoxiSharedPreferences.getInstance().getString(key, key);
            command.setRequest(String.format(url, getIpAddress(), parameter));
            command.setPostData(postBody);
            command.setShowSuccess(showSuccess);
            pending = _localCommandQueue.sendLocalCommand(command);
        }
        return pending;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean sendCommand(String url, String postBody, boolean showSuccess) {
        // Unlike sendLocalCommand(), the URL is used verbatim with no preference lookup or
        // formatting.
        boolean pending = false;
        if (_localCommandQueue != null) {
            LocalCommand command = new LocalCommand();
            command.setRequest(url);
            command.setShowSuccess(showSuccess);
            command.setPostData(postBody);
            pending = _localCommandQueue.sendLocalCommand(command);
        }

        return pending;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLastSyncKey() {
        // Per-box preference key, such as "boxId_last_sync_date".
        return String.format("%s_last_sync_date", getIdentity());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Calendar getLastSyncDate() {
        String key = getLastSyncKey();
        long millis = MoxiSharedPreferences.getInstance().getLong(key, 0);
        Calendar result = null;
        // A stored 0 means never synced, so null is returned and getLastSynced() shows the "never"
        // text.
        if (millis != 0) {
            result = Calendar.getInstance();
            result.setTimeInMillis(millis);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLastSyncDate(Calendar date) {
        String key = getLastSyncKey();
        // date must be non-null; its epoch milliseconds are stored under the per-box key.
        long millis = date.getTimeInMillis();
        MoxiSharedPreferences.getInstance().putLong(key, millis);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLastSynced() {
        Calendar syncDate;
        String result;

        // The syncing text depends on _syncing, which nothing shown here sets; the stored date is
        // used otherwise.
        if (_syncing) {
            result = BaseApplication.getAppContext().getString(R.string.syncing_now);
        } else {
            syncDate = getLastSyncDate();
            if (syncDate == null) {
                result = BaseApplication.getAppContext().getString(R.string.syncing_never);
            } else {
                result = format(MoxiTimeFormat.MoxiTimeFormatDayTime, syncDate);
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getSyncing() {
        // A "sync" message on this box's own queue counts first; only when there is none are the
        // DVR box's queued sync actions searched for one aimed at this box.
        boolean result = getMessageQueue().messageForName("sync") != null;

        // If no sync is queued here and this is not the DVR Moxi, look on the DVR Moxi's queue
        if (!result && this != getAccount().getMoxiWithDVR()) {

            // Look through each of the other messages to see if there is a sync in progress for this instance of IMoxi
            for (IOutgoingMessage outgoingMessage : getAccount().getMoxiWithDVR().getMessageQueue().getQueue()) {

                // Only process sync messages and when found check if the sync message is active
                if (outgoingMessage instanceof IRCCOutgoingMessage) {
                    IRCCOutgoingMessage outgoingRccMessage = (IRCCOutgoingMessage) outgoingMessage;

                    if (outgoingRccMessage.getAction() instanceof SyncAction) {
                        SyncAction syncAction = (SyncAction) outgoingRccMessage.getAction();

                        // Is this sync operation intended for this instance of IMoxi.
                        if (syncAction.getMP() == this) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void synchronize(int s, int factor, boolean immediate) {
        // s is a bit mask. Bit 4 is sent as its own SyncAction whose first box is the account's
        // DVR box, and s & 3 then keeps only bits 1 and 2. Example: s = 7 sends one action for 4
        // and one for 3; s = 12 sends only the one for 4.
        if ((s & 4) != 0) {
            SyncAction action = new SyncAction(4, factor, getAccount().getMoxiWithDVR(), this);
            action.send(immediate);
            s &= 3;
        }
        // With bit 4 unset, s is passed through whole: s = 8 sends a single action for 8 on this
        // box.
        if (s != 0) {
            SyncAction action = new SyncAction(s, factor, this, this);
            action.send(immediate);
        }
    }

    /**
     * {return names for create moxi_stations} DB statements.
     */
    public static String[] getCreateTableDB() {
        // Returned as an array so schema set-up can run every statement in order; there is one
        // today.
        String[] sql = new String[]{ DB_TABLE_CREATE };
        return sql;
    }

    /**
     * {return names for drop moxi_stations} DB statements.
     */
    public static String[] getDropTableDB() {
        String[] sql = new String[]{ DB_TABLE_DROP };
        return sql;
    }

    /**
     * {inheritDoc}
     */
    @Override
    public String upsertLocalDB(ISQLiteManager sqLiteManager, IStationBase station) {

        // Existence is checked with a select first, then an insert or update is chosen. The cursor
        // is closed right after moveToFirst() tells whether a row exists.
        boolean hasRow = false;
        Cursor c = sqLiteManager.query(ISQLiteManager.DatabaseSelector.DatabaseLocal, DB_SELECT_ALL,
                    new String[]{ _identity, station.getTmsidString(), String.valueOf(station.getMajorChannelNumber())});
        if (c != null) {
            hasRow = c.moveToFirst();
            c.close();
        }

        // Both branches return this box's identity, not a row count.
        return !hasRow ? insertDB(sqLiteManager, station) : updateDB(sqLiteManager, station);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String deleteLocalDB(ISQLiteManager sqLiteManager) {
        // Deletes only this box's rows; other boxes' lineups in the same table are untouched.
        sqLiteManager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal,
                DB_DELETE,
                new Object[]{
                        _identity
                });
        return _identity;
    }

    /**
     * Inserts the station's row for this Moxi.
     */
    private String insertDB(ISQLiteManager sqLiteManager, IStationBase station) {
        // The major channel is bound as a string into an INTEGER column; SQLite's type affinity
        // stores it as a number.
        sqLiteManager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal,
                DB_INSERT,
                new Object[]{
                        _identity,
                        station.getTmsidString(),
                        String.valueOf(station.getMajorChannelNumber()),
                        station.isFavorite() ? 1 : 0,
                        !station.isVisible() ? 0 : 1
                });
        return _identity;
    }

    /**
     * Updates the station's row for this Moxi.
     */
    private String updateDB(ISQLiteManager sqLiteManager, IStationBase station) {
        // Values follow DB_UPDATE's order: the two flags, then the key columns for the WHERE
        // clause.
        sqLiteManager.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal,
                DB_UPDATE,
                new Object[]{
                        station.isFavorite() ? 1 : 0,
                        station.isVisible() ? 1 : 0,
                        _identity,
                        station.getTmsidString(),
                        String.valueOf(station.getMajorChannelNumber())
                });
        return _identity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean sendRemoteControlKey(String command) {
        // One KeyCommand is created on first use and reused for every later key press on this box.
        if (_keyCommand == null) {
            _keyCommand = new KeyCommand(this);
        }

        return _keyCommand.sendRemoteControlKey(command);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean sendRemoteControlGoto(String command) {
    	// Created on first use and reused afterwards, like the key command.
    	if(_gotoCommand == null){
    		_gotoCommand = new GotoCommand(this);
    	}
    	
        return _gotoCommand.sendRemoteControlGoto(command);
    }

	/* (non-Javadoc)
     * @see com.brivivik.whs.model.account.commands.ILocalCommandDelegate#handleLocalCommandSuccess()
     */
    @Override
    public void handleLocalCommandSuccess() {
    }

	/* (non-Javadoc)
     * @see com.brivivik.whs.model.account.commands.ILocalCommandDelegate#handleLocalResponseError(int)
     */

    @Override
    public void handleLocalResponseError(int errorCode) {
        String errorText = Integer.toString(errorCode);
        String[] params = new String[] { errorText };

        // Error code 15 gets the not-authorized alert; every other code gets the generic response
        // alert. Both include the code as text.
        switch (errorCode) {
            case 15:
                MoxiSharedPreferences.displayAlert("alert_moxi_not_authorized_error", null, params);
                break;
            default:
                MoxiSharedPreferences.displayAlert("alert_moxi_response_error", null, params);
                break;
        }

    }

    /* (non-Javadoc)
     * @see com.brivivik.whs.model.account.commands.ILocalCommandDelegate#handleLocalHttpResponseError(int)
     */
    @Override
    public void handleLocalHttpResponseError(int responseCode) {
       String errorText = Integer.toString(responseCode);
       String[] params = new String[] { errorText };

       // 0 means no response reached the app; 400 and 404 share the request alert; 500 gets the
       // server alert; all others the generic one. The code is always passed as the alert
       // parameter.
       switch(responseCode) {
           case 0:
               MoxiSharedPreferences.displayAlert("alert.moxi.no.response.error", null, params);
               break;
           case 400:
           case 404:
               MoxiSharedPreferences.displayAlert("alert.moxi.request.error", null, params);
               break;
           case 500:
               MoxiSharedPreferences.displayAlert("alert.moxi.server.error", null, params);
        	   break;
           default:
               MoxiSharedPreferences.displayAlert("alert.moxi.response.error", null, params);
       }
    }

    /**
     * Stores the current transcoder for this Moxi.
     */
    private void heedTranscoderUpdate() {
        String transcoder;
        String transcoderKey;

        Log.d(TAG, "heedTranscoderUpdate(), Moxi: " + getIdentity());
        // The transcoder comes from the "sling_finder_id" setting, the box's own value first and
        // then the account's.
        transcoder = valueForSetting("sling_finder_id");
        // The two sentinel values are stored as null, so getTranscoder() later returns null for
        // them.
        if ("not_entitled".equals(transcoder) || "not_found".equals(transcoder)) {
            transcoder = null;
        }

        // Stored under a per-box key such as "boxId.transcoder", which getTranscoder() reads back.
        transcoderKey = String.format("%s.transcoder", getIdentity());
        MoxiSharedPreferences.getInstance().putString(transcoderKey, transcoder);

        BaseApplication.sendNotification(new Intent("dvr_transcoder_updated"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTranscoder() {
        String transcoder = null;

        // With the DVR preference off there is no transcoder at all, whatever is stored.
        boolean useDVR = MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_supported", false);
        if (useDVR) {
            String devFinderId = MoxiSharedPreferences.getInstance().getString("development.finder.id", "");
            int idLen = devFinderId.length();
            // A development id in preferences overrides the stored value and is forced to exactly
            // 32 characters: longer ids are cut to the first 32.
            if (idLen >= 32) {
                transcoder = devFinderId.substring(0, 32);

            } else if (idLen > 0) {
                // Shorter ids are left-padded with zeros: a 30-character id gives the format
                // "%02d", so "00" is prepended to reach 32.
                int noChars = 32 - idLen;
                String fmt = "%0" + noChars + "d";
                transcoder = String.format(fmt, 0) + devFinderId;

            } else {
                String transcoderKey = String.format("%s.transcoder", getIdentity());
                transcoder = MoxiSharedPreferences.getInstance().getString(transcoderKey, null);
            }
        }
        return transcoder;
    }
}
