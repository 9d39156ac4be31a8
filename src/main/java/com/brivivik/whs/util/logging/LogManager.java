/*
 * Keeps one process-wide logging configuration, built from stored preferences, and pushes file
 * count and size limits into its LogFileManager. A local level or file count overrides the remote
 * one unless the local value is left at its default. After prepare() binds a LoggerService, a
 * broadcast receiver reloads settings when preference notifications arrive, and the service is
 * restarted when the effective level changes. release() detaches the receiver and the service.
 */
package com.brivivik.whs.util.logging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;

public class LogManager {

    public static final String TAG = LogManager.class.getSimpleName();

    public static final int LOG_LEVEL_ERROR     = 1;
    public static final int LOG_LEVEL_WARN      = 2;
    public static final int LOG_LEVEL_INFO      = 3;
    public static final int LOG_LEVEL_VERBOSE   = 4;
    /**
     * Means "defer to the other source": a local -1 falls back to the remote level, and a remote
     * -1 is replaced by getRemoteDefaultLevel().
     */
    public static final int LOG_LEVEL_DEFAULT   = -1;
    public static final int LOG_LEVEL_OFF       = 0;
    /**
     * 86,400,000 ms; LogFileManager starts a new file once the current file's name timestamp is
     * older than this.
     */
    public static final int LOGMANAGER_ROLLING_FREQUENCY  = 1000*60*60*24; // 1000 x 60 x 60 x 24 = 1 day in milliseconds.

    /** the Global log manager instance */
    private static LogManager s_instance = null;

    private LoggerService _loggerService;

    private BroadcastReceiver _logPrefReceiver;

    private int _loggingLevelLocal;
    private int _loggingLevelRemote;

    /**
     * A local count of 0 means "use the remote count", as updateMaximumNumberLogFiles shows.
     */
    public static final int LOGMANAGER_LOCAL_LOG_FILES_MAXIMUM_COUNT_DEFAULT_CODE = 0;

    public static final int LOGMANAGER_REMOTE_LOG_LEVEL_DEFAULT = 0;
    public static final int LOGMANAGER_REMOTE_LOG_LEVEL_DEFAULT_DEBUG = 3;
    public static final int LOGMANAGER_REMOTE_LOG_FILES_MAXIMUM_COUNT_DEFAULT = 3;
    private int _maximumNumberLogFilesRemote;

    private int _maximumNumberLogFilesLocal;

    /**
     * 1 MiB; LogFileManager rolls to a new file when a write would push the current file past this
     * size.
     */
    public static final int LOGMANAGER_REMOTE_LOG_FILES_MAXIMUM_SIZE_DEFAULT = 1048576;
    private long _maximumFileSizeRemote;

    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor's update calls reach it.
     */
    private LogFileManager _logFileManager = new LogFileManager(BaseApplication.getAppContext(), null);

    /**
     * Get the static instance of the LogManager
     * @return LogManager instance
     */
    public static synchronized LogManager getInstance() {
        if (s_instance == null) {
            s_instance = new LogManager();
        }
        return s_instance;
    }

    public static boolean isDebug() {
        return false;
    }

    /**
     * The instance is created lazily by getInstance(), so the settings are loaded immediately.
     */
    protected LogManager() {
        // No service is bound yet, so any restart requested here does nothing.
        updateRemoteLogSettings();
        updateMaximumNumberLogFilesLocal();
        updateLoggingLevelLocal();
    }

    public void prepare(LoggerService service) {
        _loggerService = service;

        _logPrefReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Null after release(), so a broadcast delivered after that point is ignored.
                if (_logPrefReceiver != null) {
                    String action = intent.getAction();
                    if (action.contentEquals(context.getString(R.string.logs_level_notification))) { // log level controls
                        // A local level change always restarts the service, even if the effective
                        // level stays the same.
                        updateLoggingLevelLocal();
                        restartService();
                    } else if (action.contentEquals(context.getString(R.string.logs_count_notification))) { // log file storage controls
                        updateMaximumNumberLogFilesLocal();
                    } else if (action.equals("account.activate")) {
                        Log.i(TAG, "onReceive: " + intent.getAction() );
                        updateRemoteLogSettings();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter( service.getString(R.string.logs_level_notification) );
        filter.addAction(service.getString(R.string.logs_count_notification));
        filter.addAction( "account.activate" );
        BaseApplication.registerNotificationReceiver(_logPrefReceiver, filter );

        // Reloaded because preferences may have changed since the singleton was built.
        updateRemoteLogSettings();
        updateMaximumNumberLogFilesLocal();
        updateLoggingLevelLocal();
    }

    public void release() {
        BaseApplication.unregisterNotificationReceiver( _logPrefReceiver );
        _logPrefReceiver = null;
        _loggerService = null;
    }

    private void restartService() {
        if (_loggerService != null) {
            _loggerService.restart();
        }
    }

    /**
     * Level used when the remote setting is missing or set to default.
     *
     * @return default remote logging level.
     */
    private int getRemoteDefaultLevel() {
        int remoteDefaultLevel = LOGMANAGER_REMOTE_LOG_LEVEL_DEFAULT;
        // isDebug() always returns false, so the remote default is currently 0, which means
        // logging is off.
        if (isDebug()) {
            remoteDefaultLevel = LOGMANAGER_REMOTE_LOG_LEVEL_DEFAULT_DEBUG;
        }

        return( remoteDefaultLevel );
    }

    public String getDefaultLevel() {
        String retLevel = null;
        retLevel = MoxiSharedPreferences.getInstance().getString( "mobile_log_level", retLevel );
        return( retLevel );
    }

    private int getLevelValue(String string) {
        // Unrecognised strings, as well as null and "D", map to LOG_LEVEL_DEFAULT.
        int retValue = LOG_LEVEL_DEFAULT;

        if (string != null) {
            if (string.equals("E")) {
                retValue = LOG_LEVEL_ERROR;
            } else if (string.equals("W")) {
                retValue = LOG_LEVEL_WARN;
            } else if (string.equals("I")) {
                retValue = LOG_LEVEL_INFO;
            } else if (string.equals("V")) {
                retValue = LOG_LEVEL_VERBOSE;
            } else if (string.equals("D")) { // default
                retValue = LOG_LEVEL_DEFAULT;
            }
        }

        return retValue;
    }

    public static String getLogcatLevel(int logcatLevel) {
        // Any value not listed, including LOG_LEVEL_DEFAULT, maps to silent.
        String retLogcatLevel = "S"; //silent
        if (logcatLevel == LOG_LEVEL_ERROR) {
            retLogcatLevel = "E";
        } else if (logcatLevel == LOG_LEVEL_WARN) {
            retLogcatLevel = "W";
        } else if (logcatLevel == LOG_LEVEL_INFO) {
            retLogcatLevel = "I";
        } else if (logcatLevel == LOG_LEVEL_VERBOSE) {
            retLogcatLevel = "V";
        } else if (logcatLevel == LOG_LEVEL_OFF) {
            retLogcatLevel = "S";
        }

        return retLogcatLevel;

    }

    private void updateMaximumNumberLogFilesLocal() {
        // Example: logs_count 0 with mobile_log_count "5" limits storage to 5 files; logs_count 2
        // limits it to 2.
        _maximumNumberLogFilesLocal = MoxiSharedPreferences.getInstance().getInt("logs_count", LOGMANAGER_LOCAL_LOG_FILES_MAXIMUM_COUNT_DEFAULT_CODE);
        updateMaximumNumberLogFiles();
    }

    private void setMaximumNumberLogFilesRemote(int num) {
        _maximumNumberLogFilesRemote = num;
        updateMaximumNumberLogFiles();
    }

    public int getDefaultMaxNumberFiles() {
        return _maximumNumberLogFilesRemote;
    }

    private void updateMaximumNumberLogFiles() {
        if (_logFileManager != null) {
            if (_maximumNumberLogFilesLocal == 0) {
                // setMaximumNumberOfLogFiles also deletes the oldest files beyond the new limit
                // right away.
                _logFileManager.setMaximumNumberOfLogFiles(_maximumNumberLogFilesRemote);
            } else {
                _logFileManager.setMaximumNumberOfLogFiles(_maximumNumberLogFilesLocal);
            }
        }
    }

    public void updateLoggingLevelLocal() {
        String localLevel = null;
        // With nothing stored, "D" yields LOG_LEVEL_DEFAULT, so the remote level decides.
        localLevel = MoxiSharedPreferences.getInstance().getString("logs_level", "D");
        _loggingLevelLocal = getLevelValue(localLevel);
    }

    private void setLoggingLevelRemote(String string) {
        _loggingLevelRemote = getLevelValue(string);
        if (_loggingLevelRemote == LOG_LEVEL_DEFAULT) {
            _loggingLevelRemote = getRemoteDefaultLevel();
        }
    }

    /**
     * Get the logging level to be used by the logging service.
     *
     * The local value overrides the remote value, unless the local value is the default.
     * @return logging level
     */
    public int getLoggingLevel() {
        // Example: local "D" with remote "W" gives 2; local "E" gives 1 whatever the remote level
        // is.
        return _loggingLevelLocal == LOG_LEVEL_DEFAULT ? _loggingLevelRemote : _loggingLevelLocal;
    }

    private void setMaximumFileSizeRemote(long maxSize) {
        _maximumFileSizeRemote = maxSize;
        updateMaximumFileSize();
    }

    private void updateMaximumFileSize() {
        if (_logFileManager != null) {
            _logFileManager.setMaximumSizeOfLogFiles(_maximumFileSizeRemote);
        }
    }

    private void updateRemoteLogSettings() {
        // Integer.parseInt and Long.parseLong throw NumberFormatException for non-numeric stored
        // text, and that exception propagates from this method.
        String mobileLogFileCount = MoxiSharedPreferences.getInstance().getString( "mobile_log_count", null );
        if (mobileLogFileCount != null) {
            setMaximumNumberLogFilesRemote(Integer.parseInt(mobileLogFileCount));
        } else {
            setMaximumNumberLogFilesRemote(LOGMANAGER_REMOTE_LOG_FILES_MAXIMUM_COUNT_DEFAULT);
        }

        mobileLogFileCount = MoxiSharedPreferences.getInstance().getString( "mobile_log_size", null );
        if (mobileLogFileCount != null) {
            setMaximumFileSizeRemote(Long.parseLong(mobileLogFileCount));
        } else {
            setMaximumFileSizeRemote(LOGMANAGER_REMOTE_LOG_FILES_MAXIMUM_SIZE_DEFAULT);
        }

        // The level is captured before the remote level is reloaded, so the restart below happens
        // only when the effective level actually changes.
        int loggingLevelBefore = getLoggingLevel();

        String mobileLogLevel = null;
        mobileLogLevel = MoxiSharedPreferences.getInstance().getString( "mobile_log_level", null );
        if (mobileLogLevel != null) {
            setLoggingLevelRemote(mobileLogLevel);
        } else {
            setLoggingLevelRemote("D");
        }

        // only need to restart service if the overall logging level changed
        int loggingLevelAfter = getLoggingLevel();
        if (loggingLevelBefore != loggingLevelAfter) {
            restartService();
        }
    }

    public LogFileManager getLogFileManager() {
        return _logFileManager;
    }
}
