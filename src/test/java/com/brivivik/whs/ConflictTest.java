package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.brivivik.whs.RecordedTvTest.recordings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import stubs.Host;
import stubs.Portal;

/** J17: the portal answers a schedule with a tuner, series or space conflict; the user's choice reaches it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class ConflictTest {

    @Test
    public void tunerSeriesAndSpaceConflicts() throws Exception {
        Screen.signIn();
        // the movie on now needs the tuner of the match or of the episode after it
        Screen.tap("The Long Orbit");
        Screen.tap("Record");
        Screen.tap("Record");
        Screen.await("Too many recordings at once");
        int sent = Portal.instance().messages().size();
        Screen.tap("Cancel");
        Host.pass(java.time.Duration.ofSeconds(2));
        assertEquals(sent, Portal.instance().messages().size());
        assertFalse(recordings().contains("The Long Orbit"));
        Screen.await("Record");
        Screen.tap("Record");
        Screen.tap("Record");
        Screen.tap("City Derby");
        Screen.await("Recording options");
        assertTrue(recordings().contains("The Long Orbit"));
        assertFalse(recordings().contains("City Derby"));
        Screen.back();

        // a series whose repeats need a busy tuner: the user drops the episode after the match
        Screen.tap("Guide");
        Screen.tap("Lockdown");
        Screen.tap("Record series");
        Screen.tap("Record series");
        Screen.await("Series conflict");
        Screen.tap("Salt and Iron");
        Host.await("the series", () -> Screen.gateway().series.size() == 2);
        assertEquals(5, Collections.frequency(recordings(), "Harbor Lights"));
        Screen.await("Series recording");
        Screen.back();

        // the disk is full: making room deletes the oldest recording not kept
        assertEquals(20, recordings().size());
        Screen.tap("Paper Boats");
        Screen.tap("Record");
        Screen.tap("Record");
        Screen.await("Not enough space");
        Screen.tap("Make room");
        Screen.await("Recording options");
        assertFalse(recordings().contains("Desert Wind"));
        assertTrue(recordings().contains("Paper Boats"));
    }
}
