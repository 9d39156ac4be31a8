package com.brivivik.whs.util.logging;

import android.content.Context;
import android.util.Log;

import com.brivivik.whs.app.MoxiDefaults;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The LogFileManager handles the rolling log files. It creates and manages log files, including checking existing logs,
 * and deleting the oldest log files when the maximum number of log files is exceeded. Log lines are written to files
 * via this class.
 */
public class LogFileManager {

    private static final String TAG = LogFileManager.class.getSimpleName();

    private static final String LOG_FILE_EXTENSION = ".txt";
    private static final String LOG_FILE_PREFIX = "log-";

    private static final String DEFAULT_LOG_DIR = "/logs";

    private Context _context;

    private File _logsDirectory;

    private File _currentLogFile;

    private int _maximumNumberOfLogFiles;

    private long _maximumSizeOfLogFiles;

    private SimpleDateFormat _dateFormatter;

    private FileWriter _currentFileWriter;

    private Pattern _datePattern;

    private Pattern _logPattern;

    private GregorianCalendar _lastParsedLogCreationDate;

    private String _nameOfLastParsedLogFile;

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Construct the LogFileManager
     *
     * @param context instance of global App context
     * @param loggingLocation location of the logFiles
     */
    LogFileManager(Context context, String loggingLocation) {
        // Must be set before defaultLogsDirectory() runs, because that method reads it.
        _context = context;
        if ( loggingLocation != null ) {
            _logsDirectory = new File(loggingLocation);
        } else {
            _logsDirectory = new File(defaultLogsDirectory());
        }

        // format of timestamp in the log file name
        _dateFormatter = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());

        // pattern of the timestamp embedded in the log file name
        _datePattern = Pattern.compile("[0-9]*-[0-9]*\\.txt");

        // One shared Calendar that every getLogFileDate parse overwrites and hands back to
        // callers.
        _lastParsedLogCreationDate = new GregorianCalendar();

        // The UID is fixed into the pattern here. Files named with any other UID are never listed,
        // rotated or deleted by this manager.
        String deviceUID = MoxiDefaults.defaults().UUID();

        // pattern of the log file name
        _logPattern = Pattern.compile(LOG_FILE_PREFIX + deviceUID + "-[0-9]*-[0-9]*\\.txt");
    }

    /**
     * Deleting old log files to maintain the specified max number of log files in the directory.
     */
    private void deleteOldLogFiles() {
        // Sorted oldest first, so deleting from index 0 upward removes the oldest files.
        List<File> files = getLogFilesByDate();

        int index = 0;
        int numLogFiles = files.size();
        // With a limit of 3 and 5 files, the two oldest go. A limit of 0 deletes every log file,
        // including the current one.
        while ( numLogFiles > _maximumNumberOfLogFiles ) {
            // Always delete the oldest file
            File deleteFile = files.get(index);
            // The delete result is not checked, so the count drops even when deletion fails.
            deleteFile.delete();
            numLogFiles--;
            index++;
        }
    }

    /**
     * Specifies the default logging directory if a logging directory is not specified on creation of the LogFileManager.
     *
     * @returns String the path of the default logging directory.
     */
    private String defaultLogsDirectory() {
        // mkdir creates only the final "logs" level under the app files directory.
        File defaultDir = new File(_context.getFilesDir().getPath() + DEFAULT_LOG_DIR);
        if ( !defaultDir.isDirectory() ) {
            defaultDir.mkdir();
        }

        return defaultDir.getAbsolutePath();
    }

    /**
     * Specifies if the log files directory is available and it creates one if one does not exist.
     *
     * @returns boolean returns true if the log files directory is available or if it is created successfully.
     */
    private boolean checkLogsDirectory() {
        boolean success = true;

        if ( !_logsDirectory.isDirectory() ) {
            // mkdir, not mkdirs, so the parent of a custom logging location must already exist.
            if ( !_logsDirectory.mkdir() ) {
                Log.e(TAG, "Error creating logs directory");
                success = false;
            }
        }

        return success;
    }

    /**
     * Specifies if a given file is a valid log file.
     *
     * @param file Log File to check.
     * @returns boolean returns true if the file is a log file.
     */
    private boolean isLogFile(File file) {
        Matcher matcher = _logPattern.matcher(file.getName());
        boolean isLogFile = matcher.matches();
        return (isLogFile);
    }

    /**
     * Creates a new log file named after the device id and the current time.
     *
     * @returns file Log File to write log messages to.
     */
    private File createNewLogFile() {

        // Include the device id in the file name.
        String deviceUID = MoxiDefaults.defaults().UUID();

        // Names have one-second resolution. Two files created in the same second get the same
        // name, and createNewFile then leaves the existing file as it is.
        String dateString = _dateFormatter.format(new GregorianCalendar().getTime());
        String fileName = new String(LOG_FILE_PREFIX + deviceUID + "-" + dateString + LOG_FILE_EXTENSION);

        File newFile = new File(_logsDirectory + "/" + fileName);

        // The result is ignored. If the directory is missing, createNewFile throws, pruning is
        // skipped and the file is still returned.
        checkLogsDirectory();

        // Pruning runs after the new file exists, so the new file counts toward the limit and
        // displaces the oldest one.
        try {
            // create the file on storage
            newFile.createNewFile();

            // and remove oldest log, if necessary
            deleteOldLogFiles();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return newFile;
    }

    /**
     * Checks that the specified log file exists and is writable, creating it if it does not exist.
     *
     * @returns boolean returns true if the log file exists or is successfully created, and is writable.
     */
    private boolean checkFile(File file) {
        boolean success;

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        // A read-only file is made writable if possible before failure is reported.
        if (file.canWrite() || file.setWritable(true)) {
            success = true;
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Writes a log message to the current logging file. If a current logging file is not available then a new one is created.
     *
     * @param logMessage the message to write to a log file
     */
    public void writeLogToFile(String logMessage) {
        // need to synchronize File I/O as it is not synchronized by default.
        synchronized (this) {
            // not yet given a first log file
            if (_currentLogFile == null) {
                // load the most recent log file
                setCurrentLogFile(loadCurrentLogFile());
            } else {
                // A file without a writer remains when opening the FileWriter failed, so opening
                // is retried here.
                if (_currentFileWriter == null) {
                    // reopen a writer for the current log file
                    setCurrentLogFile(_currentLogFile);
                }
            }

            // check that the current log file is appropriate to write to for this message size
            if (!isCurrentLogFileValid(logMessage.length())) {

                // current log file missing, too old or full: close it
                closeCurrentFile();

                // and open a new file
                setCurrentLogFile(createNewLogFile());
            }
            // Any failure, including a writer that could never be opened, drops the message
            // without notice.
            try {
                // write the message and endline to the log file buffer
                _currentFileWriter.write(logMessage);
                _currentFileWriter.write(LINE_SEPARATOR);

                // commit the write operation
                _currentFileWriter.flush();

            } catch (Exception e) {
                // write failures are ignored
            }
        }
    }


    /**
     * Sets the current log file and opens a writer appending to it.
     *
     * @params newLogFile new log file
     */
    private void setCurrentLogFile(File newLogFile) {
        // The lock is reentrant, so callers already holding it from writeLogToFile pass straight
        // through.
        synchronized(this) {
            // On failure, the previous file and writer stay as they were.
            if (checkFile(newLogFile)) {
                _currentLogFile = newLogFile;
                try {
                    // enable reuse via append
                    _currentFileWriter = new FileWriter(_currentLogFile, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "Error: Cannot access log file");
            }
        }
    }

    /**
     * Loads the most recent log file. It creates a new log file if none exists.
     *
     * @returns file an existing log file or a new log file.
     */
    private File loadCurrentLogFile() {
        File currentFile = null;
        // The newest file is the last element. It is reused even if old or full, because the next
        // validity check rolls it over.
        List<File> files = getLogFilesByDate();

        // there's no log file at all, create one and go!
        if (files.size() == 0) {
            currentFile = createNewLogFile();
        } else {
            // load the most recent log
            currentFile = files.get(files.size() - 1);
        }

        return currentFile;
    }

    /**
     * Specifies if the current log file is valid based on its size and creation date. The log file must be less than a day
     * old and must not exceed the max size after the write.
     *
     * @params bytes number of bytes about to be written.
     *
     * @returns boolean is current log file is valid for the write.
     */
    private boolean isCurrentLogFileValid(long bytes) {
        boolean isValid;

        synchronized (this) {
            if (_currentLogFile == null) {
                isValid = false;
            } else {

                // get the creation time of the last log file from its filename
                Calendar currentLogCreationTime = getLogFileDate(_currentLogFile);
                Calendar yesterdayTime = new GregorianCalendar();
                // LOGMANAGER_ROLLING_FREQUENCY is 86,400,000 ms, so a file named at 09:00 becomes
                // stale after 09:00 the next day.
                yesterdayTime.add(Calendar.MILLISECOND, -LogManager.LOGMANAGER_ROLLING_FREQUENCY);

                // more than 24 hours old, new log required
                if (currentLogCreationTime.before(yesterdayTime)) {
                    isValid = false;
                } else {

                    // check its size AFTER the contemplated write
                    // and if the new message makes it too big, a new log is required
                    if (_currentLogFile.length() + bytes > _maximumSizeOfLogFiles) {
                        // The size passed in is the message's character count, while length() is
                        // the file's size in bytes.
                        isValid = false;
                    } else {
                        isValid = true;
                    }
                }
            }
        }

        return isValid;
    }

    /**
     * Closes the writer of the current log file and clears the current log file.
     */
    public void closeCurrentFile() {
        synchronized (this) {
            if (_currentFileWriter != null) {

                Log.i(TAG, "Closing log file");

                // If close throws, the writer and file both stay set.
                try {
                    _currentFileWriter.close();
                    _currentFileWriter = null;
                    _currentLogFile = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns a list of all the log files.
     *
     * @returns listOfLogFiles list of all the log files in the log directory.
     */
    public List<File> getLogFiles() {
        // Requires the logs directory to exist, because listFiles() returns null otherwise.
        File[] listOfLogFiles = _logsDirectory.listFiles();
        ArrayList<File> result = new ArrayList<File>(listOfLogFiles.length);

        int len = listOfLogFiles.length;
        for ( int i=0; i<len; i++ ) {
            File file = listOfLogFiles[i];

            // Only names of the form log-<UID>-<digits>-<digits>.txt count.
            if ( isLogFile(file) ) {
                result.add(listOfLogFiles[i]);
            }
        }

        result.trimToSize();
        return result;
    }

    /**
     * Returns a list of all the log files sorted by creation date.
     *
     * @returns list of all the log files sorted by creation date.
     */
    private List<File> getLogFilesByDate() {
        List<File> list = getLogFiles();

        // Order the files ascending
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Read the millis at once. getLogFileDate returns the same Calendar for every
                // file, so the call for rhs overwrites the one for lhs.
                long lTime = getLogFileDate(lhs).getTimeInMillis();
                long rTime = getLogFileDate(rhs).getTimeInMillis();

                if ( lTime < rTime ) {
                    return(-1);
                } else if ( lTime > rTime ) {
                    return(1);
                } else {
                    return(0);
                }
            }
        });
        return list;
    }

    /**
     * Returns the file creation date from the specified file.
     *
     * @param file Log file to get the creation date from.
     *
     * @returns dateCreated creation date of the specified file.
     */
    private Calendar getLogFileDate(File file) {
        String filename = file.getName();
        GregorianCalendar result;

        // Single-entry cache keyed by file name. It skips parsing only when the same name is asked
        // for twice in a row.
        if ( _nameOfLastParsedLogFile != null && _nameOfLastParsedLogFile.contentEquals(filename) ) {
            // Previously Parsed the file, no need to do it again.
            result = _lastParsedLogCreationDate;
        } else {
            // This is a file we haven't parsed yet.
            Matcher matcher = _datePattern.matcher(filename);
            try {
                // If nothing matches, group() throws and the catch returns null.
                matcher.find();
                String dateString = matcher.group();
                // Drops the extension to leave "yyyyMMdd-HHmmss", which is parsed in the default
                // time zone, the same zone the name was written in.
                _lastParsedLogCreationDate.setTime(_dateFormatter.parse(dateString.replace(LOG_FILE_EXTENSION, "")));

                // Set the name of the last parsed file.
                _nameOfLastParsedLogFile = filename;
                result = _lastParsedLogCreationDate;
            } catch ( Exception e ) {
                Log.e(TAG, "Could not parse log file: " + filename);
                result = null;
            }
        }

        return result;
    }

    /**
     * Returns the specified log file.
     *
     * @param filename Return specified log file.
     *
     * @returns specified log file
     */
    public File getLogFile(String filename) {
        File retFile;

        // Resolved inside the logs directory. A name that does not exist gives null.
        retFile = new File(_logsDirectory.getAbsolutePath() + "/" + filename);

        // non-existent file name
        if (!retFile.exists()) {
            retFile = null;
        }

        return retFile;
    }

    /**
     * Sets the maximum number of log files and deletes any old log files.
     *
     * @param num maximum number of log files allowed.
     */
    public void setMaximumNumberOfLogFiles(int num) {
        // Takes effect immediately: lowering the limit deletes the oldest files right away.
        _maximumNumberOfLogFiles = num;
        deleteOldLogFiles();
    }

    /**
     * Sets the maximum size of each log file.
     *
     * @param bytes size of the maximum allowed log file.
     */
    public void setMaximumSizeOfLogFiles(long bytes) {
        // Only checked on the next write, so existing files are not shrunk.
        _maximumSizeOfLogFiles = bytes;
    }
}
