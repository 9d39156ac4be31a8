/*
 * Robolectric test of recording a showing that is on now, started from the guide on an 800 by 1280
 * dp screen. Each step is checked against the gateway's recordings. The test keeps the Recording
 * object that recordingNow returns and waits on that object's fields changing. Its later checks
 * therefore rely on edits reaching that same object.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.Host;
import stubs.Portal;

/** J15: record a show from its details with the recording options, edit them, cancel and delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class RecordingTest {

    /** The gateway's recording of the showing on the station now, if any. */
    static Portal.Recording recordingNow(int station) {
        Portal.Recording found = null;
        long now = System.currentTimeMillis() / 1000;
        for (Portal.Recording r : Screen.gateway().recordings.values()) {
            // A showing covers now when it starts at or before now and ends after it. If several
            // match, the last in iteration order wins. If none match, null is returned.
            found = r.showing.station.id == station && r.showing.start <= now && now < r.showing.end ? r : found;
        }
        return found;
    }

    @Test
    public void recordEditCancelAndDelete() throws Exception {
        Screen.signIn();
        Screen.tap("Guide");
        Screen.tap("Deep Reef");
        Screen.tap("Record");
        Screen.choose(R.id.options_start_spinner, "2 minutes early");
        Screen.tap("Record");
        Screen.await("Recording options");
        Portal.Recording recording = recordingNow(10002);
        assertNotNull(recording);
        assertEquals(-2, recording.startOffset);
        assertEquals(-1, recording.keep);

        Screen.tap("Recording options");
        Screen.choose(R.id.options_keep_spinner, "Until I delete");
        Screen.tap("Save");
        Host.await("the new options", () -> recording.keep == 0);

        Screen.tap("Cancel recording");
        Screen.tap("Yes");
        Host.await("the recording stopped", () -> recording.stopped);

        Screen.tap("Delete");
        Screen.tap("Yes");
        // After deletion no recording covers now on station 10002, and the Recordings tab is back
        // to its 4 shows.
        Host.await("the recording deleted", () -> recordingNow(10002) == null);
        Screen.await("Record");
        Screen.back();
        Screen.tap("Recordings");
        Screen.await("4 shows");
    }
}
