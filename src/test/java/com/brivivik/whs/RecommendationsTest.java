package com.brivivik.whs;

import android.app.Activity;
import android.view.View;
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
        View row = ((ViewGroup) main.findViewById(R.id.content_layout)).getChildAt(0);
        // News Now is among the series the portal ranks first
        Host.await("most popular", () -> UsageTrackingTest.text(row).matches("(?s)Most popular\n.*News Now\n.*"));
        AdapterView<?> popular = row.findViewById(R.id.assets);
        popular.performItemClick(popular.getChildAt(0), 0, popular.getItemIdAtPosition(0));
        Activity details = Host.follow();
        // the section shows once the portal's programs are found in the guide
        Host.await("more like this", () -> Host.screenText(details).contains("More like this\n"));
    }
}
