/*
 * Signs in, opens the guide, and checks that scrolling the channel bar sends no favourite hit. It
 * then changes channels in two ways: by toggling row buttons while the options screen's line-up
 * edit is on, and by using the buttons in the station overlay opened from a channel number. With
 * favourites-only switched on, it reads the digit-only lines of the screen text to check the
 * result. toggle finds a channel's row in the bar; channels pulls the channel numbers out of the
 * screen text.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivivik.whs.app.MainActivity;

import java.util.ArrayList;
import java.util.List;

import stubs.Host;

/** J12: favourite and hide channels while editing the line-up and from the station overlay; the guide follows. */
@RunWith(RobolectricTestRunner.class)
public class LineupTest {

    @Test
    public void favouriteAndHideChannels() {
        MainActivity main = Flows.signIn();
        Ui.tab(main, R.id.guide_menu_item_id);
        Host.await("the guide", () -> GuideGridTest.shows(main, "Deep Reef"));
        // looking down the channels and back rebinds their rows, and changes no favourite
        View channels = main.findViewById(R.id.GuideChannelBarVerticalScroll);
        channels.scrollTo(0, 10000);
        Host.idle();
        channels.scrollTo(0, 0);
        Host.idle();
        // No tracked hit mentions "favorite" at all, so rebinding rows sent no favourite change.
        assertFalse(UsageTrackingTest.hits().contains("favorite"));

        Activity options = GuideFiltersTest.options(main);
        Ui.click(options, "Edit line-up");
        Ui.closed(main, options);
        // Channel 4 is hidden and channel 7 made a favourite, each through its own row in edit
        // mode.
        toggle(main, "4", R.id.btn_grid_visible);
        toggle(main, "7", R.id.btn_grid_favorite);
        assertTrue(UsageTrackingTest.hits().contains("&ea=set.favorite"));
        options = GuideFiltersTest.options(main);
        Ui.click(options, "Done editing");
        Ui.closed(main, options);
        // The hide only shows in the guide once editing is done, so the check waits for it.
        Host.await("channel 4 hidden", () -> !GuideGridTest.shows(main, "4"));

        Ui.click(main, "9");
        Activity station = Ui.overlay();
        station.findViewById(R.id.fragment_station_showings_favourite_ib).performClick();
        Ui.back(main, station);
        Ui.click(main, "11");
        station = Ui.overlay();
        // Channel 11 already shows as a favourite before anything is tapped, since it is one of
        // the account's own favourites.
        assertTrue(((CompoundButton) station.findViewById(R.id.fragment_station_showings_favourite_ib)).isChecked());
        station.findViewById(R.id.fragment_station_showings_visible_ib).performClick();
        Ui.back(main, station);

        options = GuideFiltersTest.options(main);
        options.findViewById(R.id.favorites_only_switch).performClick();
        Ui.back(main, options);
        // the account's favourites 2 and 11, with 7 and 9 added and 11 hidden
        Host.await("the favourites", () -> !GuideGridTest.shows(main, "21"));
        // Numbers come in screen order, so channel 11, though a favourite, is gone because it was
        // hidden.
        assertEquals("[2, 7, 9]", channels(main).toString());
    }

    /** Taps a toggle in the channel's row of the channel bar. */
    private static void toggle(Activity main, String channel, int button) {
        // Climbs two parents from the view showing the number to reach the row that holds both
        // buttons; this depends on the row nesting the number exactly two levels deep.
        View row = (View) Ui.find(main.findViewById(R.id.GuideChannelBarGrid), channel).getParent().getParent();
        row.findViewById(button).performClick();
        Host.idle();
    }

    private static List<String> channels(Activity main) {
        List<String> numbers = new ArrayList<String>();
        for (String line : Host.screenText(main).split("\n")) {
            // Only lines made wholly of digits count, so channel names and show titles are
            // skipped.
            if (line.matches("\\d+")) {
                numbers.add(line);
            }
        }
        return numbers;
    }
}
