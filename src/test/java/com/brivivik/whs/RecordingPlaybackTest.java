/*
 * Robolectric test that plays a recording and presses skip 130 times, then waits for a new alert.
 * It expects the end-of-recording question, with the progress stopped at one hour. The positive
 * button must remove the recording from the demo account and finish the player.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.brivivik.whs.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;
import stubs.Portal;

/** J25: a recording plays to its end, which no skip passes, and the player asks to keep or delete it. */
@RunWith(RobolectricTestRunner.class)
public class RecordingPlaybackTest {

    @Test
    public void aRecordingPlayedToItsEndAsksToKeepOrDeleteIt() {
        MainActivity main = Flows.signIn();
        Host.await("the recordings", () -> Host.screenText(main).contains("Deep Reef"));
        Flows.tapRow(main, "Deep Reef");
        Activity player = PlayerTest.watch(Host.follow());
        assertEquals("Deep Reef", PlayerTest.text(player, R.id.titleChannel));
        // Under five seconds played shows the recording starts near its beginning.
        assertTrue(PlayerTest.elapsed(player) < 5);

        // The latest alert is kept before skipping so the wait can tell a new alert from any
        // earlier one, which may be null.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 130; i++) {
            PlayerTest.tap(player, R.id.btnSkip);
        }
        Host.await("the end", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog ended = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The recording has ended. Delete it?", shadowOf(ended).getMessage().toString());
        // However many skips are made, the time shown stops at 1:00:00, so no skip goes past the
        // end.
        assertEquals("1:00:00", PlayerTest.text(player, R.id.textViewProgress));
        ended.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await("the deletion", () -> Portal.instance().account("demo").device.recordings.values().stream()
                .noneMatch(r -> r.showing.program.title.equals("Deep Reef")));
        assertTrue(player.isFinishing());
    }
}
