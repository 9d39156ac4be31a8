package com.brivivik.whs;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivivik.whs.app.MainActivity;

import stubs.Host;

/** J34: most popular and more like this come from the portal's recommendations. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationsTest {

    @Test
    public void mostPopularAndMoreLikeThis() {
        MainActivity main = Flows.signIn();
        // the next airing of the series the portal ranks first
        Host.await("most popular", () -> Host.screenText(main).contains("Most popular\nStorm Chasers\n"));
        AdapterView<?> popular = ((ViewGroup) main.findViewById(R.id.content_layout)).getChildAt(0)
                .findViewById(R.id.assets);
        popular.performItemClick(popular.getChildAt(0), 0, popular.getItemIdAtPosition(0));
        Activity details = Host.follow();
        // programs sharing the show's categories, as the portal recommends them
        Host.await("more like this", () -> Host.screenText(details).contains("More like this\nPuzzle Pals\n"));
    }
}
