/*
 * Robolectric test that turns on two parental controls, the pay-per-view lock and the PIN for
 * renting, and then checks for a PIN prompt in three places: the series priorities, a rental, and
 * a locked channel's showing. The search activity stays open from the rental onward, so the title
 * search for "Fight" can run twice. Before the PIN is given it reports no results. After the PIN
 * is entered on the path through cast and crew, it lists the locked channel's showing. The Config
 * qualifier gives the test a tall screen.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brivivik.whs.util.parentalcontrols.ParentalControls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.Host;

/**
 * J22: the series priorities, renting with "Ask for the PIN to rent" on, and a locked (pay-per-view)
 * channel each ask for the PIN; search leaves the locked channel's showings out until the PIN is given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PinGatesTest {

    @Test
    public void prioritiesVodAndChannelAskForThePinAndSearchHidesLockedShowings() {
        Activity main = Ui.signInAndReadPin();
        Ui.setParentalControls(ParentalControls.PC_LOCK_PPV_KEY, true);
        Ui.setParentalControls(ParentalControls.PC_VOD_REQUIRE_PIN_KEY, true);
        Ui.tap(main, "More");
        Ui.tap(main, "Recordings");
        Host.await("the recordings tab", () -> main.findViewById(R.id.recorded_tv_priorities_button) != null);
        main.findViewById(R.id.recorded_tv_priorities_button).performClick();
        Host.idle();
        // cancel closes each prompt with its cancel button and idles, so the next step starts with
        // no PIN dialog on top.
        cancel();

        Activity search = Ui.search(main, "Iron Coast");
        Ui.tap(search, "Iron Coast");
        Activity asset = Host.follow();
        Host.await("the rental", () -> Host.screenText(asset).contains("Rent $5.99"));
        Ui.tap(asset, "Rent $5.99");
        assertTrue(Ui.dialogText().contains("Enter your PIN to rent"));
        cancel();
        Ui.back(search, asset);

        Ui.searchFor(search, "Fight");
        // The same title search is repeated below once the PIN has been entered, so this
        // no-results check is the before half of the comparison.
        assertTrue(Host.screenText(search).contains("No results"));
        search.findViewById(R.id.search_filter_by_cast_and_crew).performClick();
        Ui.searchFor(search, "hart");
        Ui.tap(search, "Felix Hart");
        Activity host = Host.follow();
        Host.await("his showings", () -> Host.screenText(host).contains("Title Fight Night"));
        Ui.tap(host, "Title Fight Night");
        // This is the only PIN entered in the test, and it is what lets the later search for
        // "Fight" list the locked showing.
        Ui.enterPin(Ui.pinDialog(), "1234");
        Host.await("the fights", () -> Host.screenText(host).contains("Heavyweight Title"));
        Ui.back(search, host);
        Ui.back(search, host);
        search.findViewById(R.id.search_filter_by_title).performClick();
        Ui.searchFor(search, "Fight");
        assertTrue(Host.screenText(search).contains("Title Fight Night"));
    }

    /**
     * Looks up the current PIN dialog, clicks its cancel button and idles, so the caller can go on
     * from the screen beneath.
     */
    private static void cancel() {
        Ui.pinDialog().findViewById(R.id.btn_cancel).performClick();
        Host.idle();
    }
}
