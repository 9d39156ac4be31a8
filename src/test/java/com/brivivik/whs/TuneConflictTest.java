package com.brivivik.whs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.brivivik.whs.app.OverlayActivity;

import stubs.Host;
import stubs.Portal;

/** J17: a tune the gateway refuses while its tuners record offers to cancel a recording. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class TuneConflictTest {

    @Test
    public void tuneConflictCancelsTheChosenRecording() throws Exception {
        Screen.signIn();
        Portal.Recording match = null;
        for (Portal.Recording r : Screen.gateway().recordings.values()) {
            match = r.showing.program.title.equals("City Derby") ? r : match;
        }
        Portal.Recording recording = match;
        // what the player opens when the stream answers that the tuners record ("tune.rec")
        long movie = Portal.instance().db.showingAt(10006, Portal.instance().db.base).rowid;
        Screen.open(OverlayActivity.dialogInstance(Screen.top()).putExtra("conflict_showing_id", String.valueOf(movie)));
        Screen.await("Too many recordings at once");
        assertTrue(Screen.text().contains("The Long Orbit"));
        Screen.tap("City Derby");
        Host.await("the recording stopped", () -> recording.stopped);
        assertTrue(Screen.top().getClass() != OverlayActivity.class);
    }
}
