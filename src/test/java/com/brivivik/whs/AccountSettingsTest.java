package com.brivivik.whs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.brivivik.whs.app.TermsOfUseActivity;

import stubs.Host;
import stubs.Portal;

/** J26: the account screen: media player names, usage tracking, terms and build. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    private static String hits() {
        StringBuilder b = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            b.append(item.msg).append('\n');
        }
        return b.toString();
    }

    @Test
    public void usageOffThenRenamePlayerShowsTermsAndBuild() {
        PreferenceActivity settings = Settings.open("Account");
        assertTrue(Settings.text(Settings.list(settings)).contains("Terms of use\n1.0 (1)\n"));

        Settings.tap(settings, "Send anonymous usage data");
        assertTrue(Settings.dialogText().startsWith("Stop sending anonymous usage data?\n"));
        Settings.press(AlertDialog.BUTTON_NEGATIVE);
        Host.await("tracking off", () -> hits().contains("&ea=disable")
                && ShadowLog.getLogsForTag("UsageTracker").stream().anyMatch(l -> l.msg.endsWith("Disabled")));

        Settings.tap(settings, "Living Room");
        Settings.type("Family Room");
        Settings.press(AlertDialog.BUTTON_POSITIVE);
        Host.await("the name at the portal", () -> "Family Room".equals(Portal.instance().account("demo").device.nickname));
        assertTrue(Settings.text(Settings.list(settings)).contains("Media player names\nFamily Room\n"));
        assertFalse("no usage sent once off", hits().contains("media.player.rename"));

        Settings.tap(settings, "Terms of use");
        Activity terms = Host.follow();
        assertTrue(terms instanceof TermsOfUseActivity);
    }
}
