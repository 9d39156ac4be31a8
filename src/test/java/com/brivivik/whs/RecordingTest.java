package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.Host;
import stubs.Portal;

/** J15: record a show or a series from its details, with options; edit, cancel and delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class RecordingTest {

    /** The gateway's recording of the showing on the station now, if any. */
    static Portal.Recording recordingNow(int station) {
        Portal.Recording found = null;
        long now = System.currentTimeMillis() / 1000;
        for (Portal.Recording r : Screen.gateway().recordings.values()) {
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
        Host.await("the recording deleted", () -> recordingNow(10002) == null);
        Screen.await("Record");
        Screen.back();
        Screen.tap("Recordings");
        Screen.await("4 shows");
    }

    @Test
    public void recordSeriesWithItsOptions() throws Exception {
        Screen.signIn();
        Screen.tap("Guide");
        Screen.tap("Lockdown");
        Screen.tap("Record series");
        Screen.choose(R.id.options_accepts_spinner, "New episodes only");
        Screen.choose(R.id.options_episode_limit_spinner, "3 episodes");
        Screen.tap("Record series");
        Host.await("the series", () -> Screen.gateway().series.size() == 2);
        Portal.Series series = Screen.gateway().series.values().toArray(new Portal.Series[2])[1];
        assertEquals("Midnight Files", series.showing.program.title);
        assertFalse(series.repeats);
        assertEquals(3, series.limit);
        Screen.await("Series recording");
        Screen.back();
        Screen.tap("Recordings");
        Screen.drawer("Series");
        Screen.await("Midnight Files");
        assertTrue(Screen.text().contains("Harbor Lights"));
    }
}
