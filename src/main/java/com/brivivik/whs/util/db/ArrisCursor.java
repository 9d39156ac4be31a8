/*
 * SQLite cursor that, while debug logging is on, keeps a process-wide count of open cursors and
 * logs it every 20th change with the query text. It also catches exceptions from getCount and
 * onMove, logging them and returning 0 or false so reads of a closed window do not propagate.
 */
package com.brivivik.whs.util.db;

import android.util.Log;

import com.brivivik.whs.util.logging.LogManager;

import java.util.concurrent.atomic.AtomicLong;

import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteCursorDriver;
import org.sqlite.database.sqlite.SQLiteQuery;

public class ArrisCursor extends SQLiteCursor {

    /**
     * Interval at which to print the cursor-related debug information. Value is
     * {@value} .
     */
    private static final int OUTPUT_MOD = 20;
    private static final boolean _isDebug = false;
    private static final String TAG = ArrisCursor.class.getSimpleName();

    /**
     * Shared by all instances; it moves only when LogManager.isDebug() is true at construction or
     * close, so toggling debug can leave the count off.
     */
    private static AtomicLong s_cursorCount = new AtomicLong(0);

    private String m_shortQuery;

    public ArrisCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        super(driver, editTable, query);

        init(query.toString());
    }

    /**
     * Holds the query's full toString text for the log line.
     */
    private void init(String query) {
        m_shortQuery = query;
        if (LogManager.isDebug()) {
            logCursorCount(true);
        }
    }

    // overridden for extra query tracking for debugging purposes
    @Override
    public void close() {
        super.close();

        if (LogManager.isDebug()) {
            logCursorCount(false);
        }
    }

    //
    // Workaround to avoid app abort when called when in process of
    // shutting down.
    //
    @Override
    public int getCount() {

        int result = 0;

        try {
            // On failure the cursor reports 0 rows, so callers treat it as empty.
            result = super.getCount();
        }
        catch (Exception e) {
            Log.e(TAG, "failed to get count due to closed cursor window");
        }

        return result;
    }

    //
    // Workaround to avoid app abort when called when in process of
    // shutting down.
    //
    @Override
    public boolean onMove(int oldPosition, int newPosition) {

        boolean result = false;

        try {
            // Returning false refuses the move, leaving the caller at no valid row.
            result = super.onMove(oldPosition, newPosition);
        }
        catch (Exception e) {
            Log.e(TAG, "failed to move position due to closed cursor window");
        }

        return result;
    }

    private void logCursorCount(boolean increment) {
        long count;

        if (increment) {
            count = s_cursorCount.incrementAndGet();
        }
        else {
            count = s_cursorCount.decrementAndGet();
        }

        // Logs when the count is a multiple of 20, on either direction: reaching 20 or 40, or
        // dropping back to 20 or 0.
        if ((count % OUTPUT_MOD) == 0) {
            Log.d(TAG, String.format("cursors: op=%s number=%d query=%s", increment ? "inc" : "dec", count,
                            m_shortQuery));
        }
    }

}
