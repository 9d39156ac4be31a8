/*
 * Unlocks parental controls with the first-run PIN, then runs the Change PIN dialog once per case.
 * Each case fills the current, new and repeated PIN fields, and either checks its alert and
 * cancels, or succeeds. The settings are then locked again: the old PIN gets a wrong-PIN alert,
 * and only the new one unlocks.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/** J29: the rules a new parental-controls PIN must meet (in its own process, as PIN state lives in the app's singletons). */
@RunWith(RobolectricTestRunner.class)
public class PinChangeTest {

    @Test
    public void eachRuleShowsItsAlertThenTheNewPinAloneUnlocks() {
        PreferenceActivity settings = Settings.open("Parental controls");
        ParentalControlsTest.unlock(settings, "1234");
        // Columns are current PIN, new PIN, new PIN again, then the expected alert, with null
        // marking the one change that succeeds.
        String[][] cases = {
            {"", "5678", "5678", "Enter your current PIN."},
            {"1234", "", "5678", "Enter the new PIN twice."},
            {"1234", "5678", "5679", "The new PINs do not match."},
            {"4321", "5678", "5678", "The current PIN is wrong."},
            {"1234", "567", "567", "The PIN is too short."},
            {"1234", "5678", "5678", null},
        };
        for (String[] c : cases) {
            Settings.tap(settings, "Change PIN");
            Dialog pin = Settings.dialog();
            ((EditText) pin.findViewById(R.id.edit_old_pin)).setText(c[0]);
            ((EditText) pin.findViewById(R.id.edit_new_pin)).setText(c[1]);
            ((EditText) pin.findViewById(R.id.edit_new_pin_verify)).setText(c[2]);
            // Positive runs the checks in case order: missing current PIN, missing new PIN,
            // mismatch, wrong current PIN, then length; three digits are too short.
            Ui.press(AlertDialog.BUTTON_POSITIVE);
            if (c[3] != null) {
                assertEquals(c[3] + "\nOK\n", Settings.dialogText());
                Ui.press(AlertDialog.BUTTON_POSITIVE);
                ((AlertDialog) pin).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                Host.idle();
            }
        }
        // Relocking at once makes the next tap ask for the PIN again.
        Settings.tap(settings, "Relocking in");
        Settings.tap(settings, "Parental controls");
        Dialog entry = Settings.dialog();
        Ui.enterPin(entry, "1234");
        assertEquals("Wrong PIN.\nOK\n", Settings.dialogText());
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        // The same entry dialog takes a second try after the wrong-PIN alert.
        Ui.enterPin(entry, "5678");
        // Change PIN shows again, so the new PIN unlocked the settings.
        assertTrue(Settings.text(Settings.list(settings)).contains("Change PIN"));
    }
}
