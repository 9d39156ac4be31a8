/*
 * Works the account's mobile device dialog against the demo account. It turns on playback for the
 * second device, renames it with a long press, and stops the first device with a tap and a
 * confirmation. It then deletes the first device with a swipe and its delete button. Each step
 * waits until the portal's device list and the rows drawn in the list agree. The helpers rows and
 * open are also used by DeviceLimitsTest and GuideGridTest.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.Host;
import stubs.Portal;

/** J27: the account's mobile devices: entitle, rename, disentitle and delete reach the portal. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /** The rows of the device list: name, and whether playback is on. */
    static String rows(ListView list) {
        // Writes one line per visible row: the title text, then " on" or " off" from its checkbox.
        // For example, a checked "Kitchen Tablet" row gives "Kitchen Tablet on\n". Only the list's
        // child views are read, so rows scrolled out of view are left out.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            b.append(((TextView) row.findViewById(R.id.device_title)).getText())
                    .append(((CheckBox) row.findViewById(R.id.checkbox)).isChecked() ? " on\n" : " off\n");
        }
        return b.toString();
    }

    /** A finger swipe along the row, right to left. */
    private static void swipe(ListView list, View row) {
        // The touch starts at 90% of the list's width, at the row's vertical middle. It moves left
        // 15% of the width five times, 20 ms apart, and lifts at 15% after 120 ms. For a list 1000
        // px wide: down at 900, moves to 750, 600, 450, 300 and 150, up at 150.
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f, from = list.getWidth() * 0.9f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, from - list.getWidth() * 0.15f * i, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, list.getWidth() * 0.15f, y, 0));
        // Lets queued work run so the row's state after the swipe is in place before the caller
        // looks for its delete button.
        Host.idle();
    }

    /**
     * Taps "Mobile devices" and returns the list inside the dialog that opens. Callers take the
     * dialog itself from Settings.dialog().
     */
    static ListView open(PreferenceActivity settings) {
        Settings.tap(settings, "Mobile devices");
        return (ListView) Settings.dialog().findViewById(R.id.mobile_devices_list);
    }

    @Test
    public void entitleRenameDisentitleAndDeleteReachThePortalAndTheList() {
        ListView list = open(Settings.open("Account"));
        Dialog devices = Settings.dialog();
        // known is the portal's own device list for the demo account. The waits below read
        // entitlement, nickname and size from it as the portal sees them. The second device has no
        // name yet, so its row shows its uuid.
        List<Portal.MobileDevice> known = Portal.instance().account("demo").mobileDevices;
        String uuid = known.get(1).uuid;
        assertEquals("Kitchen Tablet on\n" + uuid + " off\n", rows(list));

        devices.findViewById(R.id.enable_playback_button).performClick();
        Host.await("this device entitled", () -> known.get(1).entitled && rows(list).equals("Kitchen Tablet on\n" + uuid + " on\n"));
        // Once this device is entitled, the enable button is no longer shown.
        assertFalse(devices.findViewById(R.id.enable_playback_button).isShown());

        // The long-click listener is called directly for row 1, which opens the rename dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        Host.idle();
        Settings.type("My Phone");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        Host.await("the new name", () -> "My Phone".equals(known.get(1).nickname) && rows(list).contains("My Phone on\n"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.idle();
        assertEquals("Stop playback on this device?\nStop\nCancel\n", Settings.dialogText());
        // The confirmation reads Stop then Cancel, and the negative button is Stop.
        Ui.press(AlertDialog.BUTTON_NEGATIVE);
        Host.await("the tablet stopped", () -> !known.get(0).entitled && rows(list).startsWith("Kitchen Tablet off\n"));

        swipe(list, list.getChildAt(0));
        // The swipe exposes the row's delete button, and a click on it removes the device. The
        // list shrinks to one entry.
        list.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        Host.await("the tablet removed", () -> known.size() == 1 && rows(list).equals("My Phone on\n"));
    }
}
