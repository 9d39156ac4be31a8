/*
 * Runs on a tablet-sized screen (800x1280 dp) and tests edit mode. On the Recordings tab it
 * selects rows, unselects one with a second tap and deletes the rest. On the Scheduled view it
 * checks that cancelling edit mode drops the selection and that a group row is deleted whole.
 * Results are checked through the recordings list from RecordedTvTest, the Portal's message count
 * and the gateway's series.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.brivivik.whs.RecordedTvTest.recordings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.Portal;

/** J14: the Recordings tab's edit mode, whose "Delete selected" deletes or cancels the selected rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class EditModeTest {

    @Test
    public void editModeDeletesTheSelectedRows() throws Exception {
        Screen.signIn();
        Screen.tap("Recordings");
        Screen.await("4 shows");
        Screen.tap("Edit");
        Screen.tap("Deep Reef");
        Screen.tap("Desert Wind");
        Screen.tap("City Derby");
        // A second tap on City Derby unselects it, so only two rows are deleted and the count
        // falls from 4 shows to 2.
        Screen.tap("City Derby");
        assertTrue(Screen.selected("Deep Reef") && Screen.selected("Desert Wind") && !Screen.selected("City Derby"));
        Screen.tap("Delete selected");
        Screen.await("2 shows");
        assertTrue(recordings().contains("City Derby") && recordings().contains("Captain Puffin"));
        assertFalse(recordings().contains("Deep Reef") || recordings().contains("Desert Wind"));

        // a group row stands for all its recordings; leaving edit mode forgets the selection
        Screen.drawer("Scheduled");
        Screen.await("8 shows");
        // The message count is taken first, so the deletion below can be shown to send exactly one
        // message.
        int sent = Portal.instance().messages().size();
        Screen.tap("Edit");
        Screen.tap("Harbor Lights");
        // Harbor Lights was selected before Cancel. Since only Night Train then goes (8 shows to
        // 7), the earlier selection did not carry over into the new edit mode.
        Screen.tap("Cancel");
        Screen.tap("Edit");
        Screen.tap("Night Train");
        Screen.tap("Delete selected");
        Screen.await("7 shows");
        assertEquals(sent + 1, Portal.instance().messages().size());
        assertFalse(recordings().contains("Night Train"));
        Screen.tap("Edit");
        // Deleting the Harbor Lights group row takes the count from 7 shows to 1, and leaves one
        // series in the gateway.
        Screen.tap("Harbor Lights");
        Screen.tap("Delete selected");
        Screen.await("1 show");
        assertFalse(recordings().contains("Harbor Lights"));
        assertEquals(1, Screen.gateway().series.size());
    }
}
