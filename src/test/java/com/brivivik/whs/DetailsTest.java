/*
 * Walks a showing's details screen opened from the dashboard: summary facts, more airings, cast
 * and crew, one cast member's other showings, the channel's schedule and, for a series, its
 * upcoming episodes. Each section first waits for text that arrives later, then asserts. The
 * h1200dp qualifier gives a tall screen so each list's rows are laid out for the text checks.
 */
package com.brivivik.whs;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.Host;

/** J21: a showing's details from the dashboard: information, airings, cast and crew, more like this, channel, episodes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DetailsTest {

    @Test
    public void detailsShowInfoAiringsCastMoreLikeThisChannelAndEpisodes() {
        Activity main = Flows.signIn();
        Host.await("the dashboard", () -> Host.screenText(main).contains("The Long Orbit"));
        Ui.tap(main, "The Long Orbit");
        Activity details = Host.follow();
        Host.await("more like this", () -> Host.screenText(details).contains("More like this"));
        Ui.assertShows(details, "A stranded crew must bring their damaged station home.", "PG-13",
                "Genre: Action, Science Fiction", "Length: 120 min", "Released: 2012", "More like this\nPaper Boats\n");

        Ui.tap(details, "More airings");
        // In the airings list the channel number sits on its own line before the title, so each
        // expected string spans both: channels 2 and 21 here.
        Ui.assertShows(details, "\n2\nThe Long Orbit\n", "\n21\nThe Long Orbit\n");
        Ui.tap(details, "Cast & Crew");
        Ui.assertShows(details, "Cast\nAda Marlowe\nJonah Pike\nCrew\nKira Nakamura\nDirector\n");
        Ui.tap(details, "Ada Marlowe");
        Host.await("her showings", () -> Host.screenText(details).contains("Harbor Lights"));
        // The person view lists her showings, among them this film and a series' episodes.
        Ui.assertShows(details, "The Long Orbit", "episodes");
        Ui.back(main, details);

        // The tab is selected again before the channel button is clicked, since the person view
        // was the last one shown.
        Ui.tap(details, "Details");
        details.findViewById(R.id.showing_ch_info).performClick();
        Host.await("the channel's schedule", () -> Host.screenText(details).contains("Desert Wind"));
        Ui.assertShows(details, "Desert Wind", "Night Train");
        Ui.back(main, details);
        // Two back steps close the channel schedule and the details screen, returning to the
        // dashboard, which the next wait checks.
        Ui.back(main, details);

        Host.await("the dashboard again", () -> Host.screenText(main).contains("Salt and Iron"));
        Ui.tap(main, "Salt and Iron");
        Activity episode = Host.follow();
        Host.await("upcoming episodes", () -> Host.screenText(episode).contains("Upcoming episodes"));
        Ui.assertShows(episode, "Harbor Lights", "Low Tide", "Winter Moorings");
    }
}
