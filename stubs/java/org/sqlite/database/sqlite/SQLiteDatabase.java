// Stand-in for the sqlite.org Android bindings (org.sqlite.database), handing on to android.database.sqlite.
package org.sqlite.database.sqlite;

import android.database.Cursor;
import android.os.Build;

import java.text.Normalizer;
import java.util.regex.Pattern;

/**
 * A database connection, wrapping one android SQLiteDatabase. The SQL is fitted to the android SQLite:
 * the collation LOCALE_COLLATOR becomes the built-in LOCALIZED one (which follows the default locale),
 * the icu_load_collation call that loaded it is dropped, and unaccented(text) is registered on the
 * connection. Errors come as {@link SQLiteException}.
 */
public final class SQLiteDatabase {

    /**
     * Makes the cursor of each query.
     */
    public interface CursorFactory {

        Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query);
    }

    private static final Pattern s_loadCollation = Pattern.compile("(?i)icu_load_collation\\s*\\([^)]*\\)\\s*,\\s*");
    private static final Pattern s_localeCollator = Pattern.compile("(?i)COLLATE\\s+LOCALE_COLLATOR\\b");
    private static final Pattern s_unaccented = Pattern.compile("(?i)\\bunaccented\\s*\\(");
    private static final Pattern s_marks = Pattern.compile("\\p{Mn}+");

    final android.database.sqlite.SQLiteDatabase _db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        _db = db;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            db.setCustomScalarFunction("unaccented", SQLiteDatabase::unaccented);
        }
    }

    /**
     * The text without its diacritics: "Crème Brûlée" gives "Creme Brulee".
     */
    private static String unaccented(String text) {
        return text == null ? null : Normalizer.normalize(
                        s_marks.matcher(Normalizer.normalize(text, Normalizer.Form.NFD)).replaceAll(""), Normalizer.Form.NFC);
    }

    /**
     * The SQL as the android SQLite runs it. Before Android 11 no function can be registered, so
     * unaccented(x) becomes (x).
     */
    private static String fit(String sql) {
        sql = s_localeCollator.matcher(s_loadCollation.matcher(sql).replaceAll("")).replaceAll("COLLATE LOCALIZED");
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? sql : s_unaccented.matcher(sql).replaceAll("(");
    }

    public void execSQL(String sql) {
        try {
            _db.execSQL(fit(sql));
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.from(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            _db.execSQL(fit(sql), bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.from(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return _db.rawQuery(fit(sql), selectionArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.from(e);
        }
    }

    public void beginTransaction() {
        try {
            _db.beginTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.from(e);
        }
    }

    public boolean inTransaction() {
        return _db.inTransaction();
    }

    public void setTransactionSuccessful() {
        _db.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            _db.endTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.from(e);
        }
    }

    public void setForeignKeyConstraintsEnabled(boolean enable) {
        try {
            _db.setForeignKeyConstraintsEnabled(enable);
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.from(e);
        }
    }

    public boolean isReadOnly() {
        return _db.isReadOnly();
    }

    public String getPath() {
        return _db.getPath();
    }

    public void close() {
        _db.close();
    }
}
