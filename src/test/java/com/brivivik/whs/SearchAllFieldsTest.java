/*
 * Runs the query that the search screen builds, set to search all fields, directly against the
 * downloaded guide database, and checks which program titles each text finds. The titles helper
 * builds the SQL, fills its named placeholders, binds the text as a LIKE pattern and collects
 * distinct titles in sorted order, so each assertion compares one fixed string.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.brivivik.whs.util.NamedFormatter;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.db.query.SearchQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeSet;

/**
 * J18: the search over all fields (no screen chooses it) matches titles, descriptions and the
 * names of the cast and crew, on the guide the app downloaded, the way the search screen runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAllFieldsTest {

    @Test
    public void allFieldsMatchCastEpisodeTitleDescriptionAndTitle() {
        Flows.signIn();
        // The lower-case texts rely on SQLite's LIKE, which ignores ASCII case by default.
        assertEquals("[Harbor Lights, The Long Orbit]", titles("marlowe"));
        assertEquals("[City Derby]", titles("rovers vs"));
        assertEquals("[Desert Wind]", titles("drifter"));
        assertEquals("[Paper Boats]", titles("paper"));
    }

    private static String titles(String text) {
        // NamedFormatter fills the named placeholders: date_now is the current Unix time in
        // seconds, the order is ascending and rows are capped at 500.
        String query = NamedFormatter.format(SearchQuery.buildQuery(text, SearchQuery.SearchValueBy.ALL,
                SearchQuery.SearchSource.ALL, false, false, false, true, true, "ASC", new ShowingFilter()),
                Map.of("date_now", String.valueOf(System.currentTimeMillis() / 1000), "asc_desc", "ASC", "limit_value", "500"));
        // The text is bound as "%text%", so it may match anywhere in a field; "rovers vs" still
        // needs both words next to each other in that order.
        Cursor c = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll, query,
                null, new String[] {"%" + text + "%"}, null);
        // A TreeSet keeps one sorted copy of each title, so a program with several matching
        // airings counts once, and its toString gives the bracketed, comma-separated form asserted
        // above.
        TreeSet<String> titles = new TreeSet<>();
        while (c.moveToNext()) {
            titles.add(c.getString(c.getColumnIndex("program_title")));
        }
        c.close();
        return titles.toString();
    }
}
