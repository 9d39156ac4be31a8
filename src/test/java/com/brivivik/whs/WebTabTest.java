/*
 * Checks that More lists Offers and Support, that Offers gets its icon as a bitmap, and that
 * tapping each tab loads its own page under Portal.BASE. page searches the content view
 * depth-first for the first WebView that is shown.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.brivivik.whs.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.Portal;

/** The web tabs the portal names in the account's "mobile_webtabs" setting. */
@RunWith(RobolectricTestRunner.class)
public class WebTabTest {

    private static WebView page(MainActivity main) {
        return find(main.findViewById(android.R.id.content));
    }

    private static WebView find(View v) {
        // A WebView counts only if isShown, so a page inside a hidden tab is passed over.
        if (v instanceof WebView && v.isShown()) {
            return (WebView) v;
        }
        // The instanceof check comes before the cast, so a view that is not a group gives null at
        // once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void eachNamedTabShowsItsPage() {
        MainActivity main = Steps.signIn();
        Steps.tap(main, "More");
        // The parent of the Offers label is used as the row that holds iv_more_item.
        View offers = (View) Ui.find(main.getWindow().getDecorView(), "Offers").getParent();
        assertTrue(Steps.shows(main, "Support"));
        // the tab with an icon path shows the portal's icon
        Host.await("the offers icon", () -> ((ImageView) offers.findViewById(R.id.iv_more_item)).getDrawable() instanceof BitmapDrawable);

        Steps.tap(main, "Offers");
        assertEquals(Portal.BASE + "/tabs/offers", shadowOf(page(main)).getLastLoadedUrl());
        Steps.tab(main, "Support");
        assertEquals(Portal.BASE + "/tabs/support", shadowOf(page(main)).getLastLoadedUrl());
    }
}
