/*
 * Tests the guide's options. It turns on HD only and checks that channel 4 disappears. It picks
 * the Drama genre, which replaces the grid with the stacked list, and checks that a round trip
 * through another tab keeps that list. Picking all genres must bring back the grid with HD only
 * still applied, and a restart must keep it too. The helpers options and pick open the options
 * overlay and choose within it.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivivik.whs.app.MainActivity;

import java.time.Duration;

import stubs.Host;

/** J11: the guide options filter the channels; a genre switches to the stacked list and back; the choices persist. */
@RunWith(RobolectricTestRunner.class)
public class GuideFiltersTest {

    @Test
    public void hdAndGenreFiltersPersist() {
        MainActivity main = Flows.signIn();
        Ui.tab(main, R.id.guide_menu_item_id);
        Host.await("the guide", () -> GuideGridTest.shows(main, "Deep Reef"));

        Activity options = options(main);
        options.findViewById(R.id.hd_only_switch).performClick();
        // Each options overlay is closed with Ui.back before the guide is checked, and a fresh one
        // is opened for the next change.
        Ui.back(main, options);
        // HD channels 2, 9, 21 and 99; not 4
        Host.await("HD channels only", () -> GuideGridTest.shows(main, "21") && !GuideGridTest.shows(main, "4"));

        options = options(main);
        pick(options, "Genre", "Drama");
        Ui.back(main, options);
        Host.await("drama on HD channels", () -> GuideGridTest.shows(main, "Desert Wind"));
        // With a genre chosen, the grid's root is hidden; the stacked root is checked after the
        // tab round trip below.
        assertFalse(main.findViewById(R.id.GuideRoot).isShown());

        Ui.tab(main, R.id.dashboard_menu_item_id);
        Ui.tab(main, R.id.guide_menu_item_id);
        Host.await("the drama list again", () -> GuideGridTest.shows(main, "Desert Wind"));
        assertTrue(main.findViewById(R.id.StackedGuideRoot).isShown());

        options = options(main);
        pick(options, "Genre", "All genres");
        Ui.back(main, options);
        Host.await("the grid again", () -> main.findViewById(R.id.GuideRoot).isShown() && GuideGridTest.shows(main, "21"));
        // All genres brings back the grid, but channel 4 stays filtered out because HD only is
        // still on.
        assertFalse(GuideGridTest.shows(main, "4"));

        // started again, the guide keeps HD only
        MainActivity again = Ui.restart(main);
        Host.await("the guide again", () -> GuideGridTest.shows(again, "21"));
        assertFalse(GuideGridTest.shows(again, "4"));
    }

    static Activity options(Activity main) {
        // Opens the options menu item and returns the overlay activity it shows.
        Ui.menu(main, R.id.options);
        return Ui.overlay();
    }

    /** Opens the option's list and picks the choice; the options come back. */
    static void pick(Activity options, String option, String choice) {
        // Clicks the option, then lets a second pass so its list of choices is drawn before it is
        // read.
        Ui.click(options, option);
        Host.pass(Duration.ofSeconds(1));
        ListView list = options.findViewById(R.id.options_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each drawn row holding the choice text is clicked, so two matching rows would both
            // be clicked. If no row matches, nothing is picked and no failure is raised here.
            if (Ui.find(list.getChildAt(i), choice) != null) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // A further second lets the options come back before the caller closes them.
        Host.pass(Duration.ofSeconds(1));
    }
}
