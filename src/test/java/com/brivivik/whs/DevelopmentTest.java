/*
 * Signs in as the demo account and opens settings twice. The first time, as a release build, the
 * screen must offer neither a development entry nor a captions entry. The second time the
 * "development_build" preference is set, and the test works the development screen: a new usage
 * tracker id, reloading channel logos and a test alert. The effects are read from the Portal's
 * request list and from the log under the "Tracker" tag.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.brivivik.whs.app.MainActivity;

import stubs.Host;
import stubs.Portal;

/** J32: the development screen of a development build. */
@RunWith(RobolectricTestRunner.class)
public class DevelopmentTest {

    @Test
    public void developmentBuildOffersTrackerIdLogoReloadAndAlertTests() {
        MainActivity main = Flows.signIn();
        main.findViewById(R.id.settings_menu_item_id).performClick();
        Activity release = Host.follow();
        assertFalse(Host.screenText(release).contains("Development"));
        // J30: from API 19 on, captions follow the system's caption settings, so no screen of its own
        assertFalse(Host.screenText(release).contains("Closed captions"));
        // The release settings screen is finished before the preference changes, so the next
        // Settings.open shows a screen built with the flag set.
        release.finish();

        // commit() writes synchronously, so the flag is stored before the settings screen opens on
        // the next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("development_build", true).commit();
        PreferenceActivity settings = Settings.open(main, "Development");
        Settings.tap(settings, "Show development features");
        Settings.tap(settings, "Usage tracker id");
        Settings.type("UA-2468-1");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Settings.text(Settings.list(settings)).contains("UA-2468-1\nUsage tracker id\n"));

        List<String> before = Portal.instance().requests();
        Settings.button(settings, "Channel logos");
        // subList(before.size(), size) keeps only the requests made after the tap. The wait passes
        // when one of them is an /images/ request that was already in the earlier list, which
        // means an image fetched before was asked for again.
        Host.await("the images asked for again", () -> Portal.instance().requests().subList(before.size(),
                Portal.instance().requests().size()).stream().anyMatch(r -> r.contains("/images/") && before.contains(r)));
        // The new id must appear as the tid parameter of a tracker hit, which shows that usage now
        // goes to the id typed above.
        Host.await("usage sent to the new tracker", () -> ShadowLog.getLogsForTag("Tracker").stream()
                .anyMatch(hit -> hit.msg.contains("&tid=UA-2468-1")));

        Settings.tap(settings, "Test alerts");
        // The list of test alerts opens in a dialog of its own, so its row is looked up in that
        // dialog's decor view and not in the settings screen.
        Settings.tap(Settings.list(Settings.dialog().getWindow().getDecorView()), "Network error");
        assertEquals("The service could not be reached (error 7002).\nOK\n", Settings.dialogText());
    }
}
