/*
 * Searches for "Night" on a 1200dp-high screen and checks how each option narrows the five
 * possible results and how the sort buttons reorder them. Each option change opens the options
 * activity from the menu, follows it through the host, changes one setting, goes back, and waits
 * until the progress view is hidden and a results line shows, so each assertion reads the
 * refreshed list. The results helper counts which of the five known titles appear and requires
 * exactly the expected ones.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import stubs.Host;

/**
 * J18: the search options (source, HD, favourites, genre, rating) and the sort change the results;
 * a group lists its on-demand title by year.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SearchOptionsTest {

    @Test
    public void optionsAndSortChangeTheResults() {
        Activity search = Ui.search(Flows.signIn(), "Night");
        // With no option set, all five titles appear.
        results(search, "Basketball Tonight", "Deep Reef: Night Dive", "Midnight Files", "Night Train", "Title Fight Night");
        Ui.tap(search, "Night Train");
        Activity group = Host.follow();
        // The group screen is awaited until its Night Train row is laid out, so the start of its
        // text can then be checked.
        Host.await("the group's airings", () -> Host.screenText(group).contains("\n21\nNight Train\n"));
        assertTrue("the on-demand row: title and year, no channel or air time",
                Host.screenText(group).startsWith("Night Train\n2011\n21\n"));
        Ui.back(search, group);

        // Each option is set back after its check (All, the switch toggled again, All genres, Any
        // rating), so every check starts from the full five results.
        choose(search, "Source", "On Demand");
        results(search, "Deep Reef: Night Dive", "Night Train");
        choose(search, "Source", "All");
        toggle(search, R.id.hd_only_switch);
        results(search, "Basketball Tonight", "Night Train", "Title Fight Night");
        toggle(search, R.id.hd_only_switch);
        toggle(search, R.id.favorites_only_switch);
        assertTrue(Host.screenText(search).contains("No results"));
        toggle(search, R.id.favorites_only_switch);
        choose(search, "Genre", "Sports");
        results(search, "Basketball Tonight", "Title Fight Night");
        choose(search, "Genre", "Documentary");
        results(search, "Deep Reef: Night Dive");
        choose(search, "Genre", "All genres");
        choose(search, "TV rating", "TV-G");
        results(search, "Basketball Tonight", "Deep Reef: Night Dive");
        choose(search, "TV rating", "Any rating");

        // The screen is read before and after the alpha sort button is pressed; the asserts expect
        // the press to put Title Fight Night ahead of Basketball Tonight.
        String byTitle = Host.screenText(search);
        search.findViewById(R.id.search_sort_alpha_rb).performClick();
        wait(search);
        String byTitleDown = Host.screenText(search);
        assertTrue(byTitle.indexOf("Basketball Tonight") < byTitle.indexOf("Title Fight Night"));
        assertTrue(byTitleDown.indexOf("Title Fight Night") < byTitleDown.indexOf("Basketball Tonight"));
        search.findViewById(R.id.search_sort_time_rb).performClick();
        wait(search);
        // Sorting by time puts Basketball Tonight ahead of Deep Reef: Night Dive.
        assertTrue(Host.screenText(search).indexOf("Basketball Tonight") < Host.screenText(search).indexOf("Deep Reef: Night Dive"));
    }

    /** Asserts the result groups are these titles, of the five the search for "Night" can give. */
    private static void results(Activity search, String... titles) {
        String screen = Host.screenText(search);
        int shown = 0;
        // The line break after Night Train means a longer line that only starts with those words
        // is not counted.
        for (String title : new String[] {"Basketball Tonight", "Deep Reef: Night Dive", "Midnight Files", "Night Train\n", "Title Fight Night"}) {
            shown += screen.contains(title) ? 1 : 0;
        }
        for (String title : titles) {
            assertTrue("no \"" + title + "\" in\n" + screen, screen.contains(title));
        }
        // Comparing the count catches extra titles: if HD only still showed Deep Reef, shown would
        // be 4 against the 3 given and the failure prints the screen.
        assertTrue(screen, shown == titles.length);
    }

    /** In the options, picks the choice for the row, then goes back to the results. */
    private static void choose(Activity search, String row, String choice) {
        Ui.menu(search, R.id.options);
        Activity options = Host.follow();
        Ui.tap(options, row);
        Ui.tap(options, choice);
        Host.pass(Duration.ofSeconds(1));
        Ui.back(search, options);
        wait(search);
    }

    private static void toggle(Activity search, int id) {
        Ui.menu(search, R.id.options);
        Activity options = Host.follow();
        options.findViewById(id).performClick();
        Ui.back(search, options);
        wait(search);
    }

    private static void wait(Activity search) {
        // Both conditions must hold; (?s) lets the dots span the line breaks of the multi-line
        // screen text, so "results" may sit on any line.
        Host.await("the results", () -> !search.findViewById(R.id.progress).isShown()
                && Host.screenText(search).matches("(?s).*(results|No results).*"));
    }
}
