/*
 * Checks that a line-up change made at the stub portal while the app is in the background reaches
 * the guide on return, and that returning asks the portal again for the account's devices, guide
 * stations and recordings. Helpers sign in through the provider choice and split the screen text
 * into whole lines.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivivik.whs.app.MainActivity;

import java.util.Arrays;
import java.util.List;

import stubs.Host;
import stubs.Portal;

/** J33: the guide database downloaded and swapped in, and refreshed with the account on return. */
@RunWith(RobolectricTestRunner.class)
public class DataLoadingTest {

    /** A channel the provider adds to the line-up shows in the guide once the user comes back. */
    @Test
    public void lineupChangeReachesTheGuideOnReturn() {
        // Station 10002 starts outside the "demo" line-up, and the test expects channel 4 only
        // after it is added back.
        Portal.start().setStationInLineup("demo", 10002, false);
        MainActivity main = signIn("demo", "demo1234");
        main.findViewById(R.id.guide_menu_item_id).performClick();
        // Lines are compared whole, so "2" does not match a line such as "21".
        Host.await("the guide", () -> lines(main).contains("2"));
        assertFalse(lines(main).contains("4"));

        Portal.instance().setStationInLineup("demo", 10002, true);
        // The count taken before leaving lets the check below read only the messages the return
        // sent.
        int before = Portal.instance().messages().size();
        Host.leaveAndReturn(main);
        Host.await("channel 4 in the guide", () -> lines(main).contains("4"));
        List<Portal.Message> asked = Portal.instance().messages();
        String again = asked.subList(before, asked.size()).stream().map(m -> m.to + " " + m.body)
                .reduce("", String::concat);
        assertTrue(again, again.contains("account.%account% <devices>") && again.contains("<key>guide.station</key>")
                && again.contains("<key>dvr.recording</key>"));
    }

    static MainActivity signIn(String user, String password) {
        // Passes start-up and the acceptance step, picks provider entry 1, then signs in with the
        // given name and password.
        Activity login = Flows.startAndAccept();
        Flows.chooseProvider(login, 1);
        return Flows.signInWith(login, user, password);
    }

    static List<String> lines(Activity activity) {
        return Arrays.asList(Host.screenText(activity).split("\n"));
    }
}
