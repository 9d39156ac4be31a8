/*
 * Robolectric test of the Recordings tab's three lists, driven through Screen on an 800 by 1280 dp
 * screen. It checks the recorded list's order under each sort. It deletes by swipe in the recorded
 * and scheduled lists and confirms each deletion against the gateway's recordings. It also asks
 * for a refresh and opens a scheduled show and a series. assertOrder reads the whole screen text
 * once and compares the positions of neighbouring strings.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.Host;
import stubs.Portal;

/** J14: the recorded, scheduled and series lists of the Recordings tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class RecordedTvTest {

    /** The titles of the gateway's recordings, in the portal's order. */
    static List<String> recordings() {
        List<String> titles = new ArrayList<String>();
        for (Portal.Recording r : Screen.gateway().recordings.values()) {
            titles.add(r.showing.program.title);
        }
        return titles;
    }

    /** The texts show on screen in this order. */
    static void assertOrder(String... texts) {
        String screen = Screen.text();
        for (int i = 1; i < texts.length; i++) {
            // Each pair needs the first text present and earlier than the second. A missing second
            // text gives -1 and fails. For "A", "B", "C" the checks are A before B, then B before
            // C.
            assertTrue(texts[i - 1] + " before " + texts[i] + " in\n" + screen,
                    screen.indexOf(texts[i - 1]) >= 0 && screen.indexOf(texts[i - 1]) < screen.indexOf(texts[i]));
        }
    }

    @Test
    public void listsSortSwipeAndOpen() throws Exception {
        Screen.signIn();
        Screen.tap("Recordings");
        Screen.await("4 shows");
        assertOrder("City Derby", "Deep Reef", "Desert Wind", "Captain Puffin");
        Screen.menu(R.id.options);
        Screen.tap("Title");
        Screen.back();
        // The first tap on Title sorts by title from Z to A, and the second from A to Z, as the
        // two asserted orders show.
        assertOrder("Desert Wind", "Deep Reef", "City Derby", "Captain Puffin");
        Screen.menu(R.id.options);
        Screen.tap("Title");
        Screen.back();
        assertOrder("Captain Puffin", "City Derby", "Deep Reef", "Desert Wind");
        Screen.menu(R.id.options);
        Screen.tap("Time");
        Screen.back();
        assertOrder("Captain Puffin", "Desert Wind", "Deep Reef", "City Derby");

        Screen.swipe("Deep Reef");
        Screen.tap("Delete");
        Screen.await("3 shows");
        assertFalse(recordings().contains("Deep Reef"));
        // The message count is taken before the refresh, so the wait looks only at the first
        // message sent after it, which must carry dvr.recording.
        int sent = Portal.instance().messages().size();
        Screen.menu(R.id.refresh);
        Host.await("a refresh", () -> Portal.instance().messages().size() > sent
                && Portal.instance().messages().get(sent).body.contains("dvr.recording"));

        Screen.drawer("Scheduled");
        // The scheduled list shows 8 here and 7 after the swipe delete, mirroring the recorded
        // list going from 4 to 3.
        Screen.await("8 shows");
        Screen.swipe("Night Train");
        Screen.tap("Delete");
        Screen.await("7 shows");
        assertFalse(recordings().contains("Night Train"));
        Screen.tap("Harbor Lights");
        Screen.await("Low Tide");
        Screen.back();

        Screen.drawer("Series");
        Screen.tap("Harbor Lights");
        Screen.await("Options");
        assertTrue(Screen.text().contains("Salt and Iron"));
    }
}
