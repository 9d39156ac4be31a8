package com.brivivik.whs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.brivivik.whs.app.PlayerActivity;

import java.util.Arrays;
import java.util.stream.Collectors;

import stubs.Host;
import stubs.Portal;

/** J17, J25: a channel watched here while the recordings hold every tuner offers to stop one, then tunes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class TuneConflictTest {

    @Test
    public void theRecordingPickedStopsAndThePlayerTunes() throws Exception {
        Screen.signIn("secure", "secure1234");
        Screen.tap("Guide");
        for (String show : new String[] {"Morning Report", "Deep Reef"}) {
            Screen.tap(show);
            Screen.tap("Record");
            Screen.tap("Record");
            Screen.await("Recording options");
            Screen.back();
        }
        Screen.tap("Home");
        Screen.tap("The Whale Song");
        Screen.tap("Watch");
        Screen.await("Too many recordings at once");
        // the gateway answers once the player is back on screen, as it would over the network: the
        // portal, which answers for it, is held while the choice is made
        synchronized (Portal.instance()) {
            Steps.answer("Deep Reef");
        }
        Portal.Device gateway = Portal.instance().account("secure").device;
        Host.await("a recording stopped", () -> gateway.recordings.values().stream().anyMatch(r -> r.stopped));
        assertEquals(Arrays.asList("Deep Reef"), gateway.recordings.values().stream().filter(r -> r.stopped)
                .map(r -> r.showing.program.title).collect(Collectors.toList()));
        Activity player = Screen.top();
        assertEquals(PlayerActivity.class, player.getClass());
        Host.await("the channel", () -> !player.findViewById(R.id.loadingSpinner).isShown()
                && player.findViewById(R.id.btnPausePlay).isEnabled());
        assertEquals("7", PlayerTest.text(player, R.id.numberChannel));
    }
}
