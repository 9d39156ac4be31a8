package com.brivivik.whs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.brivivik.whs.app.PlayerActivity;

import stubs.Host;

/** J25, J13: away from the home network, what may be watched at home only is refused, the rest plays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class HomeNetworkTest {

    @Test
    public void awayFromHomeOnlyWhatMayBeWatchedAwayPlays() throws Exception {
        Screen.signIn("away", "away1234");
        Screen.tap("Guide");
        Screen.tap("Deep Reef");
        Screen.tap("Watch");
        Screen.await("This can only be watched at home.");
        Screen.tap("OK");
        Screen.back();

        Screen.tap("Home");
        Screen.tap("Iron Coast");
        Screen.tap("Watch");
        Screen.await("This can only be watched at home.");
        Screen.tap("OK");
        Screen.back();
        Screen.tap("Night Train");
        Screen.tap("Watch");
        Activity player = Screen.top();
        assertEquals(PlayerActivity.class, player.getClass());
        Host.await("the title", () -> !player.findViewById(R.id.loadingSpinner).isShown()
                && player.findViewById(R.id.btnPausePlay).isEnabled());
        assertEquals("Night Train", PlayerTest.text(player, R.id.titleChannel));
    }
}
