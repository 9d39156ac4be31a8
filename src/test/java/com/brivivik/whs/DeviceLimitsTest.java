/*
 * Signs in as the Portal's family account and opens the mobile devices dialog to run into two
 * portal limits. Enabling playback first fails on the maximum number of devices. After one device
 * is stopped, enabling again fails on the limit on device changes. Each outcome is read as the
 * text of the alert that follows.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.Portal;

/** J27: the portal's limits on playback devices and on device changes show as alerts. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLimitsTest {

    /**
     * Waits until the enable button is shown, then notes the current dialog before clicking. The
     * portal's answer is taken to have arrived once Settings.dialog() returns a different dialog,
     * so a caller can read Settings.dialogText() straight afterwards.
     */
    private static void enable(Dialog devices) {
        Host.await("the enable button", () -> devices.findViewById(R.id.enable_playback_button).isShown());
        Dialog before = Settings.dialog();
        devices.findViewById(R.id.enable_playback_button).performClick();
        Host.await("the portal's answer", () -> Settings.dialog() != before);
    }

    @Test
    public void tooManyDevicesThenTooManyChanges() {
        Activity login = Flows.startAndAccept();
        Flows.chooseProvider(login, 1);
        ListView list = DevicesTest.open(Settings.open(Flows.signInWith(login, "family", "family1234"), "Account"));
        Dialog devices = Settings.dialog();
        enable(devices);
        assertEquals("The maximum number of playback devices is reached.\nOK\n", Settings.dialogText());
        Ui.press(AlertDialog.BUTTON_POSITIVE);

        // Tapping the first row asks whether to stop playback there; the negative button confirms
        // the stop.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.idle();
        Ui.press(AlertDialog.BUTTON_NEGATIVE);
        Host.await("the tablet stopped", () -> !Portal.instance().account("family").mobileDevices.get(0).entitled
                && DevicesTest.rows(list).startsWith("Den Tablet off\n"));
        enable(devices);
        assertEquals("Too many device changes. Try again later.\nOK\n", Settings.dialogText());
        // After the refused enable, two devices in the account are still unentitled.
        assertEquals(2, Portal.instance().account("family").mobileDevices.stream().filter(d -> !d.entitled).count());
    }
}
