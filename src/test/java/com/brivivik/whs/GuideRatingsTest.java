package com.brivivik.whs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivivik.whs.app.MainActivity;

import stubs.Host;

/** J11's rating branch: a TV rating filter lists only showings rated up to it; any rating brings the grid back. */
@RunWith(RobolectricTestRunner.class)
public class GuideRatingsTest {

    @Test
    public void tvRatingFilterAndBack() {
        MainActivity main = Flows.signIn();
        Ui.tab(main, R.id.guide_menu_item_id);
        Host.await("the guide", () -> GuideGridTest.shows(main, "Deep Reef"));

        Activity options = GuideFiltersTest.options(main);
        GuideFiltersTest.pick(options, "TV rating", "TV-Y");
        Ui.back(main, options);
        // Captain Puffin (TV-Y) stays; Morning Report and Deep Reef (TV-G) go
        Host.await("the TV-Y showings", () -> GuideGridTest.shows(main, "Captain Puffin"));
        assertTrue(main.findViewById(R.id.StackedGuideRoot).isShown());
        assertFalse(GuideGridTest.shows(main, "Morning Report") || GuideGridTest.shows(main, "Deep Reef"));

        options = GuideFiltersTest.options(main);
        GuideFiltersTest.pick(options, "TV rating", "Any rating");
        Ui.back(main, options);
        Host.await("the grid", () -> main.findViewById(R.id.GuideRoot).isShown() && GuideGridTest.shows(main, "Morning Report"));
    }
}
