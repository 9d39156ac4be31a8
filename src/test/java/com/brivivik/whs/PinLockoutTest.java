/*
 * Robolectric test of the PIN lockout, which moves time forward with the main looper's idleFor.
 * Four wrong PINs are entered and then left to age two minutes. Four more wrong PINs each show the
 * wrong-PIN message and keep the dialog up. A fifth shows the lockout message and closes the
 * dialog. The test then checks that the lock still holds inside fifteen minutes and is gone after
 * them.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.brivivik.whs.util.parentalcontrols.ParentalControls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.Host;

/** J22: five wrong PINs in a row lock the PIN out for fifteen minutes, even the right one; then it opens again. */
@RunWith(RobolectricTestRunner.class)
public class PinLockoutTest {

    @Test
    public void fiveWrongPinsLockOutForAQuarterHour() {
        Activity main = Ui.signInAndReadPin();
        Ui.setParentalControls(ParentalControls.PC_MPAA_RATING_KEY, "4");
        Host.await("the recordings", () -> Host.screenText(main).contains("Desert Wind"));

        Ui.tap(main, "Desert Wind");
        Dialog pin = Ui.pinDialog();
        // wrong PINs more than a minute old no longer count
        for (int i = 1; i <= 4; i++) {
            // PINs 0001 to 0004 all differ from 1234, the PIN that opens the details at the end.
            Ui.enterPin(pin, "000" + i);
            Ui.press(DialogInterface.BUTTON_POSITIVE);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        for (int i = 1; i <= 4; i++) {
            Ui.enterPin(pin, "000" + i);
            assertTrue(Ui.dialogText().contains("Wrong PIN."));
            Ui.press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(pin.isShowing());
        }
        // This is the fifth wrong PIN since the two-minute gap, so the lockout message replaces
        // the wrong-PIN message.
        Ui.enterPin(pin, "0005");
        assertTrue(Ui.dialogText().contains("Too many wrong PINs. Try again later."));
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(pin.isShowing());

        // Fourteen minutes after the fifth wrong PIN is still inside the fifteen-minute lockout,
        // so tapping the recording shows the lockout message and no prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        Ui.tap(main, "Desert Wind");
        assertTrue(Ui.dialogText().contains("Too many wrong PINs. Try again later."));
        Ui.press(DialogInterface.BUTTON_POSITIVE);

        // Two more minutes make sixteen, past the lockout, so the right PIN opens the details.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Ui.tap(main, "Desert Wind");
        Ui.enterPin(Ui.pinDialog(), "1234");
        Activity details = Host.follow();
        Host.await("the details", () -> Host.screenText(details).contains("A drifter returns to the town he left twenty years before."));
    }
}
