/*
 * Reads the analytics hits the app logs under the Tracker tag. It checks that screens and events
 * are sent after sign-in, that turning usage data off through the Account settings sends a disable
 * event and then nothing more, and that switching it off and straight back on leaves tracking
 * running. The helpers find the first shown list in a window, flatten a view's texts one per line,
 * and tap a list row by its first line.
 */
package com.brivivik.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import com.brivivik.whs.app.MainActivity;

import java.util.List;
import java.util.stream.Collectors;

import stubs.Host;

/** J34: screens and events go to the analytics library until the user turns usage data off. */
@RunWith(RobolectricTestRunner.class)
public class UsageTrackingTest {

    @Test
    public void usageIsTrackedUntilTheSwitchIsOff() throws InterruptedException {
        MainActivity main = Flows.signIn();
        Host.await("the home screen's view", () -> hits().contains("&cd=dashboard.tab"));
        // The joined log holds one hit per line, so each condition must hold within a single hit.
        assertTrue(hits().lines().anyMatch(h -> h.contains("&ea=login") && h.contains("&el=succeeded")));

        main.findViewById(R.id.settings_menu_item_id).performClick();
        PreferenceActivity settings = (PreferenceActivity) Host.follow();
        tap(settings.getListView(), "Account");
        tap(preferences(settings.getWindow().getDecorView()), "Send anonymous usage data");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Turn off
        Host.await("tracking to stop", () -> ShadowLog.getLogsForTag("UsageTracker").stream()
                .anyMatch(l -> l.msg.endsWith("Disabled")));
        assertTrue(hits().lines().anyMatch(h -> h.contains("&ec=usage.tracking") && h.contains("&ea=disable")));

        // A snapshot: the equality below shows that no hit was logged while moving to the guide
        // with tracking off.
        String sent = hits();
        settings.onBackPressed();
        Host.idle();
        main.findViewById(R.id.guide_menu_item_id).performClick();
        Host.idle();
        assertEquals(sent, hits());

        // on again, then off and straight back on: tracking stays on once the half second is up
        main.findViewById(R.id.settings_menu_item_id).performClick();
        settings = (PreferenceActivity) Host.follow();
        tap(settings.getListView(), "Account");
        // Turns tracking back on; the next tap asks to turn it off.
        tap(preferences(settings.getWindow().getDecorView()), "Send anonymous usage data");
        tap(preferences(settings.getWindow().getDecorView()), "Send anonymous usage data");
        Ui.press(AlertDialog.BUTTON_NEGATIVE); // Turn off
        tap(preferences(settings.getWindow().getDecorView()), "Send anonymous usage data");
        Thread.sleep(700); // a little over the half second the opt-out waits
        sent = hits();
        settings.onBackPressed();
        Host.idle();
        main.findViewById(R.id.dashboard_menu_item_id).performClick();
        Host.idle();
        // Only hits after the snapshot count: the log only grows, so the text past the snapshot's
        // length is the new part.
        assertTrue("tracked again once back on", hits().substring(sent.length()).contains("&cd=dashboard.tab"));
    }

    /** The hits the analytics library was given. */
    static String hits() {
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("Tracker");
        return log.stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    private static ListView preferences(View v) {
        // Depth-first, the first shown list wins; null when there is none.
        if (v instanceof ListView && v.isShown()) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView list = preferences(((ViewGroup) v).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    static String text(View v) {
        // Texts come in pre-order, each ending in a newline, so the first line belongs to the
        // first TextView found.
        String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += text(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    /** Taps the row whose first line is the title. */
    private static void tap(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A row is built fresh from the adapter, with no view to reuse, just to read its
            // texts.
            View row = adapter.getView(i, null, list);
            // Matching the whole first line keeps a title from matching a longer title that starts
            // with it.
            if (text(row).startsWith(title + "\n")) {
                list.performItemClick(row, i, adapter.getItemId(i));
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }
}
