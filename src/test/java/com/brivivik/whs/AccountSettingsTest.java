/*
 * Drives the account settings screen of a signed-in session under Robolectric and checks its rows:
 * the terms row with the build string, the warning that guards the mobile-network switch, turning
 * usage data off, renaming a media player and opening the terms screen. Two helpers back the
 * assertions: one joins the tracker's log lines, the other reads a row's switch by its title. The
 * steps depend on their order, because the check after the rename expects usage data to be off
 * already.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.brivivik.whs.app.MainActivity;
import com.brivivik.whs.app.TermsOfUseActivity;

import stubs.Host;
import stubs.Portal;

/** J26: the account screen: media player names, usage tracking, cellular streaming, terms and build. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    /**
     * Joins every message logged under the tag "Tracker", one per line, so callers can search all
     * hits so far with contains; earlier hits stay in the result, so later checks see them too.
     */
    private static String hits() {
        StringBuilder b = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            b.append(item.msg).append('\n');
        }
        return b.toString();
    }

    /** Whether the switch of the row with that title is on. */
    private static boolean on(PreferenceActivity settings, String title) {
        // Each row is built fresh from the adapter rather than taken from the list's children, so
        // rows scrolled out of view are found as well.
        ListView list = Settings.list(settings);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The title must be followed by a newline, so a short title cannot match a longer row
            // title that begins with the same words.
            if (Settings.text(row).startsWith(title + "\n")) {
                return ((Switch) row.findViewById(R.id.toggle_togglebutton)).isChecked();
            }
        }
        // Fails with the missing title instead of returning a default.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void usageOffCellularAfterAskingThenRenamePlayerShowsTermsAndBuild() {
        MainActivity main = Flows.signIn();
        // the device has a mobile network
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("30272");
        PreferenceActivity settings = Settings.open(main, "Account");
        // Row text joins title and summary with newlines, so this checks that the build string is
        // the line right after the terms title.
        assertTrue(Settings.text(Settings.list(settings)).contains("Terms of use\n1.0 (1)\n"));

        String cellular = "Watch over the mobile network";
        Settings.tap(settings, cellular);
        assertEquals("Watching over the mobile network can use a lot of data. Allow it?\nAllow\nCancel\n", Settings.dialogText());
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        // As asserted, after Allow the switch reads off, and after the second tap and Cancel it
        // reads on.
        assertFalse(on(settings, cellular));
        Settings.tap(settings, cellular);
        Ui.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(on(settings, cellular));

        Settings.tap(settings, "Send anonymous usage data");
        assertTrue(Settings.dialogText().startsWith("Stop sending anonymous usage data?\n"));
        Ui.press(AlertDialog.BUTTON_NEGATIVE);
        // The wait needs both a tracker hit containing "&ea=disable" and a UsageTracker line
        // ending in "Disabled" before going on.
        Host.await("tracking off", () -> hits().contains("&ea=disable")
                && ShadowLog.getLogsForTag("UsageTracker").stream().anyMatch(l -> l.msg.endsWith("Disabled")));

        Settings.tap(settings, "Living Room");
        Settings.type("Family Room");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        // Waits until the stub portal's "demo" account holds the new nickname, so the rename has
        // reached it before the row text is checked.
        Host.await("the name at the portal", () -> "Family Room".equals(Portal.instance().account("demo").device.nickname));
        assertTrue(Settings.text(Settings.list(settings)).contains("Media player names\nFamily Room\n"));
        // Tracking was turned off above, so the rename must leave no hit in the tracker log.
        assertFalse("no usage sent once off", hits().contains("media.player.rename"));

        Settings.tap(settings, "Terms of use");
        // Takes the activity the tap started.
        Activity terms = Host.follow();
        assertTrue(terms instanceof TermsOfUseActivity);
    }
}
