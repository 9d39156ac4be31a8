/*
 * Searches from the signed-in main screen and opens each kind of result. The channel icon in a
 * result row opens that channel's schedule, a title opens its group and then an airing's details,
 * the title and keyword filter buttons change what "coastal" finds, and a cast-and-crew search
 * opens a person's showings. Each opened activity is followed through the host, awaited on its own
 * text, and closed with Ui.back to return to the search.
 */
package com.brivivik.whs;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/** J18: search from the action-bar menu by title, keyword and cast; a channel, a group, an item, a person. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchFindsByEachChoiceAndOpensChannelsGroupsItemsAndPeople() {
        Activity search = Ui.search(Flows.signIn(), "Harbor");
        Ui.assertShows(search, "Harbor Lights", "episodes", "Summer Harbor");

        View row = Flows.text(search, "Harbor Lights");
        // Climbs from the title's text view to its list row, because the channel icon is looked up
        // in the row, not under the text view.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.result_channel_iv).performClick();
        // Host.idle runs the work queued by the click before the started activity is followed.
        Host.idle();
        Activity channel = Host.follow();
        // The schedule counts as loaded once its text ends with either channel name.
        Host.await("the channel's schedule", () -> Host.screenText(channel).matches("(?s).*(Northline HD|Valley Television)\n$"));
        Ui.assertShows(channel, "Harbor Lights");
        Ui.back(search, channel);

        Ui.tap(search, "Harbor Lights");
        Activity group = Host.follow();
        Host.await("the group's airings", () -> Host.screenText(group).contains("Homecoming"));
        Ui.tap(group, "Homecoming");
        Host.await("the details", () -> Host.screenText(group).contains("S2\nE8\n"));
        Ui.assertShows(group, "A coastal town keeps its secrets while the harbour master keeps watch.");
        // Backs out twice, once from the details and once from the group, since both were shown in
        // the group activity.
        Ui.back(search, group);
        Ui.back(search, group);

        search.findViewById(R.id.search_filter_by_title).performClick();
        // "coastal" is in Harbor Lights' description but not its title, so the title search finds
        // nothing, and switching to keyword finds it without retyping.
        Ui.searchFor(search, "coastal");
        Ui.assertShows(search, "No results");
        search.findViewById(R.id.search_filter_by_keyword).performClick();
        Host.await("results by keyword", () -> Host.screenText(search).contains("Harbor Lights"));

        search.findViewById(R.id.search_filter_by_cast_and_crew).performClick();
        Ui.searchFor(search, "marlowe");
        Ui.assertShows(search, "Ada Marlowe\nActor\n");
        Ui.tap(search, "Ada Marlowe");
        Activity person = Host.follow();
        Host.await("her showings", () -> Host.screenText(person).contains("Iron Coast"));
        Ui.assertShows(person, "Harbor Lights", "The Long Orbit");
    }
}
