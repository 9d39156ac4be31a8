/*
 * Robolectric tests of the PIN prompt on a recording above the rating limit. The first test
 * asserts that a wrong PIN shows an error and leaves the same dialog up with nothing opened, while
 * the right PIN closes the dialog and opens the details. The second test asserts that the prompt
 * is showing again after the main activity is recreated. Both tests set the limit and wait for the
 * recording's title before tapping it, since the tap needs the title on screen.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.brivivik.whs.util.parentalcontrols.ParentalControls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/** J22: a recording above the account's movie-rating limit asks for the PIN; a wrong one is refused, the right one opens it. */
@RunWith(RobolectricTestRunner.class)
public class PinGateTest {

    @Test
    public void lockedRecordingOpensOnlyWithTheRightPin() {
        Activity main = Ui.signInAndReadPin();
        Ui.setParentalControls(ParentalControls.PC_MPAA_RATING_KEY, "4");
        Host.await("the recordings", () -> Host.screenText(main).contains("Desert Wind"));

        Ui.tap(main, "Desert Wind");
        Dialog pin = Ui.pinDialog();
        assertTrue(Ui.dialogText().contains("Enter your PIN to unlock"));
        Ui.enterPin(pin, "4321");
        assertTrue(Ui.dialogText().contains("Wrong PIN."));
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(pin.isShowing());
        // Host.follow must give null here, so dismissing the wrong-PIN error has led to no new
        // screen while the prompt stays up.
        assertNull(Host.follow());

        Ui.enterPin(pin, "1234");
        assertFalse(pin.isShowing());
        Activity details = Host.follow();
        Host.await("the details", () -> Host.screenText(details).contains("A drifter returns to the town he left twenty years before."));
    }

    @Test
    public void pinDialogShowsAgainWhenTheMainScreenIsRecreated() {
        Activity main = Ui.signInAndReadPin();
        Ui.setParentalControls(ParentalControls.PC_MPAA_RATING_KEY, "4");
        Host.await("the recordings", () -> Host.screenText(main).contains("Desert Wind"));
        Ui.tap(main, "Desert Wind");
        assertTrue(Ui.pinDialog().isShowing());

        // as when the system's language changes
        main.recreate();
        // Host.idle runs after the recreation so that the new screen is in place before the dialog
        // is looked up and checked again.
        Host.idle();
        assertTrue(Ui.pinDialog().isShowing());
        assertTrue(Ui.dialogText().contains("Enter your PIN to unlock"));
    }
}
