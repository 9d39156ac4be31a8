/*
 * Plays a rented title from its details, skips forward, pauses, and waits for the portal's stored
 * position to match before leaving the player. After the viewing report reaches the portal,
 * playing again must resume within two seconds of the pause.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brivivik.whs.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.Portal;

/** J25: a rented title plays here and, paused and left, resumes where it was, as the portal keeps it. */
@RunWith(RobolectricTestRunner.class)
public class VodPlaybackTest {

    /** Where the portal keeps the rental of Night Train, in seconds. */
    static int bookmark() {
        // The stored position is divided by 1000 with truncation, e.g. 124900 becomes 124, which
        // the one-second tolerance below absorbs.
        return Portal.instance().account("demo").rentals.get("50003").position / 1000;
    }

    @Test
    public void aRentalResumesWhereItWasPaused() {
        MainActivity main = Steps.signIn();
        Steps.tab(main, "On Demand");
        Host.await("the rentals", () -> Steps.shows(main, "Night Train"));
        Steps.tap(main, "Night Train");
        Activity details = Steps.overlay();
        Host.await("the details", () -> Steps.shows(details, "Resume"));
        Activity player = PlayerTest.watch(details);
        assertEquals("Night Train", PlayerTest.text(player, R.id.titleChannel));

        for (int i = 0; i < 4; i++) {
            PlayerTest.tap(player, R.id.btnSkip);
        }
        // Waits until at least 124 seconds have elapsed after the four skips.
        Host.await("two minutes on, and playing", () -> PlayerTest.elapsed(player) >= 124);
        PlayerTest.tap(player, R.id.btnPausePlay);
        int paused = PlayerTest.elapsed(player);
        Host.await("the bookmark", () -> Math.abs(bookmark() - paused) <= 1);
        PlayerTest.tap(player, R.id.backButton);
        assertTrue(player.isFinishing());
        // The report must name the demo account and this asset.
        Host.await("the viewing report", () -> Portal.instance().reports().stream()
                .anyMatch(r -> r.startsWith("vod demo") && r.contains("assetid=50003")));

        // The same details screen is reused to start a second player.
        Activity again = PlayerTest.watch(details);
        assertTrue(Math.abs(PlayerTest.elapsed(again) - paused) <= 2);
    }
}
