/*
 * Goes through the Guide, Recordings and Sync sections of settings for the demo account. It
 * changes the pay-per-view channel type and orders channels by name, then checks that the pending
 * requests dialog is empty. It then syncs the channel list both ways with the Portal. Finally the
 * guide's channel bar must show the five channels left, in name order. The helper channels reads
 * that bar from the screen text.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivivik.whs.app.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Host;
import stubs.Portal;

/** J28: guide, recordings and sync settings. */
@RunWith(RobolectricTestRunner.class)
public class GuideDvrSyncSettingsTest {

    /** The channel numbers down the guide's channel bar. */
    private static List<String> channels(MainActivity main) {
        // Splits the screen text into lines and takes each line that follows a line reading "Show"
        // as a channel number. For example, "Show","31","Show","21" gives [31, 21]. The loop
        // starts at 1 so that i - 1 is always a valid index.
        List<String> lines = Arrays.asList(Host.screenText(main).split("\n"));
        List<String> numbers = new ArrayList<String>();
        for (int i = 1; i < lines.size(); i++) {
            if (lines.get(i - 1).equals("Show")) {
                numbers.add(lines.get(i));
            }
        }
        return numbers;
    }

    @Test
    public void guideChoicesAndSyncBothWaysShowInTheGuideAndReachThePlayer() {
        MainActivity main = Flows.signIn();
        PreferenceActivity settings = Settings.open(main, "Guide");
        Settings.tap(settings, "Channel types");
        // Pay-per-view is picked in the channel type choice, and the dialog is closed with its
        // negative button.
        Settings.choose("Pay-per-view");
        Ui.press(AlertDialog.BUTTON_NEGATIVE);
        Settings.tap(settings, "Channel order");
        Settings.choose("By name");

        // Back returns from the Guide section to the list of headers, so the next section can be
        // tapped there.
        settings.onBackPressed();
        Settings.tap(settings.getListView(), "Recordings");
        Settings.tap(settings, "Pending requests");
        Dialog pending = Settings.dialog();
        assertTrue(Settings.dialogText().contains("No pending requests"));
        pending.dismiss();

        settings.onBackPressed();
        Settings.tap(settings.getListView(), "Sync");
        Settings.button(settings, "Sync now");
        // With no item chosen to sync, Sync now only shows this alert.
        assertEquals("Choose at least one item to sync.\nOK\n", Settings.dialogText());
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        Settings.tap(settings, "Channel list");
        // Kids Planet is hidden on the TV; the player's list replaces this device's
        Portal.instance().setStationVisible("demo", 10003, false);
        Settings.tap(settings, "How");
        Settings.choose("Replace on this device");
        Settings.button(settings, "Sync now");
        // The sync counts as done once the status no longer reads "Last synced: Never".
        Host.await("the sync", () -> !Settings.text(Settings.list(settings)).contains("Last synced: Never"));
        // the pay-per-view channel hidden here is hidden on the player too
        Settings.tap(settings, "How");
        Settings.choose("Copy to media player");
        Settings.button(settings, "Sync now");
        // The copy is done once 10007 is in the player's hidden set. Station 10003 must still be
        // hidden there as well.
        Host.await("the copy", () -> Portal.instance().account("demo").device.hidden.contains(10007));
        assertTrue(Portal.instance().account("demo").device.hidden.contains(10003));

        settings.finish();
        main.findViewById(R.id.guide_menu_item_id).performClick();
        Host.await("the guide", () -> channels(main).size() == 5);
        // The order follows channel names, not numbers, and the channels hidden above are missing.
        assertEquals(Arrays.asList("31", "21", "11", "2", "9"), channels(main));
    }
}
