/*
 * Static helpers that read a named column from a Cursor, falling back to a default when the column
 * is absent or, for most readers, SQL NULL. Booleans are stored as integers and calendars as whole
 * seconds since the epoch.
 */
package com.brivivik.whs.util.db;

import android.database.Cursor;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class ColumnHelper {

    /**
     * Returns true when the column exists and is non-NULL; an absent column gives the default.
     */
    public static boolean exists(Cursor cursor, String rColumnName, boolean bDefault) {

        int ndx;
        ndx = cursor.getColumnIndex(rColumnName);
        if (ndx >= 0) {
            return (!cursor.isNull(ndx));
        }
        else {
            return bDefault;
        }
    }

    public static String getCursorString(Cursor cursor, String rColumnName, String rDefault) {

        int ndx;
        ndx = cursor.getColumnIndex(rColumnName);
        if (ndx >= 0) {
            String tmp = cursor.getString(ndx);
            // A non-null string or a non-NULL cell returns the stored value; only NULL or a
            // missing column gives the default.
            if (tmp != null || !cursor.isNull(ndx)) {
                return tmp;
            }
        }
        return rDefault;
    }

    public static int getCursorInteger(Cursor cursor, String rColumnName, int nDefault) {

        int ndx;
        ndx = cursor.getColumnIndex(rColumnName);
        if (ndx >= 0) {
            int tmp = cursor.getInt(ndx);
            // A read of 0 is checked with isNull so a stored 0 is kept and only NULL falls back.
            if (tmp != 0 || !cursor.isNull(ndx)) {
                return tmp;
            }
        }
        return nDefault;
    }

    public static long getCursorLong(Cursor cursor, String rColumnName, long nDefault) {

        int ndx;
        ndx = cursor.getColumnIndex(rColumnName);
        if (ndx >= 0) {
            long tmp = cursor.getLong(ndx);
            if (tmp != 0 || !cursor.isNull(ndx)) {
                return tmp;
            }
        }
        return nDefault;
    }

    /**
     * Only exactly 1 reads as true; 2 or -1 read false. The default is passed through as 1 or 0.
     */
    public static boolean getCursorBoolean(Cursor cursor, String rColumnName, boolean bDefault) {

        int rVal = 0;
        if (bDefault) {
            rVal = 1;
        }

        rVal = getCursorInteger(cursor, rColumnName, rVal);
        return (rVal == 1);
    }

    /**
     * The default is converted to seconds and back, so sub-second parts are lost: 1500 ms comes
     * back as 1000 ms.
     */
    public static Calendar getCursorCalendar(Cursor cursor, String rColumnName, long nDefaultMs) {

        long nSecs;
        Calendar cal;
        nSecs = getCursorLong(cursor, rColumnName, nDefaultMs / 1000L);

        cal = new GregorianCalendar();
        cal.setTimeInMillis(nSecs * 1000L);
        return cal;
    }

    public static long getSelectionLong(Calendar cal) {
        return cal.getTimeInMillis() / 1000L;
    }

}
