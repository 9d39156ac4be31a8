package com.brivivik.whs.util.logging;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the log files of files/logs, read-only, to the mail app the logs are sent with:
 * content://com.brivivik.whs.logs/&lt;file name&gt;.
 */
public class LogFileProvider extends ContentProvider {

    private static final String TAG = LogFileProvider.class.getSimpleName();

    public static final String AUTHORITY = "com.brivivik.whs.logs";
    private static final String LOG_DIR = "logs";

    /**
     * @return the content URI of the named log file, or null if there is no such file
     */
    public static Uri getLogContentUri(String name, Context context) {
        if (!getLogFile(context, name).isFile()) {
            return null;
        }
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
    }

    private static File getLogFile(Context context, String name) {
        // Only the last segment is used, so a URI cannot reach outside the logs directory.
        return new File(new File(context.getFilesDir(), LOG_DIR), new File(name).getName());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = getLogFile(getContext(), uri.getLastPathSegment());
        if (!file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Answers the display name and size of a file, which mail apps ask for.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = getLogFile(getContext(), uri.getLastPathSegment());
        if (!file.isFile()) {
            return null;
        }
        if (projection == null) {
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "text/plain";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException(TAG + " is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(TAG + " is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(TAG + " is read-only");
    }
}
