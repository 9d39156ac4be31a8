package com.brivivik.whs;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/** J18: search from the action-bar menu by title, keyword and cast; a group, an item, a person. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchFindsByEachChoiceAndOpensGroupsItemsAndPeople() {
        Activity search = Ui.search(Flows.signIn(), "Harbor");
        Ui.assertShows(search, "Harbor Lights", "episodes", "Summer Harbor");

        Ui.tap(search, "Harbor Lights");
        Activity group = Host.follow();
        Host.await("the group's airings", () -> Host.screenText(group).contains("Homecoming"));
        Ui.tap(group, "Homecoming");
        Host.await("the details", () -> Host.screenText(group).contains("S2\nE8\n"));
        Ui.assertShows(group, "A coastal town keeps its secrets while the harbour master keeps watch.");
        Ui.back(search, group);
        Ui.back(search, group);

        search.findViewById(R.id.search_filter_by_title).performClick();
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
