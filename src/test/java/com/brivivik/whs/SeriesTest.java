/*
 * Records a series from the guide with new episodes only, then edits a rule from the Series
 * screen, reorders the priorities by dragging and deletes the new series, checking each change on
 * the portal's gateway stub. The gateway already has one series, Harbor Lights, so the new one is
 * the second in its map. The array taken from that map is kept and polled to see the limit and
 * priority change.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import stubs.Host;
import stubs.Portal;

/** J15 and J16: record a series with its options, the series rule screen and the priorities. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class SeriesTest {

    @Test
    public void recordSeriesEditRulePrioritiesAndDelete() throws Exception {
        Screen.signIn();
        Screen.tap("Guide");
        Screen.tap("Lockdown");
        // The first Record series tap opens the options; the second, after the choice, confirms
        // them.
        Screen.tap("Record series");
        Screen.choose(R.id.options_accepts_spinner, "New episodes only");
        Screen.tap("Record series");
        Host.await("the series", () -> Screen.gateway().series.size() == 2);
        Portal.Series[] series = Screen.gateway().series.values().toArray(new Portal.Series[2]);
        assertEquals("Midnight Files", series[1].showing.program.title);
        // repeats is false because New episodes only was chosen.
        assertFalse(series[1].repeats);
        Screen.await("Series recording");
        Screen.back();

        Screen.tap("Recordings");
        Screen.drawer("Series");
        Screen.await("Midnight Files");
        Screen.tap("Harbor Lights");
        Screen.await("Low Tide");
        // switching from time to title keeps the direction: still ascending
        Screen.tap("Title");
        RecordedTvTest.assertOrder("Homecoming", "Low Tide", "Salt and Iron", "Winter Moorings");
        Screen.tap("Options");
        Screen.choose(R.id.options_episode_limit_spinner, "3 episodes");
        Screen.tap("Save series");
        // series[0] is Harbor Lights, whose options were just saved with the 3-episode limit.
        Host.await("the new options", () -> series[0].limit == 3);
        Screen.back();

        Screen.drawer("Priorities");
        // Priorities opens only after text is typed into a dialog and OK is tapped.
        Screen.type("1234");
        Screen.tap("OK");
        Screen.await("Midnight Files");
        RecordedTvTest.assertOrder("Harbor Lights", "Midnight Files");
        // Dragging puts Midnight Files on top; after saving it should hold priority 0 and Harbor
        // Lights 1, lower meaning higher in the list.
        Screen.drag("Midnight Files", "Harbor Lights");
        RecordedTvTest.assertOrder("Midnight Files", "Harbor Lights");
        Screen.tap("Save");
        Host.await("the new priorities", () -> series[1].priority == 0);
        assertEquals(1, series[0].priority);
        Screen.back();

        Screen.tap("Midnight Files");
        Screen.tap("Delete");
        Screen.tap("Yes");
        Host.await("the series deleted", () -> Screen.gateway().series.size() == 1);
        // the episode on now stays recorded, the upcoming ones go
        assertEquals(1, Collections.frequency(RecordedTvTest.recordings(), "Midnight Files"));
        Screen.back();
        Screen.await("Harbor Lights");
        // Once back on the series list, Midnight Files must no longer appear anywhere in the
        // screen text.
        assertTrue(Screen.text().indexOf("Midnight Files") < 0);
    }
}
