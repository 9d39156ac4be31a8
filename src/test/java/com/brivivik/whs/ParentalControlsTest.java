/*
 * Covers parental controls from first sign-in to the guide. The first-run alert gives the PIN and
 * leads to settings, which stay locked until unlock enters the PIN. Once unlocked, the relock
 * time, a locked channel and a TV rating are set, then the settings are locked again and the guide
 * must leave those out. A second test checks that the PIN dialog survives the settings activity
 * being recreated.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivivik.whs.app.MainActivity;

import stubs.Host;

/** J29: parental controls, from the first-run PIN to locks the guide honours. */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlsTest {

    /** Unlocks the settings with the PIN in the PIN dialog. */
    static void unlock(PreferenceActivity settings, String pin) {
        Settings.tap(settings, "Parental controls");
        Ui.enterPin(Ui.pinDialog(), pin);
    }

    @Test
    public void firstRunPinUnlocksSettingsWhoseLocksTheGuideHonours() {
        MainActivity main = Flows.signIn();
        // On first sign-in, an alert gives the default PIN.
        assertTrue(Settings.dialogText().contains("Parental controls are on. Your PIN is 1234."));
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the alert leads into the settings activity.
        PreferenceActivity settings = (PreferenceActivity) Host.follow();
        Settings.tap(settings.getListView(), "Parental controls");
        // While locked, the screen has no Change PIN entry.
        assertFalse(Settings.text(Settings.list(settings)).contains("Change PIN"));

        unlock(settings, "1234");
        // "14:5" matches a countdown just under fifteen minutes, for example 14:59, leaving room
        // for a second to pass.
        assertTrue(Settings.text(Settings.list(settings)).contains("Relocking in: 14:5"));
        String onDemand = Settings.text(Settings.list(settings));
        assertTrue(onDemand, onDemand.contains(
                "On Demand\nAsk for the PIN to rent\nEvery rental needs the PIN, whatever its rating.\nLock by rating\n"));
        Settings.tap(settings, "Lock again after");
        Settings.choose("5 minutes");
        // With five minutes chosen, the countdown reads for example 04:59, which contains
        // "Relocking in: 0".
        assertTrue(Settings.text(Settings.list(settings)).contains("Relocking in: 0"));
        Settings.tap(settings, "Lock channels");
        Host.await("the channels", () -> Settings.dialogText().contains("Kids Planet"));
        ListView channels = (ListView) Settings.dialog().findViewById(R.id.pc_channels_list);
        // getChildCount covers only the rows laid out, so the Kids Planet row must be among them
        // to be clicked.
        for (int i = 0; i < channels.getChildCount(); i++) {
            if (Settings.text(channels.getChildAt(i)).contains("Kids Planet")) {
                channels.getChildAt(i).performClick();
            }
        }
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        Settings.tap(settings, "TV rating");
        Settings.choose("TV-PG");
        // TV-PG shows its long name, Parental guidance, under the entry.
        assertTrue(Settings.text(Settings.list(settings)).contains("TV rating\nParental guidance\n"));
        Settings.tap(settings, "Relocking in");
        // Tapping Relocking in locks at once, so Change PIN disappears again.
        assertFalse(Settings.text(Settings.list(settings)).contains("Change PIN"));

        settings.finish();
        main.findViewById(R.id.guide_menu_item_id).performClick();
        Host.await("the guide", () -> Host.screenText(main).contains("Morning Report"));
        assertFalse("the locked channel is left out", Host.screenText(main).contains("Show\n7\n"));
        assertFalse("shows at or above TV-PG are locked", Host.screenText(main).contains("Harbor Lights"));
    }

    @Test
    public void pinDialogShowsAgainWhenTheSettingsScreenTurns() {
        Flows.signIn();
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        PreferenceActivity settings = (PreferenceActivity) Host.follow();
        Settings.tap(settings.getListView(), "Parental controls");
        Settings.tap(settings, "Parental controls");
        // Tapping Parental controls on the locked screen opens the PIN dialog.
        assertTrue(Ui.pinDialog().isShowing());

        // the screen turns
        settings.recreate();
        Host.idle();
        Dialog pin = Ui.pinDialog();
        assertTrue("the PIN dialog shows again", pin.isShowing());
        Ui.enterPin(pin, "1234");
        assertFalse(pin.isShowing());
        // The recreated settings activity is the top one now, not the settings reference held
        // before.
        PreferenceActivity turned = (PreferenceActivity) Host.top();
        Settings.tap(turned.getListView(), "Parental controls");
        // Relocking in shows the PIN entered after the turn unlocked the settings.
        assertTrue(Settings.text(Settings.list(turned)).contains("Relocking in"));
    }
}
